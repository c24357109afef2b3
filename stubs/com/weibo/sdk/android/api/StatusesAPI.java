// Stand-in for the Weibo SDK's StatusesAPI: update() posts nothing to a network; it keeps each
// status in POSTED ({content, lat, long}) and answers with it as JSON.
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StatusesAPI {
	public static final List<String[]> POSTED = Collections.synchronizedList(new ArrayList<String[]>());

	private final Oauth2AccessToken accessToken;

	public StatusesAPI(Oauth2AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	/**
	 * In this stub the status is only kept in POSTED and onComplete is called at once on the
	 * caller's thread, unlike the Weibo SDK, which sends it to the service in the background.
	 */
	public void update(String content, String lat, String lon, RequestListener listener) {
		if (accessToken == null || !accessToken.isSessionValid()) {
			listener.onError(new WeiboException("invalid access token"));
			return;
		}
		POSTED.add(new String[] { content, lat, lon });
		listener.onComplete("{\"text\":" + JSONObject.quote(content) + ",\"lat\":"
				+ JSONObject.quote(lat) + ",\"long\":" + JSONObject.quote(lon) + "}");
	}
}
