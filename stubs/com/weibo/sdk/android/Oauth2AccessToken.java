// Stand-in for the Weibo SDK's Oauth2AccessToken: a token and the time it expires.
package com.weibo.sdk.android;

public class Oauth2AccessToken {
	private final String token;
	private final long expiresTime;

	/** expiresIn is in seconds from now; an unparsable value gives expiry time 0. */
	public Oauth2AccessToken(String token, String expiresIn) {
		this.token = token;
		long time = 0;
		try {
			time = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
		} catch (NumberFormatException e) {
			time = 0;
		}
		this.expiresTime = time;
	}

	public String getToken() {
		return token;
	}

	public long getExpiresTime() {
		return expiresTime;
	}

	public boolean isSessionValid() {
		return token != null && token.length() > 0 && System.currentTimeMillis() < expiresTime;
	}
}
