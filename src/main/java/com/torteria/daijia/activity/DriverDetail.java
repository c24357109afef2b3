/*
 * Shows one driver passed in the intent, a call button, and a list of evaluations loaded in the
 * background. onCreate reads the Driver first because initDriver and the task both use it, and it
 * binds the adapter to list before starting GetDataTask, which appends to that same list. The task
 * fetches the photo (authed drivers only) and the first page of evaluations off the main thread.
 * Back on the main thread it sets the photo, adds the rows and refreshes the adapter. It holds the
 * activity weakly; onStop hides the progress and drops the task.
 */
package com.torteria.daijia.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.torteria.daijia.R;
import com.torteria.daijia.adapter.Driver;
import com.torteria.daijia.adapter.MsgListAdapter;
import com.torteria.daijia.adapter.MsgListItem;
import com.torteria.daijia.anim.Activitys;
import com.torteria.daijia.net.HttpProxy;
import com.torteria.daijia.net.HttpUtils;
import com.torteria.daijia.util.ProgressBarUtil;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One driver's details, the evaluations of the driver's services and a call button.
 */
public class DriverDetail extends Activity {
	/**
	 * Evaluations asked for per page; only page 1 is ever requested here.
	 */
	private static final int PAGESIZE = 15;

	private Driver driver;
	private GetDataTask task;
	/**
	 * Backing list shared with the adapter: rows the task adds show after notifyDataSetChanged.
	 */
	private ArrayList<MsgListItem> list = new ArrayList<MsgListItem>();
	private MsgListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_driver_detail);
		driver = getIntent().getParcelableExtra("DRIVER_ITEM");
		initTitle();
		initDriver();
		adapter = new MsgListAdapter(this, list);
		((ListView) findViewById(R.id.dd_msg_list)).setAdapter(adapter);
		task = new GetDataTask(this, driver);
		task.execute();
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
		task = null;
		ProgressBarUtil.hideProgress(this);
		super.onStop();
	}

	private final void initTitle() {
		((TextView) findViewById(R.id.titlebar_text)).setText(R.string.driver_detail);
		Button left = (Button) findViewById(R.id.titlebar_btn_l);
		left.setVisibility(View.VISIBLE);
		left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activitys.animFinish(DriverDetail.this);
			}
		});
	}

	private final void initDriver() {
		((TextView) findViewById(R.id.dd_driver_name)).setText(driver.name);
		((TextView) findViewById(R.id.dd_driver_num)).setText("代驾:" + driver.count + "次");
		((TextView) findViewById(R.id.dd_driver_year)).setText("驾龄:" + driver.year + "年");
		((TextView) findViewById(R.id.dd_driver_hometown)).setText("籍贯:" + driver.town);
		((TextView) findViewById(R.id.dd_driver_lisence)).setText("驾驶证:" + driver.license);
		// As in the list rows, state 2 shows available and every other state busy.
		findViewById(R.id.dd_driver_state).setBackgroundResource(
				driver.state == 2 ? R.drawable.state_available : R.drawable.state_busy);
		RatingBar star = (RatingBar) findViewById(R.id.dd_driver_star);
		star.setRating(driver.star);
		// Only an authed driver shows the authed mark, the photo and the rating.
		boolean authed = driver.authed == 1;
		findViewById(R.id.dd_photo_authed).setVisibility(authed ? View.VISIBLE : View.GONE);
		star.setVisibility(authed ? View.VISIBLE : View.GONE);
		findViewById(R.id.dd_driver_authed_n).setVisibility(authed ? View.GONE : View.VISIBLE);
		// Places the call to the driver's phone directly with ACTION_CALL, e.g. phone 13800138000
		// becomes tel:13800138000.
		findViewById(R.id.dd_call_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + driver.phone));
				Activitys.animToActivity(DriverDetail.this, intent);
			}
		});
	}

	/**
	 * Loads the first page of the driver's evaluations, and the photo of an authed driver.
	 */
	private static class GetDataTask extends AsyncTask<Void, Void, JSONObject> {
		private WeakReference<DriverDetail> actRef;
		/**
		 * The task reads the driver from this field in the background instead of through the
		 * activity.
		 */
		private Driver driver;
		/**
		 * Written in doInBackground and read in onPostExecute; stays null for a driver that is not
		 * authed or when the download returns null.
		 */
		private Bitmap photo;

		public GetDataTask(DriverDetail act, Driver driver) {
			actRef = new WeakReference<DriverDetail>(act);
			this.driver = driver;
		}

		@Override
		protected void onPreExecute() {
			ProgressBarUtil.showProgress(actRef.get());
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			if (driver.authed == 1) {
				photo = HttpUtils.getHttpBitmap(driver.imageUrl);
			}
			// Asks for page 1 with PAGESIZE rows, i.e. up to 15 evaluations.
			return HttpProxy.getDriverMSG(driver.id, 1, PAGESIZE);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			DriverDetail act = actRef.get();
			// If the activity has been collected, the photo and the rows are dropped.
			if (act != null) {
				ProgressBarUtil.hideProgress(act);
				if (photo != null) {
					((ImageView) act.findViewById(R.id.dd_photo)).setImageBitmap(photo);
				}
				if (result != null && result.optInt("status") == 0) {
					// A missing or non-array msglist skips the loop but still refreshes the
					// adapter; absent fields in an entry become "" or 0.
					JSONArray array = result.optJSONArray("msglist");
					for (int i = 0; array != null && i < array.length(); i++) {
						JSONObject json = array.optJSONObject(i);
						// Rows are appended after any already in the list, not put in place of
						// them.
						act.list.add(new MsgListItem(json.optString("phone"),
								json.optInt("eval"), json.optString("date"),
								json.optString("time"), json.optString("content")));
					}
					act.adapter.notifyDataSetChanged();
				}
				act.task = null;
			}
			super.onPostExecute(result);
		}
	}
}
