/*
 * Lets the user rate a service and send the rating with a comment. The spinner position sets eval
 * to 5, 3 or 1, and initData reads the phone number from Keeper and the driver and service ids
 * from the intent. The send button starts GetDataTask with copies of those values. The task
 * disables the send button and shows progress, calls HttpProxy.makingScore off the main thread,
 * then restores the button and either closes the screen on status 0 or shows a retry toast. It
 * reaches the activity only through a WeakReference, so its UI steps are skipped once the activity
 * is gone.
 */
package com.torteria.daijia.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.torteria.daijia.util.L;
import com.torteria.daijia.util.ProgressBarUtil;
import com.torteria.daijia.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class MakingScore extends Activity {

	/**
	 * Score sent to the server; initData sets it to 5 and the spinner listener changes it.
	 */
	private int eval;
	private String driverId;
	private String sevId;
	private String phone;
	private String content;
	private Spinner spinner;
	private EditText edit;
	private Button right;
	private boolean onScoring = false;
	/**
	 * Latest started task, cleared in onStop and after completion; clearing the field does not
	 * cancel the task.
	 */
	private GetDataTask task;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_eval);
		initTitleBar();
		initSpinnerData();
		initData();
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
		// Dropping the reference does not stop the request; onPostExecute still runs and updates
		// the activity through the weak reference if it is still alive.
		task = null;
		ProgressBarUtil.hideProgress(this);
		super.onStop();
	}

	private final void initData(){
		edit = (EditText) findViewById(R.id.eval_content);
		eval = 5;
		phone = Keeper.getString(this, "SIM_NUMBER", "PHONE_INFO");
		// A missing DRIVERID extra becomes the string "0" instead of null.
		driverId = "" + getIntent().getIntExtra("DRIVERID", 0);
		sevId = getIntent().getStringExtra("SEVID");
	}
	
	private final void initTitleBar(){
		((TextView)findViewById(R.id.titlebar_text)).setText(R.string.makingscore);
		right = (Button)findViewById(R.id.titlebar_btn_r);
		right.setVisibility(View.VISIBLE);
		right.setText(R.string.send);
		right.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				content = edit.getText().toString();
				if(content == null) content = "";
				// Current field values are copied into the task, so changing the spinner or text
				// afterwards does not alter a request in flight.
				task = new GetDataTask(MakingScore.this, eval, driverId, phone, content, sevId);
				task.execute();
			}
		});
		Button left = (Button)findViewById(R.id.titlebar_btn_l);
		left.setVisibility(View.VISIBLE);
		left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Activitys.animFinish(MakingScore.this);
			}
		});
	}
	
	private final void initSpinnerData(){
		spinner = (Spinner) findViewById(R.id.eval_spinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
		        this, R.array.eval, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				L.logi("spinner item", position);
				// Maps position to score: 0 gives 5, 1 gives 3, 2 gives 1, and any other position
				// also gives 5.
				switch (position) {
					case 1:
						eval = 3;break;
					case 2:
						eval = 1;break;
					default:
						eval = 5;break;
				}	
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	
	/**
	 * 上传服务评价
	 */
	private static class GetDataTask extends AsyncTask<Void, Void, JSONObject>{

		private WeakReference<MakingScore> actRef;
		private int eval;
		private String driverId;
		private String sevId;
		private String phone;
		private String content;
		
		public GetDataTask(MakingScore act, int eval, 
				String driverId, String phone, String content, String sevId) {
			actRef = new WeakReference<MakingScore>(act);
			this.eval = eval;
			this.driverId = driverId;
			this.phone = phone;
			this.content = content;
			this.sevId = sevId;
		}
		
		@Override
		protected void onPreExecute() {
			// If the activity has already been collected, the request still runs but no UI is
			// touched.
			MakingScore activity = actRef.get();
			if (activity != null) {
				activity.onScoring = true;
				activity.right.setClickable(false);
				ProgressBarUtil.showProgress(activity);
			}
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			// Runs on a background thread; its returned JSON object is handed to onPostExecute on
			// the main thread.
			return HttpProxy.makingScore(driverId, eval, phone, content, sevId);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			MakingScore activity = actRef.get();
			if (activity != null) {
				activity.onScoring = false;
				activity.right.setClickable(true);
				ProgressBarUtil.hideProgress(activity);
				// Status 0 counts as success and closes the screen with animation; any other
				// status keeps the screen open with the button re-enabled so the user can send
				// again.
				if(result.optInt("status") == 0){
					ToastUtil.showShortToast(activity, "评价成功");
					Activitys.animFinish(activity);
				}else{
					ToastUtil.showShortToast(activity, "网络异常，请重试！");
				}
				activity.task = null;
			}
			super.onPostExecute(result);
		}
		
	}
	
}
