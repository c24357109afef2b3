/*
 * Runs the driver sign-in screen. When auto-login was saved, it fills the phone and password
 * fields from the driver_info store, then checks the input and sends a background login request.
 * On success that request writes the driver's profile and session keys to driver_info and moves to
 * DriverMain. A second background task sends a forgotten-password request from a dialog.
 * Coordinates come from the USER_info store or, if either is missing, from a one-shot location
 * listener registered in onResume and removed in onPause. The onLogging and onFogging flags are
 * set by the tasks and cleared by them or by the back key; they tell the back key whether to
 * cancel a request or leave the screen.
 */
package com.torteria.daijia.activity.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.LocationListener;
import com.torteria.daijia.R;
import com.torteria.daijia.anim.Activitys;
import com.torteria.daijia.app.IApp;
import com.torteria.daijia.app.Keeper;
import com.torteria.daijia.net.HttpProxy;
import com.torteria.daijia.util.InputUtil;
import com.torteria.daijia.util.ProgressBarUtil;
import com.torteria.daijia.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * 司机端登录
 *
 */
public class DriverLogin extends Activity {

	private Button login;
	private EditText phoneET;
	private EditText passwdET;
	private Button right;
	private String phone;
	private String passwd;
	private CheckBox box;
	/**
	 * Held so the back key can cancel it; onStop and the task's own onPostExecute set it back to
	 * null.
	 */
	private GetDataTask task;
	private FogTask fogTask;
	/**
	 * True from the login task's onPreExecute until its onPostExecute or a back-key cancel; while
	 * this or onFogging is true, back cancels instead of finishing.
	 */
	private boolean onLogging = false;
	private boolean onFogging = false;
	// 定位相关
	private String lati, longi;// 位置信息
	/**
	 * Created only by initLocator, so it stays null when stored coordinates were found.
	 */
	private LocationListener mLocationListener;
	/** 是否已经定位到 */
	private boolean located = false;
	/** 是否启用定位 */
	private boolean locator = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driver_login);
		initTitle();
		initEditText();
		initBtn();
		initData();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		// Registers the listener only when initLocator ran and no fix has arrived yet; once
		// located is true, returning to the screen does not restart updates.
		if (!located && locator) {
			IApp app = (IApp) getApplication();
			app.mBMapMan.getLocationManager().requestLocationUpdates(
					mLocationListener);
			app.mBMapMan.start();
		}
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		// Unregisters whenever locating was enabled, so the map manager is stopped on pause even
		// after a fix was already taken.
		if (locator) {
			IApp app = (IApp) getApplication();
			app.mBMapMan.getLocationManager().removeUpdates(mLocationListener);
			app.mBMapMan.stop();
		}
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop() {
		ProgressBarUtil.hideProgress(this);
		// Dropping these references means a back press after the screen returns can no longer
		// cancel a request still running.
		task = null;// 置空避免内存泄露
		fogTask = null;
		super.onStop();
	}

	/** 初始化定位管理器 */
	private final void initLocator() {
		locator = true;
		IApp app = (IApp) getApplication();
		// The shared BMapManager on the application is created and initialised only on first use;
		// later calls reuse that instance.
		if (app.mBMapMan == null) {
			app.mBMapMan = new BMapManager(getApplication());
			app.mBMapMan.init("YOUR_BAIDU_MAP_KEY", new IApp.MyGeneralListener());
		}
		app.mBMapMan.start();
		// Keeps only the first non-null fix: located becomes true, so later updates are ignored
		// and onResume stops re-registering.
		mLocationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				if (location != null && !located) {
					// Coordinates are kept as strings, so a latitude of 39.9 becomes "39.9".
					lati = "" + location.getLatitude(); // 纬度
					longi = "" + location.getLongitude(); // 经度
					located = true;
				}
			}
		};
	}

	/**
	 * 初始化默认数据
	 */
	private final void initData() {
		lati = Keeper.getString(getApplicationContext(), "LAT", "USER_info");
		longi = Keeper.getString(getApplicationContext(), "LONG", "USER_info");
		// If either stored coordinate is missing, locating starts and a fresh fix replaces both;
		// otherwise located is set so onResume never starts locating.
		if (null == lati || null == longi) {
			initLocator();
		} else {
			located = true;
		}
	}

	private final void initTitle() {
		((TextView) findViewById(R.id.titlebar_text)).setText(R.string.driver_login);
		Button left = (Button) findViewById(R.id.titlebar_btn_l);
		left.setVisibility(View.VISIBLE);
		left.setText(R.string.back);
		left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activitys.animFinish(DriverLogin.this);
			}
		});
		right = (Button) findViewById(R.id.titlebar_btn_r);
		right.setVisibility(View.VISIBLE);
		right.setText("忘记密码");
		right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Id 10 is the only id onCreateDialog handles; the framework builds that dialog
				// once and reuses it on later calls.
				showDialog(10);
			}
		});
	}

	private final void initEditText() {
		// 若设置了自动登录，获取本地的登录信息
		if (Keeper.getBoolean(getApplicationContext(), "DRIVER_LOG_AUTO",
				false, "driver_info")) {
			String tempPhone = Keeper.getString(getApplicationContext(),
					"DRIVERPHONE", "driver_info");
			String tempPasswd = Keeper.getString(getApplicationContext(),
					"DRIVERPASSWD", "driver_info");
			if (!InputUtil.isEmpty(tempPhone)) {
				this.phone = tempPhone;
			}
			if (!InputUtil.isEmpty(tempPasswd)) {
				this.passwd = tempPasswd;
			}
		}
		phoneET = (EditText) findViewById(R.id.d_phone);
		passwdET = (EditText) findViewById(R.id.d_passwd);
		phoneET.setText(phone);
		passwdET.setText(passwd);
		// 自动登录
		box = (CheckBox) findViewById(R.id.box_auto_login);
	}

	private final void initBtn() {
		login = (Button) findViewById(R.id.d_login);
		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
	}

	private final void login() {
		phone = phoneET.getText().toString().trim();
		passwd = passwdET.getText().toString().trim();
		// One field accepts either an ID-card number or a mobile number; either way the value is
		// sent to the server as the idcard argument.
		if (InputUtil.isIdCardLegal(phone) || InputUtil.isMobile(phone)) {
			if (InputUtil.isPassWordLegal(passwd)) {
				task = new GetDataTask(this, phone, passwd);
				task.execute();
			} else {
				ToastUtil.showShortToast(getApplicationContext(), "密码不能为空");
				// Only the invalid field is cleared and focused; the other field keeps its text.
				passwdET.setText("");
				passwdET.requestFocus();
			}
		} else {
			ToastUtil.showShortToast(getApplicationContext(), "身份证号码/手机号码输入格式不正确");
			phoneET.setText("");
			phoneET.requestFocus();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& KeyEvent.KEYCODE_BACK == keyCode) {
			// While a request runs, back cancels both tasks, hides the progress and re-enables
			// both buttons instead of leaving; a second press then leaves the screen.
			if (onLogging || onFogging) {
				onLogging = false;
				onFogging = false;
				ProgressBarUtil.hideProgress(this);
				login.setClickable(true);
				right.setClickable(true);
				// A cancelled task skips onPostExecute, which is why the flags, progress and
				// buttons are reset here rather than left to the task.
				if (null != task) {
					task.cancel(true);
				}
				if (null != fogTask) {
					fogTask.cancel(true);
				}
			} else {
				Activitys.animFinish(this);
			}
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	private final Dialog createSIMPhoneNumDialog() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View textEntryView = inflater.inflate(R.layout.dialog_edit, null);
		// text中的内容用于说明要编辑填写的内容
		TextView text = (TextView) textEntryView.findViewById(R.id.dialog_text);
		// edit用于填写内容
		final EditText edit = (EditText) textEntryView
				.findViewById(R.id.dialog_edit);
		edit.setInputType(InputType.TYPE_CLASS_PHONE);
		text.setText(R.string.dialog_phonenumber);
		Dialog dialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.phone_icon)
				.setTitle(R.string.forget_passwd).setView(textEntryView)
				.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						String inputText = edit.getText().toString();
						// Only a mobile number is accepted here, unlike login; the AlertDialog
						// button dismisses the dialog either way, and the cleared field is what
						// shows when the reused dialog is reopened.
						if (InputUtil.isMobile(inputText)) {
							phone = inputText;
							fogTask = new FogTask(DriverLogin.this, phone);
							fogTask.execute();
						} else {
							ToastUtil.showShortToast(DriverLogin.this,
									"号码输入有误，请正确输入");
							edit.setText("");
							edit.requestFocus();
						}

					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create();
		return dialog;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 10:// 忘记密码
			dialog = createSIMPhoneNumDialog();
			break;
		}
		return dialog;
	}

	/** 找回密码 */
	private static class FogTask extends AsyncTask<Void, Void, JSONObject> {

		/**
		 * The activity is held weakly so it can be collected while the request runs; each callback
		 * re-checks it for null.
		 */
		private WeakReference<DriverLogin> actRef;
		private WeakReference<Context> cRef;
		private String phone;

		public FogTask(DriverLogin act, String phone) {
			this.actRef = new WeakReference<DriverLogin>(act);
			this.cRef = new WeakReference<Context>(act
					.getApplicationContext());
			this.phone = phone;
		}

		@Override
		protected void onPreExecute() {
			// Marks a reset as running and disables the title-bar button, so the dialog cannot be
			// reopened for a second request meanwhile.
			DriverLogin activity = actRef.get();
			if (null != activity) {
				activity.onFogging = true;
				activity.right.setClickable(false);
				ProgressBarUtil.showProgress(activity);
			}
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			// Runs off the UI thread; a null result is treated in onPostExecute as a network
			// failure.
			return HttpProxy.driverForget(phone);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			DriverLogin activity = actRef.get();
			if (null != activity) {
				ProgressBarUtil.hideProgress(activity);
				if (null != result) {
					// Status 0 means the SMS was sent and -1 an unregistered number; any other
					// status shows no message.
					if (result.optInt("status") == 0) {
						ToastUtil.showShortToast(activity, "您的密码短信已发送");
					} else if (result.optInt("status") == -1) {
						ToastUtil.showShortToast(activity, "该手机号码尚未注册");
					}
				} else {
					ToastUtil.showShortToast(activity, "网络异常，请重试");
				}
				if (null != activity) {
					// Undoes what onPreExecute set, so the button works again and back leaves the
					// screen.
					activity.onFogging = false;
					activity.right.setClickable(true);
					activity.fogTask = null;
				}
			}
			super.onPostExecute(result);
		}
	}

	/** 登录 */
	private static class GetDataTask extends
			AsyncTask<Void, Void, JSONObject> {

		private WeakReference<DriverLogin> actRef;
		private WeakReference<Context> cRef;
		private String idcard;
		private String password;

		public GetDataTask(DriverLogin act, String idcard, String password) {
			this.actRef = new WeakReference<DriverLogin>(act);
			this.cRef = new WeakReference<Context>(act
					.getApplicationContext());
			this.idcard = idcard;
			this.password = password;
		}

		@Override
		protected void onPreExecute() {
			DriverLogin activity = actRef.get();
			if (null != activity) {
				// Disables the login button until onPostExecute or a back-key cancel re-enables
				// it, so a second request cannot start meanwhile.
				activity.onLogging = true;
				activity.login.setClickable(false);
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
			DriverLogin activity = actRef.get();
			Context c = cRef.get();
			// Continues as long as the application context lives, even if the activity was
			// collected; then the session is still stored but the checkbox and navigation steps
			// are skipped.
			if (null != c) {
				ProgressBarUtil.hideProgress(activity);
				if (null != result) {
					if (result.optInt("status") == 0) {
						String duid = result.optString("wid");
						String uuid = result.optString("uuid");
						int have = result.optInt("have");
						// A status-0 reply missing wid or uuid stores nothing and stays on this
						// screen without a message.
						if (!InputUtil.isEmpty(duid)
								&& !InputUtil.isEmpty(uuid)) {
							// Writes the session and profile keys that DriverMain's
							// onDriverDestroy later removes; IS_DRIVER_LOGINED marks the driver as
							// signed in.
							Keeper.putString(c, "driveruserid", duid,
									"driver_info");
							Keeper.putInt(c, "driverHAVECAR",have, "driver_info");
							Keeper.putString(c, "uuid", uuid, "driver_info");
							Keeper.putBoolean(c, "IS_DRIVER_LOGINED", true,
									"driver_info");
							Keeper.putInt(c, "DRIVERIDCARDP",
									result.optInt("idcardp_status"),
									"driver_info");
							Keeper.putInt(c, "DRIVERIDCARDN",
									result.optInt("idcardn_status"),
									"driver_info");
							Keeper.putInt(c, "DRIVERLICENSEP",
									result.optInt("licensep_status"),
									"driver_info");
							Keeper.putInt(c, "DRIVERLICENSEN",
									result.optInt("licensen_status"),
									"driver_info");
							Keeper.putInt(c, "DRIVERPHOTO",
									result.optInt("photo_status"), "driver_info");
							Keeper.putString(c, "DRIVERNAME",
									result.optString("name"), "driver_info");
							Keeper.putString(c, "DRIVERYEAR",
									result.optString("year"), "driver_info");
							Keeper.putString(c, "DRIVERPHONE",
									result.optString("phone"), "driver_info");
							Keeper.putString(c, "DRIVERIDCARD",
									result.optString("idcard"), "driver_info");
							Keeper.putString(c, "DRIVERLICENSE",
									result.optString("license"), "driver_info");
							// The typed password is stored, not a server value; with
							// DRIVER_LOG_AUTO true it is what initEditText prefills next time.
							Keeper.putString(c, "DRIVERPASSWD", password,
									"driver_info");
							Keeper.putInt(c, "DRIVERAUTHED",
									result.optInt("authed"), "driver_info");
							if (null != activity) {
								// The auto-login setting follows the checkbox state at the moment
								// the login succeeds.
								Keeper.putBoolean(c, "DRIVER_LOG_AUTO",
										activity.box.isChecked(), "driver_info");
							}
							if (null != activity) {
								Activitys.animToActivityFinish(activity,
										DriverMain.class);
							}
						}
					} else if (result.optInt("status") == -1) {
						ToastUtil.showShortToast(c, "帐号或密码输入错误");
					} else if (result.optInt("status") == -2) {
						ToastUtil.showShortToast(c, "当前帐号未通过审核");
					}
				} else {
					ToastUtil.showShortToast(c, "登录失败，请重试");
				}
				if (null != activity) {
					activity.onLogging = false;
					activity.login.setClickable(true);
					activity.task = null;
				}
			}
			super.onPostExecute(result);
		}
	}

}
