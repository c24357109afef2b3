/*
 * Builds a settings-style screen whose rows dial a hotline, open the feedback and about pages,
 * check for an app update, and switch into the driver part of the app. Two static AsyncTask
 * subclasses do the network work. GetDataTask fetches the latest version and may start a
 * background download through SOService. LoginTask logs in with stored driver credentials and
 * saves the returned profile into the "driver_info" store before opening DriverMain. Each task
 * sets a busy flag and disables its row in onPreExecute, and both are restored when it ends; the
 * back key and onStop read those flags to cancel work and hide the progress bar.
 */
package com.torteria.daijia.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.torteria.daijia.R;
import com.torteria.daijia.activity.driver.DriverMain;
import com.torteria.daijia.activity.driver.DriverRegister;
import com.torteria.daijia.anim.Activitys;
import com.torteria.daijia.app.Keeper;
import com.torteria.daijia.net.HttpProxy;
import com.torteria.daijia.service.SOService;
import com.torteria.daijia.util.InputUtil;
import com.torteria.daijia.util.ProgressBarUtil;
import com.torteria.daijia.util.ToastUtil;
import com.torteria.daijia.util.VersionUtil;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class More extends Activity{
	/* 跳转至司机用户对话框   */
	private static final int DIALOG_FIRST_TO_DRIVER = 111;
	/* 数据请求任务              */
	private GetDataTask task;
	/**
	 * Held so the back key can cancel a running login; LoginTask sets it back to null after a
	 * failed attempt.
	 */
	private LoginTask loginTask;
	/* 板块控件                      */
	private View ver,swap;
	/* 当前版本号                   */
	private float versionName = 0;
	/**
	 * Download address handed to SOService; replaced by the server's "addr" after every successful
	 * check, even when no newer version exists.
	 */
	private String verAddr = "http://203.0.113.10/d/SOdaijia.apk";
	/* 是否正在获取新版本信息 */
	private boolean onVering;
	/* 是否正在登录司机账号*/
	private boolean onLogging;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more);
		initLayout();
		initTitle();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause so the analytics SDK can measure the session.
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onStop() {
		// Stopping abandons a pending version check; a running login is left to finish.
		if(task != null)
			task.cancel(true);
		// The cancelled check never reaches onPostExecute, so the item is given back here.
		onVering = false;
		ver.setClickable(true);
		ProgressBarUtil.hideProgress(this);
		super.onStop();
	}
	/** 初始化标题  */
	private final void initTitle(){
		((TextView)findViewById(R.id.titlebar_text)).setText(R.string.more);
	}
	/** 初始化控件         */
	private final void initLayout(){
		View hotline = findViewById(R.id.hotline);
		hotline.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// ACTION_CALL dials straight away without the dialer's confirmation, which needs
				// the CALL_PHONE permission.
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "4000000000"));  
	            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
	            startActivityForResult(intent, 1);
	            Activitys.Anims.activityIn(More.this);
			}
		});
		View feedback =  findViewById(R.id.feedback);
		feedback.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Activitys.animToActivity(More.this, Feedback.class);
			}
		});
		TextView verText = ((TextView)findViewById(R.id.new_version_text));
		// If reading the version fails, the label keeps its layout text and versionName stays 0.
		try {
			versionName = VersionUtil.getVersionName(getApplicationContext());
			verText.setText(versionName + "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		ver = findViewById(R.id.new_version);
		ver.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// With no readable version there is nothing to compare, so the row reports the app
				// as current without a network call.
				if(versionName != 0){
					// A new task is made on each click because an AsyncTask runs only once; its
					// onPreExecute disables the row to block repeat clicks.
					task = new GetDataTask(More.this);
					task.execute();
				}else{
					ToastUtil.showShortToast(getApplicationContext(),"您的应用已经是最新版");
				}
			}
		});
		swap = findViewById(R.id.swap_id);
		swap.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				boolean isLogined = Keeper.getBoolean(getApplicationContext(), "IS_DRIVER_LOGINED",false, "driver_info");
				boolean firstToDriver = Keeper.getBoolean(getApplicationContext(), "FIRST_TO_DRIVER",true, "driver_info");
				// The flag is cleared before the dialog shows, so the confirmation appears only on
				// the first tap, even if the user cancels it.
				if(firstToDriver){
					Keeper.putBoolean(getApplicationContext(), "FIRST_TO_DRIVER", false, "driver_info");
					showDialog(DIALOG_FIRST_TO_DRIVER);
				}else{
					String phone = Keeper.getString(getApplicationContext(), "DRIVERPHONE","","driver_info");
					String passwd = Keeper.getString(getApplicationContext(), "DRIVERPASSWD","","driver_info");
					// Automatic login needs the stored logged-in flag plus a non-empty phone and
					// password; otherwise the user goes to registration.
					if(isLogined && !InputUtil.isEmpty(phone) && !InputUtil.isEmpty(passwd)){
						loginTask = new LoginTask(More.this, phone, passwd);
						loginTask.execute();
					}else{
						Activitys.animToActivity(More.this, DriverRegister.class);
					}	
				}
			}
		});
		View aboutDaiJia = findViewById(R.id.about_daijia);
		aboutDaiJia.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(More.this, About.class);
				intent.putExtra("ABOUT_WHICH", 0);
				Activitys.animToActivity(More.this, intent);
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While a check or login runs, back cancels both tasks, re-enables both rows, hides the
		// progress and consumes the key so the screen stays; the next back press leaves normally.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& KeyEvent.KEYCODE_BACK == keyCode) {
			if(onVering || onLogging){
				onVering = false;
				onLogging = false;
				ver.setClickable(true);
				swap.setClickable(true);
				if(task != null)
					task.cancel(true);
				if(loginTask != null)
					loginTask.cancel(true);
				ProgressBarUtil.hideProgress(this);
				return true;
			}else
				return super.onKeyDown(keyCode, event);
			
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	private final Dialog createFirstDialog(){
		// Confirming repeats the swap row's credential check, so the first visit reaches the same
		// login-or-register choice as later taps.
		return new AlertDialog.Builder(this).setTitle("提示")
			.setMessage("您将要跳转到司机用户专用界面，是否继续！")
		 .setPositiveButton("确定", new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog, int whichButton) {
		    	 dialog.dismiss();
		    	 boolean isLogined = Keeper.getBoolean(getApplicationContext(), "IS_DRIVER_LOGINED",false, "driver_info");
		    	 String phone = Keeper.getString(getApplicationContext(), "DRIVERPHONE","","driver_info");
				 String passwd = Keeper.getString(getApplicationContext(), "DRIVERPASSWD","","driver_info");
				 if(isLogined && !InputUtil.isEmpty(phone) && !InputUtil.isEmpty(passwd)){
					 loginTask = new LoginTask(More.this, phone, passwd);
					 loginTask.execute();
				 }else{
					 Activitys.animToActivity(More.this,DriverRegister.class);
				 }
		     }
		  })
		 .setNegativeButton("取消", new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog, int whichButton) {
		    	 dialog.dismiss();
		     }
		 }).create();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog caches what this returns per id; any other id yields null.
		Dialog dialog = null;
		switch(id){
		case DIALOG_FIRST_TO_DRIVER:
			dialog = createFirstDialog();
			break;
		}
		return dialog;
	}
	
	protected void showUpdataDialog() {
		AlertDialog.Builder builer = new AlertDialog.Builder(this);
		builer.setTitle("版本升级");
		builer.setMessage("检测到新版本，是否更新"); // 对话框显示的内容
		builer.setPositiveButton("确定", new DialogInterface.OnClickListener() { // 确定按钮
			@Override
			public void onClick(DialogInterface dialog, int which) {
				downLoadApk();
			}
		});
		builer.setNegativeButton("取消", new DialogInterface.OnClickListener() { // 取消按钮
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 什么都不用做
			}
		});
		AlertDialog dialog = builer.create(); // 创建
		dialog.show();
	}
	private final void downLoadApk() {
		// Skips the download when the address is empty; otherwise SOService receives the address
		// and service kind 102 and works in the background.
		if(!InputUtil.isEmpty(verAddr)){
			ToastUtil.showShortToast(getApplicationContext(),"新版本SO代驾已经在后台开始下载");
			Intent intent = new Intent(this, SOService.class);
	 		intent.putExtra("SERVICE_KIND", 102);
	 		intent.putExtra("ADDR_VERSION", verAddr);
	 		startService(intent);
		}
	}
	
	/** 获取版本号*/
	private static class GetDataTask extends AsyncTask<Void, Void, JSONObject>{
		/**
		 * Weak so a pending check does not keep a closed screen alive; each callback checks for
		 * null.
		 */
		private WeakReference<More> actRef;
		public GetDataTask(More act){
			actRef = new WeakReference<More>(act);
		}
		@Override
		protected void onPreExecute() {
			More activity = actRef.get();
			if(activity != null){
				activity.onVering = true;
				activity.ver.setClickable(false);
				ProgressBarUtil.showProgress(activity, "正在检测是否有新版本...");
			}
			super.onPreExecute();
		}
		@Override
		protected JSONObject doInBackground(Void... params) {
			// Runs on a worker thread; a null result is reported as a network error in
			// onPostExecute.
			return HttpProxy.getVer();
		}
		@Override
		protected void onPostExecute(JSONObject result) {
			More activity = actRef.get();
			ProgressBarUtil.hideProgress(activity);
			if(activity != null){
				activity.onVering = false;
				// Example: installed 1.2 and server "ver" 1.3 shows the update dialog, while
				// server 1.2 gives the already-current toast. A missing "ver" also gives that
				// toast, since optDouble then yields NaN and every comparison with NaN is false.
				if(result != null && result.optInt("status") == 0){
					activity.verAddr = result.optString("addr");
					if(result.optDouble("ver") > activity.versionName){
						activity.showUpdataDialog();
					}else{
						ToastUtil.showShortToast(activity,"您的应用已经是最新版");
					}
				}else{
					ToastUtil.showShortToast(activity,"网络异常，请重试");
				}
				activity.ver.setClickable(true);
				// Dropping the reference lets the next click start a fresh task.
				activity.task = null;
			}
			super.onPostExecute(result);
		}
	}
	
	/** 司机登录*/
	private static class LoginTask extends AsyncTask<Void, Void, JSONObject>{
		private WeakReference<More> actRef;
		/**
		 * The application context outlives the activity, so the login result can still be stored
		 * after the screen closes.
		 */
		private WeakReference<Context> cRef;
		private String idcard,password;
		public LoginTask(More act,String idcard,String password){
			this.actRef = new WeakReference<More>(act);
			this.cRef = new WeakReference<Context>(act.getApplicationContext());
			this.idcard = idcard;
			this.password = password;
		}
		@Override
		protected void onPreExecute() {
			More activity = actRef.get();
			if(activity != null){
				activity.onLogging = true;
				activity.swap.setClickable(false);
				ProgressBarUtil.showProgress(activity, "正在登录司机界面");
			}
			super.onPreExecute();
		}
		@Override
		protected JSONObject doInBackground(Void... params) {
			// The phone read from storage arrives here as idcard.
			return HttpProxy.driverLogin(idcard, password);
		}
		@Override
		protected void onPostExecute(JSONObject result) {
			More activity = actRef.get();
			Context context = cRef.get();
			if(context != null){
				ProgressBarUtil.hideProgress(activity);
				// Success needs status 0 and non-empty "wid" and "uuid". Anything else, including
				// status -2 after its toast, falls through to the registration screen below.
				if(result != null && result.optInt("status") == 0){
					/* 保存司机ID和UUID */
					String duid = result.optString("wid");
					String uuid = result.optString("uuid");
					/* 是否拥有私家车 */
					int have = result.optInt("have");
					if(!InputUtil.isEmpty(duid) && !InputUtil.isEmpty(uuid)){
						Keeper.putString(context, "driveruserid", duid, "driver_info");
						Keeper.putInt(context, "driverHAVECAR", have, "driver_info");
						Keeper.putString(context, "uuid", uuid, "driver_info");
						// Marks the driver as logged in, so later taps on the swap row log in
						// automatically with the phone saved below.
						Keeper.putBoolean(context, "IS_DRIVER_LOGINED", true, "driver_info");
						/* 保存司机状态 信息 */
						Keeper.putInt(context, "DRIVERIDCARDP", result.optInt("idcardp_status"), "driver_info");
						Keeper.putInt(context, "DRIVERIDCARDN", result.optInt("idcardn_status"), "driver_info");
						Keeper.putInt(context, "DRIVERLICENSEP", result.optInt("licensep_status"), "driver_info");
						Keeper.putInt(context, "DRIVERLICENSEN", result.optInt("licensen_status"), "driver_info");
						Keeper.putInt(context, "DRIVERPHOTO", result.optInt("photo_status"), "driver_info");
						/* 将司机信息保存入XML */
						Keeper.putString(context, "DRIVERNAME", result.optString("name"), "driver_info");
						Keeper.putString(context, "DRIVERYEAR", result.optString("year"), "driver_info");
						// Overwrites the stored phone with the server's value, which the next
						// automatic login will send.
						Keeper.putString(context, "DRIVERPHONE", result.optString("phone"), "driver_info");
						Keeper.putString(context, "DRIVERIDCARD", result.optString("idcard"), "driver_info");
						
						Keeper.putString(context, "DRIVERLICENSE", result.optString("license"), "driver_info");
						Keeper.putInt(context, "DRIVERAUTHED", result.optInt("authed"), "driver_info");
						/* 跳转至司机主页面 */
						if(activity != null)
							Activitys.animToActivityFinish(activity, DriverMain.class);
						// Returning here skips the flag reset and the registration redirect below.
						return;
					}
				}else if(result != null && result.optInt("status") == -2){
					ToastUtil.showShortToast(context,"当前帐号未通过审核");
				}
			}
			// Reached on any failure and also when the application context is gone; restores the
			// row and busy flag, then opens registration.
			if(activity != null){
				activity.onLogging = false;
				activity.swap.setClickable(true);
				activity.loginTask = null;
				Activitys.animToActivity(activity,DriverRegister.class);
			}
			super.onPostExecute(result);
		}	
	}
}
