/*
 * Shows a coupon passed in the intent and fetches, in the background, the text on how to use it.
 * onCreate fills the id, amount and deadline from the Coupon under "COUPON_ITEM", then starts
 * GetDataTask. The task shows a progress bar, asks the server, and back on the main thread puts
 * the returned "content" into the usage view. The task holds the activity only weakly, and onStop
 * hides the progress and drops the activity's reference to the task.
 */
package com.torteria.daijia.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torteria.daijia.R;
import com.torteria.daijia.adapter.Coupon;
import com.torteria.daijia.anim.Activitys;
import com.torteria.daijia.net.HttpProxy;
import com.torteria.daijia.util.ProgressBarUtil;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * One coupon and the text on how to use it.
 */
public class CouponUse extends Activity {
	private GetDataTask task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupon_use);
		((TextView) findViewById(R.id.titlebar_text)).setText(R.string.coupons);
		Button left = (Button) findViewById(R.id.titlebar_btn_l);
		left.setVisibility(View.VISIBLE);
		left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activitys.animFinish(CouponUse.this);
			}
		});
		// The extra must be a Coupon; its string fields are shown as they are, e.g. amount "20"
		// reads 金额:20元.
		Coupon coupon = getIntent().getParcelableExtra("COUPON_ITEM");
		((TextView) findViewById(R.id.couponuse_id)).setText("编号:" + coupon.id);
		((TextView) findViewById(R.id.couponuse_amount)).setText("金额:" + coupon.amount + "元");
		((TextView) findViewById(R.id.couponuse_deadline)).setText("有效期至:" + coupon.deadline);
		task = new GetDataTask(this);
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
		// The task is not cancelled here; if it finishes later, onPostExecute still reaches the
		// activity through its weak reference unless it has been collected.
		task = null;
		ProgressBarUtil.hideProgress(this);
		super.onStop();
	}

	private static class GetDataTask extends AsyncTask<Void, Void, JSONObject> {
		private WeakReference<CouponUse> actRef;

		public GetDataTask(CouponUse act) {
			actRef = new WeakReference<CouponUse>(act);
		}

		@Override
		protected void onPreExecute() {
			ProgressBarUtil.showProgress(actRef.get());
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			return HttpProxy.useCoupon();
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			CouponUse act = actRef.get();
			if (act != null) {
				ProgressBarUtil.hideProgress(act);
				// On any other status, or with no response, the usage view keeps its layout text.
				if (result != null && result.optInt("status") == 0) {
					((TextView) act.findViewById(R.id.couponuse_use)).setText(result.optString("content"));
				}
				act.task = null;
			}
			super.onPostExecute(result);
		}
	}
}
