/*
 * Driver sign-up form. It checks the name, the matching password pair and the mobile number, then
 * sends them with the work years and the spinner's town through GetDataTask. On status 0 with a
 * non-empty uuid and wid, the reply and the form values are stored in "driver_info" as a
 * logged-in, auto-login driver, and DriverAuth is opened with FIRST_REG; other outcomes show a
 * message. While a request runs, onRegging and the unclickable button block a second submit, and
 * Back cancels the request.
 */
package com.torteria.daijia.activity.driver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.torteria.daijia.R;
import com.torteria.daijia.anim.Activitys;
import com.torteria.daijia.app.IApp;
import com.torteria.daijia.app.Keeper;
import com.torteria.daijia.net.HttpProxy;
import com.torteria.daijia.util.InputUtil;
import com.torteria.daijia.util.L;
import com.torteria.daijia.util.ProgressBarUtil;
import com.torteria.daijia.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class DriverRegister extends Activity {

	private Button next;

	private EditText nameE, phoneE, yearE, passwdET1, passwdET2;

	private Spinner spinner;

	/**
	 * name, phone, year and passwd are captured when the button is pressed; town is set only by
	 * the spinner.
	 */
	private String name, phone, year, town, passwd;

	/**
	 * True from onPreExecute until onPostExecute or Back; only while it is true does Back cancel
	 * the request.
	 */
	private boolean onRegging = false;

	private GetDataTask regTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driver_register);
		initTitle();
		initEditText();
		initBtn();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The cast requires the application class to be IApp and throws otherwise.
		L.logi("app.citys size", ((IApp) getApplication()).citys.size());
		// Rebuilt on every start; the spinner reports its initial selection, so town normally
		// holds the first town before any tap.
		initSpinner();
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
	protected void onStop() {
		// Only the dialog is hidden; a running request is not cancelled and still reports to this
		// activity if it is alive.
		ProgressBarUtil.hideProgress(this);
		regTask = null;
		super.onStop();
	}

	private final void initTitle() {
		TextView text = (TextView) findViewById(R.id.titlebar_text);
		text.setText(R.string.driver_register);
		Button left = (Button) findViewById(R.id.titlebar_btn_l);
		left.setVisibility(View.VISIBLE);
		left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Activitys.animFinish(DriverRegister.this);
			}
		});
		Button right = (Button) findViewById(R.id.titlebar_btn_r);
		right.setVisibility(View.VISIBLE);
		right.setText(R.string.login);
		right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Activitys.animToActivity(DriverRegister.this,
						DriverLogin.class);

			}
		});

	}

	private final void initEditText() {
		nameE = (EditText) findViewById(R.id.dr_name);
		phoneE = (EditText) findViewById(R.id.dr_phone);
		yearE = (EditText) findViewById(R.id.dr_year);
		passwdET1 = (EditText) findViewById(R.id.dr_passwd1);
		passwdET2 = (EditText) findViewById(R.id.dr_passwd2);
	}

	private final void initBtn() {
		next = (Button) findViewById(R.id.dr_reg);
		next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Fields are trimmed and checked in order: name, password match, password rule,
				// mobile. The first failure clears that field, focuses it and stops; year is sent
				// unchecked.
				name = nameE.getText().toString().trim();
				phone = phoneE.getText().toString().trim();
				year = yearE.getText().toString().trim();
				passwd = passwdET1.getText().toString().trim();
				if (!InputUtil.isNameLegal(name)) {
					ToastUtil.showShortToast(getApplicationContext(), "姓名输入不正确！");
					nameE.setText("");
					nameE.requestFocus();
				} else if (!passwd.equals(passwdET2.getText().toString().trim())) {
					ToastUtil.showShortToast(getApplicationContext(),
							"两次密码输入不一致！");
					passwdET2.setText("");
					passwdET2.requestFocus();
				} else if (!InputUtil.isPassWordLegal(passwd)) {
					ToastUtil.showShortToast(getApplicationContext(), "密码不能为空！");
					passwdET1.setText("");
					passwdET1.requestFocus();
				} else if (!InputUtil.isMobile(phone)) {
					ToastUtil.showShortToast(getApplicationContext(), "手机号码输入格式有误");
					phoneE.setText("");
					phoneE.requestFocus();
				} else {
					// town is whatever the spinner last reported, and still null if it reported
					// nothing.
					regTask = new GetDataTask(DriverRegister.this, name,
							phone, year, passwd, town);
					regTask.execute();
				}

			}
		});
	}

	private final void initSpinner() {
		final String[] citys = getResources().getStringArray(R.array.town);

		spinner = (Spinner) findViewById(R.id.dr_town);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, citys);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				L.logi("spinner item", position);
				town = citys[position];

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& KeyEvent.KEYCODE_BACK == keyCode && onRegging) {
			onRegging = false;
			next.setClickable(true);
			if (regTask != null) {
				regTask.cancel(true);
			}
			ProgressBarUtil.hideProgress(DriverRegister.this);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private static class GetDataTask extends
			AsyncTask<Void, Void, JSONObject> {

		/**
		 * The application context outlives the activity, so the result can still be saved after
		 * the form closes, while actRef serves only the screen updates.
		 */
		private WeakReference<Context> cRef;
		private WeakReference<DriverRegister> actRef;

		private String name, phone, year, passwd, town;

		public GetDataTask(DriverRegister act, String name, String phone,
				String year, String passwd, String town) {
			actRef = new WeakReference<DriverRegister>(act);
			cRef = new WeakReference<Context>(act.getApplicationContext());
			this.name = name;
			this.phone = phone;
			this.year = year;
			this.passwd = passwd;
			this.town = town;
		}

		@Override
		protected void onPreExecute() {
			DriverRegister act = actRef.get();
			if (act != null) {
				act.onRegging = true;
				act.next.setClickable(false);
				ProgressBarUtil.showProgress(act);
			}

			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			return HttpProxy.driverReg(phone, passwd, name, town, year);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			DriverRegister activity = actRef.get();
			Context c = cRef.get();
			// Saving depends only on the application context, so a sign-up that succeeds after the
			// form has closed still stores the login.
			if (c != null) {
				ProgressBarUtil.hideProgress(activity);
				if (result != null && result.optInt("status") == 0) {
					// 注册成功，获取uuid和wid,自动登陆
					String uuid = result.optString("uuid");
					String duid = result.optString("wid");
					int have = result.optInt("have");
					// If either id is empty, nothing is stored and no message is shown; only the
					// busy state is reset below.
					if (!InputUtil.isEmpty(duid) && !InputUtil.isEmpty(uuid)) {
						Keeper.putString(c, "driveruserid", duid,
								"driver_info");
						Keeper.putInt(c, "driverHAVECAR", have,
								"driver_info");
						Keeper.putString(c, "uuid", uuid,
								"driver_info");
						Keeper.putBoolean(c, "IS_DRIVER_LOGINED", true,
								"driver_info");
						Keeper.putBoolean(c, "DRIVER_LOG_AUTO", true,
								"driver_info");
						// 把手机号，密码，姓名保存起来，下次自动登陆
						Keeper.putString(c, "DRIVERPHONE", phone,
								"driver_info");
						Keeper.putString(c, "DRIVERNAME", name,
								"driver_info");
						Keeper.putString(c, "DRIVERPASSWD", passwd,
								"driver_info");

						Keeper.putString(c, "DRIVERYEAR", year,
								"driver_info");
						Keeper.putString(c, "DRIVERCITY", town,
								"driver_info");

						if (activity != null) {
							Intent intent = new Intent(activity, DriverAuth.class);
							// FIRST_REG tells DriverAuth that it follows a new registration.
							intent.putExtra("FIRST_REG", true);
							Activitys.animToActivityFinish(activity,
									intent);
						}
					}
				} else {
					// Statuses -2, -3 and -6 each get their own message; any other status or a
					// null result gets the network message.
					if (activity != null && result != null
							&& result.optInt("status") == -2) {
						ToastUtil.showShortToast(activity, "注册信息不完整，请重试！");
					} else if (activity != null && result != null
							&& result.optInt("status") == -3) {
						ToastUtil.showShortToast(activity, "您的号码已经注册，请直接点右上角登陆进入！");
					} else if (activity != null && result != null
							&& result.optInt("status") == -6) {
						ToastUtil.showShortToast(activity, "注册失败，请重试！");
					} else {
						ToastUtil.showShortToast(activity, "网络异常，请重试！");
					}
				}
				// Runs after success and failure alike, so the button is usable again unless the
				// screen has gone.
				if (activity != null) {
					activity.onRegging = false;
					activity.next.setClickable(true);
					activity.regTask = null;
				}
			}
			super.onPostExecute(result);
		}

	}
}
