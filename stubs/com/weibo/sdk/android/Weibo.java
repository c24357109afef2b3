// Stand-in for the Weibo SDK's Weibo: the one instance holding the app key and redirect url.
package com.weibo.sdk.android;

public class Weibo {
	private static Weibo instance;
	private String appKey;
	private String redirectUrl;

	private Weibo() {
	}

	public static synchronized Weibo getInstance(String appKey, String redirectUrl) {
		if (instance == null) {
			instance = new Weibo();
		}
		instance.appKey = appKey;
		instance.redirectUrl = redirectUrl;
		return instance;
	}

	public String getAppKey() {
		return appKey;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}
}
