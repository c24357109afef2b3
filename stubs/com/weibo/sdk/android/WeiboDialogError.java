// Stand-in for the Weibo SDK's WeiboDialogError: a sign-in that could not be shown or finished.
package com.weibo.sdk.android;

public class WeiboDialogError extends Exception {
	public WeiboDialogError(String message) {
		super(message);
	}
}
