// Stand-in for the Weibo SDK's SsoHandler: sign-in by starting an activity for result; the
// result's extras (access_token, expires_in) go to the listener, a non-OK result cancels.
package com.weibo.sdk.android.sso;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;

public class SsoHandler {
	public static final String ACTION_AUTHORIZE = "com.weibo.sdk.android.sso.AUTHORIZE";
	public static final String EXTRA_APP_KEY = "app_key";
	public static final String EXTRA_REDIRECT_URL = "redirect_url";
	public static final int REQUEST_CODE = 32973;

	private final Activity activity;
	private final Weibo weibo;
	private WeiboAuthListener listener;

	public SsoHandler(Activity activity, Weibo weibo) {
		this.activity = activity;
		this.weibo = weibo;
	}

	public void authorize(WeiboAuthListener listener) {
		this.listener = listener;
		Intent intent = new Intent(ACTION_AUTHORIZE);
		intent.putExtra(EXTRA_APP_KEY, weibo.getAppKey());
		intent.putExtra(EXTRA_REDIRECT_URL, weibo.getRedirectUrl());
		try {
			activity.startActivityForResult(intent, REQUEST_CODE);
		} catch (ActivityNotFoundException e) {
			// This stub reports onError here, unlike the Weibo SDK, which falls back to its web
			// sign-in dialog when no client can sign in.
			listener.onError(new WeiboDialogError("no Weibo sign-in on this device"));
		}
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE) {
			return;
		}
		if (resultCode == Activity.RESULT_OK && data != null) {
			listener.onComplete(data.getExtras());
		} else {
			listener.onCancel();
		}
	}
}
