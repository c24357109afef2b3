/*
 * Splash screen that records device facts and SIM details, then routes the user after 2.5 seconds.
 * The handler's message 1 is sent at the end of onAppStart and removed in onDestroy. When it
 * fires, a stored driver session with a phone and password starts LoginTask; on success the task
 * stores the returned driver profile and opens DriverMain. Every other path opens MainActivity,
 * and both routes finish this screen through animToActivityFinish.
 */
package com.torteria.daijia.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;

import com.torteria.daijia.R;
import com.torteria.daijia.activity.driver.DriverMain;
import com.torteria.daijia.anim.Activitys;
import com.torteria.daijia.app.Keeper;
import com.torteria.daijia.net.HttpProxy;
import com.torteria.daijia.util.InputUtil;
import com.torteria.daijia.util.MobileUtil;
import com.torteria.daijia.util.ProgressBarUtil;
import com.torteria.daijia.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 应用启动的第一个活动启动页面,预加载数据与信息在这里处理
 */
public class WelcomeActivity extends Activity {
	
	/**
	 * Delay in milliseconds before the routing message fires.
	 */
	private final int DELAY_FINISH = 2500;
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The defaults are IS_USER true and IS_DRIVER_LOGINED false, so a fresh install goes
			// to the main screen; login is tried only when all four conditions hold.
			boolean isUser = Keeper.getBoolean(getApplicationContext(),
					"IS_USER", true, "USER_info");
			boolean isLogined = Keeper.getBoolean(getApplicationContext(),
					"IS_DRIVER_LOGINED", false, "driver_info");
			String phone = Keeper.getString(getApplicationContext(), "DRIVERPHONE", "", "driver_info");
			String passwd = Keeper.getString(getApplicationContext(), "DRIVERPASSWD", "", "driver_info");
			if(!isUser && isLogined && !InputUtil.isEmpty(phone) && !InputUtil.isEmpty(passwd)) {
				LoginTask task = new LoginTask(WelcomeActivity.this,
						phone, passwd);
				task.execute();
			}    else
                Activitys.animToActivityFinish(WelcomeActivity.this, MainActivity.class);
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		onAppStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// A screen left before its delay opens nothing later.
		handler.removeMessages(1);
		super.onDestroy();
	}
	
	/**
	 * 处理应用启动的预加载事件
	 * 1，获取手机硬件内存,存于SharedPreference
	 * 2，获取SIM卡信息
	 */
	private final void onAppStart() {
		//只有在应用初次启动的时候才会计算硬件配置
		if (Keeper.isFirstStart(getApplicationContext())) {
			// The memory class (per-app heap in megabytes), the CPU core count and the screen
			// density are written to PHONE_INFO only on the first start.
			ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			Keeper.putInt(getApplicationContext(), "MEMORY_APP",
					activityManager.getMemoryClass(), "PHONE_INFO");

			Keeper.putInt(getApplicationContext(), "CPU_CORE_NUM", getNumCores(),
					"PHONE_INFO");

			DisplayMetrics metric = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metric);
			Keeper.putFloat(getApplicationContext(), "DENSITY", metric.density,
					"PHONE_INFO");
		}
		
		String imsi = MobileUtil.getSimId(this);
		String number = MobileUtil.getLocalMobileNumber(this);
		
		// When a new SIM id is read, it replaces the stored id and the old number is dropped, so a
		// number read from an earlier card is not kept. A number is then stored only if none is
		// stored and one can be read; swapping cards with an unreadable number leaves SIM_NUMBER
		// empty.
		if(!InputUtil.isEmpty(imsi)) {
			if(!imsi.equals(Keeper.getString(this, "SIM_ID", "PHONE_INFO"))) {
				Keeper.putString(this, "SIM_ID", imsi, "PHONE_INFO");
				Keeper.remove(this, "SIM_NUMBER", "PHONE_INFO");
			}
			if(InputUtil.isEmpty(Keeper.getString(this,
					"SIM_NUMBER", "PHONE_INFO")) && !InputUtil.isEmpty(number)) {
				Keeper.putString(this, "SIM_NUMBER", number, "PHONE_INFO");
			}
		}
		
		//启动定时关闭事件
		handler.sendEmptyMessageDelayed(1, DELAY_FINISH);
	}
	
	/**
	 * Gets the number of cores available in this device, across all processors.
	 * Requires: Ability to peruse the filesystem at "/sys/devices/system/cpu"
	 * 
	 * @return The number of cores或1，CPU内核数
	 */
	private final int getNumCores() {
		// Private Class to display only CPU devices in the directory listing
		class CpuFilter implements FileFilter {
			@Override
			public boolean accept(File pathname) {
				// Check if filename is "cpu", followed by a single digit number
				if (Pattern.matches("cpu[0-9]", pathname.getName())) {
					return true;
				} else {
					return false;
				}
			}
		}

		try {
			// Get directory containing CPU info
			File dir = new File("/sys/devices/system/cpu/");
			// Filter to only list the devices we care about
			CpuFilter filter = new CpuFilter();
			// listFiles returns null when the directory can't be read; the length access then
			// throws and the catch returns 1.
			File[] files = dir.listFiles(filter);
			// Return the number of cores (virtual CPU devices)
			return files.length;
		} catch (Exception e) {
			e.printStackTrace();
			// Print exception and return 1.
			return 1;
		}
	}
	
	/**
	 * Logs in a stored driver off the UI thread; the idcard field receives the stored DRIVERPHONE
	 * value. The activity and the application context are held weakly: the context writes the
	 * preferences and the activity is used for navigation.
	 */
	private static class LoginTask extends AsyncTask<Void, Void, JSONObject> {
		private WeakReference<WelcomeActivity> actRef;
		private WeakReference<Context> cRef;
		
		private String idcard;
		private String password;
		public LoginTask(WelcomeActivity act, String idcard, String password) {
			this.actRef = new WeakReference<WelcomeActivity>(act);
			this.cRef = new WeakReference<Context>(act.getApplicationContext());
			this.idcard = idcard;
			this.password = password;
		}

		@Override
		protected void onPreExecute() {
			WelcomeActivity activity = actRef.get();
			if(activity != null) {
				ProgressBarUtil.showProgress(activity);
			}
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			return HttpProxy.driverLogin(idcard, password);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			WelcomeActivity activity = actRef.get();
			Context context = cRef.get();
			
			// Any outcome that does not store a session falls through to MainActivity: a null
			// result, a non-zero status, or status 0 without wid or uuid.
			if(context != null) {
				ProgressBarUtil.hideProgress(activity);
				if (result != null) {
					if (result.optInt("status") == 0) {
						String duid = result.optString("wid");
						String uuid = result.optString("uuid");
						int have = result.optInt("have");
						// Both ids must be present before anything is stored. The profile and
						// document status flags are then written to driver_info, and DRIVERPHONE
						// is overwritten with the server's value.
						if(!InputUtil.isEmpty(duid) && !InputUtil.isEmpty(uuid)) {
							Keeper.putString(context, "driveruserid", duid,
									"driver_info");
							Keeper.putInt(context, "driverHAVECAR", have,
									"driver_info");
							Keeper.putString(context, "uuid", uuid,
									"driver_info");
							Keeper.putBoolean(context, "IS_DRIVER_LOGINED",
									true, "driver_info");
							
							Keeper.putInt(context, "DRIVERIDCARDP", result.optInt("idcardp_status"), "driver_info");
							Keeper.putInt(context, "DRIVERIDCARDN", result.optInt("idcardn_status"), "driver_info");
							Keeper.putInt(context, "DRIVERLICENSEP", result.optInt("licensep_status"), "driver_info");
							Keeper.putInt(context, "DRIVERLICENSEN", result.optInt("licensen_status"), "driver_info");
							Keeper.putInt(context, "DRIVERPHOTO", result.optInt("photo_status"), "driver_info");
							//驾驶证数据
							Keeper.putString(context, "DRIVERNAME", result.optString("name"), "driver_info");
							Keeper.putString(context, "DRIVERYEAR", result.optString("year"), "driver_info");
							Keeper.putString(context, "DRIVERPHONE", result.optString("phone"), "driver_info");
							Keeper.putString(context, "DRIVERIDCARD", result.optString("idcard"), "driver_info");
							Keeper.putString(context, "DRIVERLICENSE", result.optString("license"), "driver_info");
							//是否认证并通过了审核
							Keeper.putInt(context, "DRIVERAUTHED", result.optInt("authed"), "driver_info");
							
							if(activity != null) {
								Activitys.animToActivityFinish(activity,
										DriverMain.class);
							}
							
							// Returning here skips the fallback to MainActivity and also skips
							// super.onPostExecute.
							return;
						}
					}else if(result.optInt("status") == -2) {
						ToastUtil.showShortToast(context, "当前帐号未通过审核");
					}
				}
			}
			
			if(activity != null) {
				Activitys.animToActivityFinish(activity, MainActivity.class);
			}
			
			super.onPostExecute(result);
		}
	}
}
