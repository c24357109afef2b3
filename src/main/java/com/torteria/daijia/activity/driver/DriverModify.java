/*
 * Lets a driver edit name, years, phone, city and password, starting from values Keeper holds
 * under "driver_info", and writes them back only after the server accepts the change. onCreate
 * fills the text boxes once, while onStart reloads uuid and city and rebuilds the city spinner
 * every time the screen becomes visible. The submit button checks the input and starts
 * GetDataTask, which calls HttpProxy.driverModify off the main thread and then saves or reports
 * the result. The task, onKeyDown and the click handler share the onModing flag and the button's
 * clickable state, so a back press during a request cancels it instead of closing the screen.
 */
package com.torteria.daijia.activity.driver;

import android.app.Activity;
import android.content.Context;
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
import com.torteria.daijia.app.Keeper;
import com.torteria.daijia.net.HttpProxy;
import com.torteria.daijia.util.InputUtil;
import com.torteria.daijia.util.ProgressBarUtil;
import com.torteria.daijia.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import org.json.JSONObject;

public class DriverModify extends Activity
{
	private EditText nameE,yearE,passwdET1,passwdET2,phoneET;
	private Spinner spinner;
	/**
	 * The submit handler copies these from the form on each submit and hands them to GetDataTask
	 * by value; oldpasswd is the stored password that the old-password box is checked against.
	 */
	private String name,year,town,passwd,phone,uuid,oldpasswd;
	
	/**
	 * True from onPreExecute until onPostExecute or a back-press cancel; onKeyDown uses it to
	 * decide whether back cancels the request or leaves the screen.
	 */
	private boolean onModing = false;
	private GetDataTask modTask;
	
