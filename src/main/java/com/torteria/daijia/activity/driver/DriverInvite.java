/*
 * Offers a driver two ways to invite friends: an SMS composer or the InviteFriendWeiBo screen,
 * each prefilled with invitation text fetched from the server. initContent runs on every onStart
 * and launches one background task for each text that is still empty. Each task calls
 * HttpProxy.getArticle with its own key and writes the returned content into the activity's field
 * when status is 0. The click handlers read those fields when pressed and fall back to an empty
 * string if loading has not finished or has failed.
 */
package com.torteria.daijia.activity.driver;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torteria.daijia.R;
import com.torteria.daijia.activity.InviteFriendWeiBo;
import com.torteria.daijia.anim.Activitys;
import com.torteria.daijia.net.HttpProxy;
import com.torteria.daijia.util.InputUtil;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class DriverInvite extends Activity {

	private String contentMsg, contentWeibo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_friend);
		
		initLayout();
		initTitle();
		ImageView bg = (ImageView) findViewById(R.id.invite_bg);
		bg.setBackgroundResource(R.drawable.invite_bg_driver);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Fetching in onStart means a text that failed to load is requested again whenever the
		// screen becomes visible.
		initContent();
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
		super.onStop();
	}

	
	private final void initTitle() {
		TextView tv = (TextView) findViewById(R.id.titlebar_text);
		tv.setText(R.string.invite_friend);
		
		Button back = (Button) findViewById(R.id.titlebar_btn_l);
		back.setVisibility(View.VISIBLE);
		back.setText(R.string.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activitys.animFinish(DriverInvite.this);
			}
		});
	}

	private final void initContent() {
		// Only missing texts are fetched, so a text loaded earlier is not requested again.
		if (InputUtil.isEmpty(contentMsg)) {
			new GetMsgTask(this).execute();
		}
		if (InputUtil.isEmpty(contentWeibo)) {
			new GetWeiboTask(this).execute();
		}
	}
	
	private final void initLayout() {
		View msg = findViewById(R.id.msg_invite);
		msg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap before the text has loaded opens the composer with an empty body.
				if (InputUtil.isEmpty(contentMsg)) {
					contentMsg = "";
				}
				sendSMS(contentMsg);
			}
		});
		View weibo = findViewById(R.id.weibo_invite);
		weibo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (InputUtil.isEmpty(contentWeibo)) {
					contentWeibo = "";
				}
				Intent intent = new Intent(DriverInvite.this, InviteFriendWeiBo.class);
				intent.putExtra("CONTENT_WEIBO", contentWeibo);
				Activitys.animToActivity(DriverInvite.this, intent);
			}
		});
	}
	
	
	private final void sendSMS(String sms) {
		// An smsto: URI with no number opens the SMS composer with no recipient; the body is
		// passed in the sms_body extra.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("sms_body", sms);
		Activitys.animToActivity(DriverInvite.this, intent);
	}
	
	/**
	 * 获取短信内容
	 */
	private static class GetMsgTask extends AsyncTask<Void, Void, JSONObject> {
		/**
		 * Weak reference so a pending request does not keep a closed activity in memory.
		 */
		private WeakReference<DriverInvite> actRef;
		
		public GetMsgTask(DriverInvite act) {
			this.actRef = new WeakReference<DriverInvite>(act);
		}
		
		@Override
		protected JSONObject doInBackground(Void... params) {
			// Runs on a background thread; the article key selects the SMS invitation text.
			return HttpProxy.getArticle("invimsgd");
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			DriverInvite act = actRef.get();
			// Results are dropped when the activity is gone or the request returned null; status 0
			// marks success, and a missing content field yields an empty string.
			if (null != act && null != result) {
				
				int status = result.optInt("status");
				if (0 == status) {
					act.contentMsg = result.optString("content");
				}
			}
			
			super.onPostExecute(result);
		}
	}
	
	/**
	 * 获取微博内容
	 */
	private static class GetWeiboTask extends AsyncTask<Void, Void, JSONObject> {
		private WeakReference<DriverInvite> actRef;
		
		public GetWeiboTask(DriverInvite act) {
			this.actRef = new WeakReference<DriverInvite>(act);
		}
		
		@Override
		protected JSONObject doInBackground(Void... params) {
			// Same request pattern as GetMsgTask, with the key for the weibo invitation text.
			return HttpProxy.getArticle("inviweid");
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			DriverInvite act = actRef.get();
			if (null != act && null != result) {
				
				int status = result.optInt("status");
				if (0 == status) {
					act.contentWeibo = result.optString("content");
				}
			}
			
			super.onPostExecute(result);
		}
	}
}
