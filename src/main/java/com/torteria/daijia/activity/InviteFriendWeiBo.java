/*
 * Shows an invitation text passed in the launching intent, and when the send button is tapped it
 * authorizes with Weibo through SsoHandler and posts that text as a status. Control runs from the
 * title-bar button to initWeibo, which starts authorization. The result reaches AuthDialogListener
 * either directly or through onActivityResult, which hands it to mSsoHandler.authorizeCallBack. On
 * a valid session the listener stores the token in the static accessToken field, saves it with
 * Keeper, and calls shareWeibo. shareWeibo posts content together with the LAT and LONG values
 * stored under USER_info.
 */
package com.torteria.daijia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.torteria.daijia.R;
import com.torteria.daijia.app.Keeper;
import com.umeng.analytics.MobclickAgent;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.net.RequestListener;
import com.weibo.sdk.android.sso.SsoHandler;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class InviteFriendWeiBo extends Activity {
	
	//sina
	public static final String TAG = "sinasdk";
	private Weibo mWeibo;
	private static final String CONSUMER_KEY = "YOUR_WEIBO_APP_KEY";//替换为开发者的appkey
	private static final String REDIRECT_URL = "http://www.sina.com";//替换为开发者的回调页
	/**
	 * Static, so the token from the latest successful authorization is shared by every instance of
	 * this activity and outlives it; shareWeibo reads it, so it must be assigned before that call.
	 */
	public static Oauth2AccessToken accessToken;
	/**
	 * Null until the send button is first tapped; onActivityResult checks for that before
	 * forwarding.
	 */
	SsoHandler mSsoHandler;

	private String content;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_weibo);
		initTitleBar();
		// The same string is both displayed here and posted later by shareWeibo; it is null when
		// the intent has no CONTENT_WEIBO extra.
		content = getIntent().getStringExtra("CONTENT_WEIBO");
		TextView text = (TextView) findViewById(R.id.invite_weibo_text);
		text.setText(content);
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

	private final void initTitleBar(){
		((TextView)findViewById(R.id.titlebar_text)).setText(R.string.weibo_invite);
		Button right = (Button)findViewById(R.id.titlebar_btn_r);
		right.setVisibility(View.VISIBLE);
		right.setText(R.string.send);
		right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				initWeibo();
			}
		});
		Button left = (Button)findViewById(R.id.titlebar_btn_l);
		left.setVisibility(View.VISIBLE);
		left.setText(R.string.back);
		left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private final void shareWeibo(){
		// Latitude and longitude are read from Keeper as strings under USER_info; MainActivity
		// removes these keys in onAPPDestroy, so they may be absent here.
		StatusesAPI api = new StatusesAPI(accessToken);
		api.update(content, Keeper.getString(getApplicationContext(), "LAT", "USER_info"), Keeper.getString(getApplicationContext(), "LONG", "USER_info"), new RequestListener(){

			@Override
			public void onComplete(String response) {
			}

			@Override
			public void onIOException(IOException e) {
			}

			@Override
			public void onError(WeiboException e) {
			}
			
		});
	}
	
	private final void initWeibo(){
		// Each tap builds a new Weibo instance and SsoHandler and replaces the previous handler,
		// so a late result is routed to the newest one.
		mWeibo = Weibo.getInstance(CONSUMER_KEY, REDIRECT_URL);
		mSsoHandler = new SsoHandler(InviteFriendWeiBo.this, mWeibo);
		mSsoHandler.authorize(new AuthDialogListener());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(mSsoHandler != null){
			// Required for SSO authorization: without this forwarding, AuthDialogListener would
			// never be called after the external app returns.
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
	
	
	
	/**
	 * 微博认证授权回调类。
	 * 1. SSO授权时，需要在onActivityResult中调用mSsoHandler.authorizeCallBack后，
	 *    该回调才会被执行。
	 * 2. 非SSO授权时，当授权结束后，该回调就会被执行。
	 * 当授权成功后，保存该access_token等信息，然后分享微博。
	 */
	private class AuthDialogListener implements WeiboAuthListener {
		
		@Override
		public void onComplete(Bundle values) {
			String token = values.getString("access_token");
			String  expires_in = values.getString("expires_in");
			accessToken = new Oauth2AccessToken(token, expires_in);
			// An expired or missing token is dropped with no toast, no save and no post.
			if (accessToken.isSessionValid()) {
		    	String date = 
		            new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(
		            new Date(accessToken.getExpiresTime()));
		    	Keeper.keepAccessToken(InviteFriendWeiBo.this, accessToken);
		    	shareWeibo();
			}
		}

		@Override
		public void onError(WeiboDialogError e) {
			Toast.makeText(getApplicationContext(),
			        "Auth error : " + e.getMessage(), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onCancel() {
			Toast.makeText(getApplicationContext(), "Auth cancel", 
			        Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(getApplicationContext(),
			        "Auth exception : " + e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	 
	}
	
}