	private Button next;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driver_modify);
		initTitle();
		initEditText();
		initBtn();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Reloaded on every start, and initSpinner then selects this stored city again, so a city
		// picked but not submitted is reverted when the screen returns.
		uuid = Keeper.getString(getApplicationContext(), "uuid", "driver_info");
		town = Keeper.getString(getApplicationContext(), "DRIVERCITY", "driver_info");
		
		initSpinner();
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onStop()
	{
		ProgressBarUtil.hideProgress(this);
		// The reference is dropped without cancelling, so the request keeps running and its
		// onPostExecute still saves the results, but a later back press has no task to cancel.
		modTask = null;
		super.onStop();
	}
    private final void initTitle()
    {
    	((TextView)findViewById(R.id.titlebar_text)).setText(R.string.driver_modify);
    	
    	Button left = (Button)findViewById(R.id.titlebar_btn_l);
    	left.setVisibility(View.VISIBLE);
    	left.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Activitys.animFinish(DriverModify.this);
			}
		});
    }
	private final void initEditText()
	{
		nameE = (EditText)findViewById(R.id.driver_modify_name_et);
		yearE = (EditText)findViewById(R.id.driver_modify_year_et);
		passwdET1 = (EditText)findViewById(R.id.driver_modify_passwd_old_et);
		passwdET2 = (EditText)findViewById(R.id.driver_modify_passwd_new_et);
		phoneET = (EditText)findViewById(R.id.driver_modify_phone_et);
		
		nameE.setText(Keeper.getString(getApplicationContext(), "DRIVERNAME", "driver_info"));
		yearE.setText(Keeper.getString(getApplicationContext(), "DRIVERYEAR", "driver_info"));
		phoneET.setText(Keeper.getString(getApplicationContext(), "DRIVERPHONE", "driver_info"));
		
		// Used only for comparison in the submit handler, and reused as the password when both
		// password boxes are left empty.
		oldpasswd = Keeper.getString(getApplicationContext(), "DRIVERPASSWD", "driver_info");
	}
	private final void initBtn()
	{
		next = (Button)findViewById(R.id.driver_modify_btn);
		next.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Checks run in order: name, then phone, then password; the first failure shows a
				// toast, clears that box, focuses it, and nothing is sent.
				name = nameE.getText().toString().trim();
				year = yearE.getText().toString().trim();
				passwd = passwdET2.getText().toString().trim();
				phone = phoneET.getText().toString().trim();
				String oldPas = passwdET1.getText().toString().trim();
				if(!InputUtil.isNameLegal(name))
				{
					ToastUtil.showShortToast(getApplicationContext(), "姓名输入不正确！");
					nameE.setText("");
					nameE.requestFocus();
				}else if(!InputUtil.isMobile(phone))
				{
					ToastUtil.showShortToast(getApplicationContext(), "手机号码输入有误！");
					phoneET.setText("");
					phoneET.requestFocus();
				}else if(InputUtil.isEmpty(oldPas)&&InputUtil.isEmpty(passwd))
				{
					// 两个密码框都为空时沿用原密码
					passwd = oldpasswd;
					modTask = new GetDataTask(DriverModify.this, uuid, name, phone, year, passwd, town);
					modTask.execute();
				}else if(oldpasswd.equals(oldPas))
				{
					if(InputUtil.isEmpty(passwd))
					{
						ToastUtil.showShortToast(getApplicationContext(), "密码不能为空！");
						passwdET2.setText("");
						passwdET2.requestFocus();
					}else
					{
						modTask = new GetDataTask(DriverModify.this, uuid, name, phone, year, passwd, town);
						modTask.execute();
					}
				}else
				{
					ToastUtil.showShortToast(getApplicationContext(), "密码输入有误！");
					passwdET1.setText("");
					passwdET1.requestFocus();
				}
			}
		});
	}
	private final void initSpinner()
	{
		final String citys[] = getResources().getStringArray(R.array.town);
		spinner = (Spinner)findViewById(R.id.driver_modify_town);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, citys);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// Starts on the stored city, so its first selection callback keeps that city.
		spinner.setSelection(Math.max(0, Arrays.asList(citys).indexOf(town)));
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// Replaces the town read in onStart; if the stored city is not in the array, the
				// first selection lands on index 0, so the first entry becomes the city that will
				// be submitted.
				town =  citys[position];
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				
			}
		});
	}
	
	
	/**
	 * Holds the activity only weakly, so a pending request does not keep a closed screen alive;
	 * the constructor captures the form values, so later edits do not change what is sent.
	 */
	private static class GetDataTask extends AsyncTask<Void, Void, JSONObject>
	{
		private WeakReference<DriverModify> actRef;
		private WeakReference<Context> cRef;
		private String uuid;
		private String name;
		private String year;
		private String town;
		private String phone;
		private String passwd;

		public GetDataTask(DriverModify act, String uuid,String name,String phone,String year,String passwd,String town)
		{
			super();
			this.uuid = uuid;
			this.actRef = new WeakReference<DriverModify>(act);
			// The application context outlives the activity, so the results can still be saved
			// after the screen is gone.
			cRef = new WeakReference<Context>(act.getApplicationContext());
			this.name = name;
			this.phone = phone;
			this.year = year;
			this.passwd = passwd;
			this.town = town;
		}

		@Override
		protected void onPreExecute()
		{
			DriverModify activity = actRef.get();
			if(activity!=null)
			{
				activity.onModing = true;
				// Blocks a second submit while this request runs; onPostExecute or a back press
				// enables the button again.
				activity.next.setClickable(false);
				ProgressBarUtil.showProgress(activity);
			}
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(Void... params)
		{
			
			return HttpProxy.driverModify(uuid, phone, passwd, name, town, year);
		}

		@Override
		protected void onPostExecute(JSONObject result)
		{
			DriverModify activity = actRef.get();
			Context c = cRef.get();
			ProgressBarUtil.hideProgress(activity);
			if (c != null)
			{
				if (result != null)
				{
					// Status 0 is the only case that saves the new values, including the password
					// the submit handler compares against next time; status -1 clears the phone
					// box, and any other status changes nothing except unlocking the button.
					if (result.optInt("status") == 0)
					{
						ToastUtil.showShortToast(activity, "更改成功！");
						Keeper.putString(c, "DRIVERPASSWD", passwd, "driver_info");
						Keeper.putString(c, "DRIVERNAME", name, "driver_info");
						Keeper.putString(c, "DRIVERYEAR", year, "driver_info");
						Keeper.putString(c, "DRIVERCITY", town, "driver_info");
						Keeper.putString(c, "DRIVERPHONE", phone, "driver_info");
					} else if(activity!=null&&(result.optInt("status") == -1))
					{
						ToastUtil.showShortToast(activity,"该手机号码已被使用，请重试！");
						activity.phoneET.setText("");
						activity.phoneET.requestFocus();
						
					}
				} else
				{
					ToastUtil.showShortToast(c, "网络异常，请重试！");
				}
			}
			// Runs whatever the result was, so the screen is always unlocked after a completed
			// request.
			if(activity!=null)
			{
				activity.onModing = false;
				activity.next.setClickable(true);
				activity.modTask = null;
			}
			super.onPostExecute(result);
		}
	}
	/**
	 * 当backbtn只按下时，改变按钮的状态，禁止发送消息
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean flag = true;
		// While a request runs, the back press is consumed, so the first press cancels the request
		// and keeps the screen open; cancel(true) stops onPostExecute from running, so the flag
		// and the button are reset here instead.
		if(event.getAction()==KeyEvent.ACTION_DOWN&&KeyEvent.KEYCODE_BACK==keyCode&&onModing)
		{
			onModing = false;
			next.setClickable(true);
			if(modTask!=null)
			{
				modTask.cancel(true);
			}
			ProgressBarUtil.hideProgress(DriverModify.this);
		}else
		{
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
}
