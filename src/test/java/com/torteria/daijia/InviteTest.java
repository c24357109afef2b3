/*
 * Checks the two invite paths of InviteFriend, whose texts are fetched from the server first. The
 * SMS button hands its text to an SMS app. The Weibo button opens InviteFriendWeiBo, which
 * authorizes through SsoHandler and then posts the text with the stored position, recorded in
 * StatusesAPI.POSTED.
 */
package com.torteria.daijia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.torteria.daijia.activity.InviteFriend;
import com.torteria.daijia.activity.InviteFriendWeiBo;
import com.torteria.daijia.app.Keeper;
import com.torteria.daijia.net.HttpProxy;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.sso.SsoHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** Inviting friends by SMS and by Weibo. */
public class InviteTest extends AppTest {

	@Test
	public void smsInviteCarriesTheServersText() {
		InviteFriend invite = Robolectric.buildActivity(InviteFriend.class).setup().get();
		// The click uses contentMsg, so the text must be loaded before the button is pressed.
		idleUntil(() -> ReflectionHelpers.getField(invite, "contentMsg") != null);
		invite.findViewById(R.id.msg_invite).performClick();
		Intent sms = nextStarted();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The SMS intent has no recipient: its data is smsto: with nothing after it.
		assertEquals("smsto:", sms.getDataString());
		assertEquals(HttpProxy.getArticle("invimsg").optString("content"), sms.getStringExtra("sms_body"));
	}

	@Test
	public void weiboInviteAuthorizesThenPostsTheTextWithThePosition() {
		String text = HttpProxy.getArticle("inviwei").optString("content");
		Keeper.putString(app, "LAT", "39.9", "USER_info");
		Keeper.putString(app, "LONG", "116.4", "USER_info");
		// POSTED is static and outlives a single test, so it is emptied to make index 0 this
		// test's post.
		StatusesAPI.POSTED.clear();
		InviteFriend invite = Robolectric.buildActivity(InviteFriend.class).setup().get();
		idleUntil(() -> ReflectionHelpers.getField(invite, "contentWeibo") != null);
		invite.findViewById(R.id.weibo_invite).performClick();
		Intent open = nextStarted();
		assertEquals(text, open.getStringExtra("CONTENT_WEIBO"));

		InviteFriendWeiBo weibo = Robolectric.buildActivity(InviteFriendWeiBo.class, open).setup().get();
		assertEquals(text, ((TextView) weibo.findViewById(R.id.invite_weibo_text)).getText().toString());
		weibo.findViewById(R.id.titlebar_btn_r).performClick();
		Intent authorize = shadowOf(weibo).getNextStartedActivityForResult().intent;
		assertEquals(SsoHandler.ACTION_AUTHORIZE, authorize.getAction());
		// The post happens only after this result returns a token, which is why POSTED is read
		// only after it.
		shadowOf(weibo).receiveResult(authorize, Activity.RESULT_OK,
				new Intent().putExtra("access_token", "token-1").putExtra("expires_in", "3600"));

		// The post carries the text, then the latitude and longitude stored in USER_info.
		assertArrayEquals(new String[] {text, "39.9", "116.4"}, StatusesAPI.POSTED.get(0));
		assertEquals("token-1", app.getSharedPreferences("weibo_info", 0).getString("token", null));
	}
}
