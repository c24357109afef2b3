/*
 * Offers two ways to invite friends, an SMS and a Weibo post, each pre-filled with a text loaded
 * from the server. Each time the screen starts, initContent starts a background request for each
 * text that is still empty. A successful reply stores the text in its field, and the click
 * handlers read that field. If a text has not arrived when its button is tapped, an empty string
 * is sent in its place.
 */
package com.torteria.daijia.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torteria.daijia.R;
import com.torteria.daijia.anim.Activitys;
import com.torteria.daijia.net.HttpProxy;
import com.torteria.daijia.util.InputUtil;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class InviteFriend extends Activity {
	private String contentMsg, contentWeibo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_friend); 
		initLayout();
		initTitle();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start rather than once in onCreate, so a text whose earlier request failed
		// is requested again.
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
	private final void initTitle(){
		TextView titleName = (TextView) findViewById(R.id.titlebar_text);
		titleName.setText(R.string.invite_friend);
		Button back = (Button) findViewById(R.id.titlebar_btn_l);
		back.setVisibility(View.VISIBLE);
		back.setText(R.string.back);

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activitys.animFinish(InviteFriend.this);
			}
		});
	}
	private final void initContent(){
		if (InputUtil.isEmpty(contentMsg)){
			new GetMsgTask(this).execute();
		}
		if (InputUtil.isEmpty(contentWeibo)){
			new GetWeiboTask(this).execute();
		}
	}
	/**
	 * Holds the activity weakly. If the activity is gone, or the reply is null or has a non-zero
	 * status, contentMsg stays empty and the next start tries again.
	 */
	private static class GetMsgTask extends AsyncTask<Void, Void, JSONObject>{
		private WeakReference<InviteFriend> actRef;
		public GetMsgTask(InviteFriend act){
			actRef = new WeakReference<InviteFriend>(act);
		}
		
		@Override
		protected JSONObject doInBackground(Void... params) {
			return HttpProxy.getArticle("invimsg");
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			InviteFriend activity = actRef.get();
			if (null != activity && result != null && result.optInt("status") == 0) {
				activity.contentMsg = result.optString("content");
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Same as GetMsgTask, but for the Weibo text, which it stores in contentWeibo.
	 */
	private static class GetWeiboTask extends AsyncTask<Void, Void, JSONObject> {
		private WeakReference<InviteFriend> actRef;
		public GetWeiboTask(InviteFriend act){
			actRef = new WeakReference<InviteFriend>(act);
		}
		
		@Override
		protected JSONObject doInBackground(Void... params) {
			return HttpProxy.getArticle("inviwei");
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			InviteFriend activity = actRef.get();
			if (null != activity && result != null && result.optInt("status") == 0) {
				activity.contentWeibo = result.optString("content");
			}
			super.onPostExecute(result);
		}
	}
	
	private final void initLayout(){
		View msg = findViewById(R.id.msg_invite);
		msg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (InputUtil.isEmpty(contentMsg)){
					// Replaces a null text with an empty one before it goes into the SMS.
					contentMsg = "";
				}
				sendSMS(contentMsg);
			}
		});
		
		View weibo = findViewById(R.id.weibo_invite);
		weibo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (InputUtil.isEmpty(contentWeibo)){
					contentWeibo = "";
				}
				Intent intent = new Intent(InviteFriend.this, InviteFriendWeiBo.class);
				// The Weibo screen receives the text as an extra. It is empty if the request has
				// not succeeded yet.
				intent.putExtra("CONTENT_WEIBO", contentWeibo);
				Activitys.animToActivity(InviteFriend.this, intent);
			}
		});
	}
	private final void sendSMS(String msg){
		// The smsto: URI with no number opens an SMS composer with no recipient. The sms_body
		// extra fills in the message.
		Intent sentIntent = new Intent(Intent.ACTION_SENDTO,Uri.parse("smsto:"));
        sentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sentIntent.putExtra("sms_body", msg);
        Activitys.animToActivity(this, sentIntent);
	}
}
