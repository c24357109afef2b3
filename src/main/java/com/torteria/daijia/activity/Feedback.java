/*
 * Sends user feedback to the server from a form of an email field and a content field, using the
 * title bar's right button to send and the left one to leave. A click validates both fields,
 * disables the send button and starts a background task that holds the activity only weakly. The
 * task and the Back key share the onFeeding flag and the task field, so Back during a send cancels
 * it instead of closing the screen. The send button is made clickable again only by the task's
 * result or by that cancel.
 */
package com.torteria.daijia.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torteria.daijia.R;
import com.torteria.daijia.anim.Activitys;
import com.torteria.daijia.net.HttpProxy;
import com.torteria.daijia.util.InputUtil;
import com.torteria.daijia.util.L;
import com.torteria.daijia.util.ProgressBarUtil;
import com.torteria.daijia.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class Feedback extends Activity {
	/**
	 * The running send, or null. onStop, onPostExecute and onKeyDown reset it.
	 */
	private GetDataTask task;
	/**
	 * True from onPreExecute until the result arrives or Back cancels the send. onKeyDown reads
	 * it.
	 */
	private boolean onFeeding = false;
	
	private EditText emailET,contentET;
	private String email, content;
	private Button right;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		initTitle();
		
		emailET = (EditText)findViewById(R.id.feedback_email);
		contentET = (EditText)findViewById(R.id.feedback_content);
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
		// Dropping the reference does not stop the task. If the activity still exists,
		// onPostExecute still updates it.
		task = null;
		ProgressBarUtil.hideProgress(this);
		super.onStop();
	}
	
	private final void initTitle(){
		TextView titleName = (TextView) findViewById(R.id.titlebar_text);
		titleName.setText(R.string.feedback);
		right = (Button) findViewById(R.id.titlebar_btn_r);
		right.setVisibility(View.VISIBLE);
		right.setText(R.string.send);
		right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				L.logi("onclick");
				email = emailET.getText().toString();
				content = contentET.getText().toString();
				// The email is checked first, so with both fields wrong only the email message
				// shows and the email field gets focus.
				if (!InputUtil.isEmail(email)){
					ToastUtil.showShortToast(getApplicationContext(), "邮箱输入格式不正确");
					emailET.requestFocus();
				} else if (InputUtil.isEmpty(content)){
					ToastUtil.showShortToast(getApplicationContext(), "内容不能为空");
					contentET.requestFocus();
				} else {
					// Blocks a second submit while one is in flight. onPostExecute, or Back that
					// cancels it, makes the button clickable again.
					right.setClickable(false);
					task = new GetDataTask(Feedback.this, email, content);
					task.execute();
				}
			}
		});
		Button back = (Button) findViewById(R.id.titlebar_btn_l);
		back.setVisibility(View.VISIBLE);
		back.setText(R.string.back);
		
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activitys.animFinish(Feedback.this);
			}
		});
	}
	
	/**
	 * Static with a WeakReference so a slow request does not keep a closed activity alive. If the
	 * activity is gone, the UI steps are skipped.
	 */
	private static class GetDataTask extends AsyncTask<Void, Void, JSONObject> {
		private WeakReference<Feedback> actRef;
		private String email, content;
		public GetDataTask(Feedback act, String email, String content){
			actRef = new WeakReference<Feedback>(act);
			this.email = email;
			this.content = content;
		}
		
		@Override
		protected void onPreExecute() {
			Feedback activity = actRef.get();
			if (null != activity){
				activity.onFeeding = true;
				ProgressBarUtil.showProgress(activity);
			}
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			// Runs off the main thread. A null result is treated as a network failure in
			// onPostExecute.
			return HttpProxy.feedBack(email, content);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			Feedback activity = actRef.get();
			if (null != activity){
				activity.onFeeding = false;
				ProgressBarUtil.hideProgress(activity);
				// Only status 0 thanks and closes; a failure keeps the text for another try.
				if (result != null && result.optInt("status") == 0) {
					ToastUtil.showShortToast(activity, "SO代驾感谢您的帮助");
					Activitys.animFinish(activity);
				} else {
					ToastUtil.showShortToast(activity, "网络异常，请重试！");
				}
				activity.right.setClickable(true);
				activity.task = null;
			}
			super.onPostExecute(result);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean val = true;
		// Back is taken over only while a send is in flight. In every other case, Back and other
		// keys go to the default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_BACK == keyCode &&  onFeeding){
			onFeeding = false;
			right.setClickable(true);
			// After cancel, onPostExecute does not run, so this handler must restore the button
			// and hide the progress itself.
			if (task != null){
				task.cancel(true);
			}
			ProgressBarUtil.hideProgress(this);
		} else {
			val = super.onKeyDown(keyCode, event);
		}
		
		return val;
	}
}
