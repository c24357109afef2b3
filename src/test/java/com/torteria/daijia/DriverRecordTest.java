/*
 * Covers the driver's record, invite, profile-edit, more and announcement screens against the test
 * server. PullToRefreshListView reports its size as the data rows plus 2 for the header and footer
 * it adds, so the first data row sits at position 1. Blocks held on server's monitor check what a
 * screen does while its request is still pending, such as being left or receiving Back before the
 * reply.
 */
package com.torteria.daijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torteria.daijia.activity.About;
import com.torteria.daijia.activity.MainActivity;
import com.torteria.daijia.activity.driver.DriverAnnounce;
import com.torteria.daijia.activity.driver.DriverAnnounceContent;
import com.torteria.daijia.activity.driver.DriverInvite;
import com.torteria.daijia.activity.driver.DriverModify;
import com.torteria.daijia.activity.driver.DriverMore;
import com.torteria.daijia.activity.driver.DriverRecord;
import com.torteria.daijia.adapter.Announce;
import com.torteria.daijia.adapter.MsgListItem;
import com.torteria.daijia.app.Keeper;
import com.torteria.daijia.net.HttpProxy;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The service record, invites, and the driver's more page. */
public class DriverRecordTest extends AppTest {


	@Test
	public void recordShowsTheDriverAndPagesTheServices() {
		JSONObject reg = loginDriver("张三", "13912345678", "secret");
		String uuid = reg.optString("uuid"), wid = reg.optString("wid");
		// Sixteen finished orders make one full page of 15 and a second page of 1. The counts
		// below trace this: 15 + 2 rows at first, then 16 + 2 after a pull up.
		for (int i = 0; i < 16; i++) {
			HttpProxy.orderFin(uuid, wid, HttpProxy.order(uuid, wid, "13800138000").optInt("id"));
		}
		ActivityController<DriverRecord> controller = Robolectric.buildActivity(DriverRecord.class).setup();
		DriverRecord record = controller.get();
		assertEquals("张三", text(record, R.id.driver_record_name));
		// The match is exact, including the two spaces after the colon of the job-number label.
		assertEquals("工号:  " + wid, text(record, R.id.driver_record_wid));
		PullToRefreshListView list = (PullToRefreshListView) record.findViewById(R.id.driver_record_list);
		ListView rows = list.getRefreshableView();
		// The name and job number are there at once, but the service rows arrive later, so the
		// test waits for them.
		idleUntil(() -> rows.getAdapter().getCount() == 15 + 2);
		assertEquals("13800138000", ((MsgListItem) rows.getItemAtPosition(1)).phone);
		pull(list, true);
		idleUntil(() -> rows.getAdapter().getCount() == 16 + 2);
		// Back on the screen after the last page, that page is not fetched again.
		controller.pause().stop().start().resume();
		// idleTasks runs whatever the resume queued. The count staying at 16 + 2 shows that no
		// page was fetched again or added twice.
		idleTasks();
		assertEquals(16 + 2, rows.getAdapter().getCount());
		pull(list, false);
		// A pull down reloads from page 1, falls back to 15 rows, and leaves the list able to pull
		// both ways again.
		idleUntil(() -> rows.getAdapter().getCount() == 15 + 2);
		assertEquals(PullToRefreshBase.Mode.BOTH, list.getMode());

		// A new screen shows the kept first page, and a pull up adds page 2 to it.
		DriverRecord again = Robolectric.buildActivity(DriverRecord.class).setup().get();
		PullToRefreshListView againList = (PullToRefreshListView) again.findViewById(R.id.driver_record_list);
		// There is no wait here, because the kept first page is on screen right after setup.
		assertEquals(15 + 2, againList.getRefreshableView().getAdapter().getCount());
		pull(againList, true);
		idleTasks();
		// The pull up asks for page 2 rather than page 1, which is why exactly one row is added.
		assertEquals(16 + 2, againList.getRefreshableView().getAdapter().getCount());

		record.findViewById(R.id.titlebar_btn_r).performClick();
		assertEquals(DriverInvite.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void driverInviteUsesTheDriversTexts() {
		DriverInvite invite = Robolectric.buildActivity(DriverInvite.class).setup().get();
		// Both invite texts are loaded after setup into these fields, so the test waits on them by
		// reflection before clicking.
		idleUntil(() -> ReflectionHelpers.getField(invite, "contentMsg") != null
				&& ReflectionHelpers.getField(invite, "contentWeibo") != null);
		invite.findViewById(R.id.msg_invite).performClick();
		// Each button must carry exactly the server's article text for its key: the SMS text as
		// sms_body, the Weibo text as CONTENT_WEIBO.
		assertEquals(HttpProxy.getArticle("invimsgd").optString("content"), nextStarted().getStringExtra("sms_body"));
		invite.findViewById(R.id.weibo_invite).performClick();
		assertEquals(HttpProxy.getArticle("inviweid").optString("content"), nextStarted().getStringExtra("CONTENT_WEIBO"));
	}

	/**
	 * Fills in the phone and both password fields and presses save; name and year stay as the test
	 * set them.
	 */
	private static void modify(DriverModify modify, String phone, String oldPassword, String newPassword) {
		((EditText) modify.findViewById(R.id.driver_modify_phone_et)).setText(phone);
		((EditText) modify.findViewById(R.id.driver_modify_passwd_old_et)).setText(oldPassword);
		((EditText) modify.findViewById(R.id.driver_modify_passwd_new_et)).setText(newPassword);
		modify.findViewById(R.id.driver_modify_btn).performClick();
	}

	@Test
	public void modifyChecksThePasswordAndChangesTheDriversData() {
		loginDriver("张三", "13912345678", "secret");
		Keeper.putString(app, "DRIVERYEAR", "5", "driver_info");
		Keeper.putString(app, "DRIVERCITY", "上海", "driver_info");
		// A second driver already holds this number, which later triggers the taken-number
		// refusal.
		HttpProxy.driverReg("13700000000", "other", "李四", "北京", "3");
		DriverModify modify = Robolectric.buildActivity(DriverModify.class).setup().get();
		assertEquals("张三", ((EditText) modify.findViewById(R.id.driver_modify_name_et)).getText().toString());
		((EditText) modify.findViewById(R.id.driver_modify_name_et)).setText("张三丰");
		((EditText) modify.findViewById(R.id.driver_modify_year_et)).setText("8");

		// A wrong old password, and then a right one with an empty new password, are each refused
		// with their own toast. The toast is read without waiting, so both checks happen at once.
		modify(modify, "13912345678", "wrong", "newpass");
		assertEquals("密码输入有误！", ShadowToast.getTextOfLatestToast());
		modify(modify, "13912345678", "secret", "");
		assertEquals("密码不能为空！", ShadowToast.getTextOfLatestToast());
		// Both passwords empty means no password change, so the request goes out and the server
		// refuses the number held by the other driver.
		modify(modify, "13700000000", "", "");
		idleUntilToast("该手机号码已被使用，请重试！");

		modify(modify, "13911112222", "", "");
		idleUntilToast("更改成功！");
		// The server now accepts the new phone with the old password and returns the edited name
		// and year.
		JSONObject login = HttpProxy.driverLogin("13911112222", "secret");
		assertEquals("张三丰", login.optString("name"));
		assertEquals("8", login.optString("year"));
		assertEquals("8", Keeper.getString(app, "DRIVERYEAR", "driver_info"));
		// The city selector was left alone, so the stored city stays.
		assertEquals("上海", Keeper.getString(app, "DRIVERCITY", "driver_info"));

		// With the API on an unanswered port the save ends in the network-error toast. The test
		// server's address is restored before the next step.
		System.setProperty("daijia.api", "http://127.0.0.1:1/api.php");
		modify(modify, "13911112222", "", "");
		idleUntilToast("网络异常，请重试！");
		System.setProperty("daijia.api", server.apiUrl());

		// Clearing the toasts first means only a toast raised by the next save can satisfy the
		// wait.
		ShadowToast.reset();
		modify(modify, "13911112222", "secret", "newpass");
		idleUntilToast("更改成功！");
		// A password change is written to DRIVERPASSWD, and the server accepts the new password
		// with status 0.
		assertEquals("newpass", Keeper.getString(app, "DRIVERPASSWD", "driver_info"));
		assertEquals(0, HttpProxy.driverLogin("13911112222", "newpass").optInt("status"));
	}

	@Test
	public void driverMoreOpensRulesAboutVersionAndSwap() {
		ActivityController<DriverMore> controller = Robolectric.buildActivity(DriverMore.class).setup();
		DriverMore more = controller.get();
		View version = more.findViewById(R.id.dm_new_version);
		synchronized (server) {
			// A check cancelled by Back, or by leaving the screen, gives the version item back.
			version.performClick();
			// The click makes the version item unclickable while the check runs. Back, and
			// separately a pause-to-resume cycle, must each make it clickable again.
			assertFalse(version.isClickable());
			back(more);
			assertTrue(version.isClickable());
			version.performClick();
			controller.pause().stop().start().resume();
			assertTrue(version.isClickable());
		}
		int[] rows = {R.id.dm_serv_rule, R.id.dm_star_rule, R.id.dm_about_daijia};
		// The rows open About with ABOUT_WHICH 3, 2 and 1 in turn, which 3 - i gives for i = 0, 1,
		// 2.
		for (int i = 0; i < 3; i++) {
			more.findViewById(rows[i]).performClick();
			Intent about = nextStarted();
			assertEquals(About.class.getName(), about.getComponent().getClassName());
			assertEquals(3 - i, about.getIntExtra("ABOUT_WHICH", 0));
		}
		more.findViewById(R.id.dm_new_version).performClick();
		// This time the check runs through to its dialog, and confirming it starts a service that
		// carries the server's download address.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(HttpProxy.getVer().optString("addr"),
				shadowOf(app).getNextStartedService().getStringExtra("ADDR_VERSION"));
		more.findViewById(R.id.dm_swap).performClick();
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(more.isFinishing());
	}

	@Test
	public void announcementsListAndOpenTheirText() {
		ActivityController<DriverAnnounce> controller = Robolectric.buildActivity(DriverAnnounce.class);
		synchronized (server) {
			// Left and shown again before the first page arrives: that page is fetched once.
			controller.setup().pause().stop().start().resume();
		}
		DriverAnnounce announce = controller.get();
		PullToRefreshListView list = (PullToRefreshListView) announce.findViewById(R.id.driver_anno_list);
		ListView rows = list.getRefreshableView();
		// The expected size comes from asking the server for page 1 of 15 directly, so the test
		// does not depend on how many announcements the server holds.
		int total = HttpProxy.getAnno(1, 15).optJSONArray("artlist").length();
		idleTasks();
		// Exactly total + 2 rows shows the first page was added only once, even though the screen
		// resumed while that page was pending.
		assertEquals(total + 2, rows.getAdapter().getCount());
		synchronized (server) {
			// Back during a pull-down ends the pull.
			list.setRefreshing(false);
			pull(list, false);
			back(announce);
			assertFalse(list.isRefreshing());
		}
		Announce first = (Announce) rows.getItemAtPosition(1);
		shadowOf(rows).performItemClick(1);
		Intent open = nextStarted();
		// The tapped announcement's id reaches the content screen as ANNOUNCEID.
		assertEquals(first.id, open.getStringExtra("ANNOUNCEID"));

		DriverAnnounceContent content = Robolectric.buildActivity(DriverAnnounceContent.class, open).setup().get();
		// The title is on screen at once, while the body matches the server's text only after a
		// wait.
		assertEquals(first.title, text(content, R.id.dac_title));
		String body = HttpProxy.getArtContent(first.id).optString("content");
		idleUntil(() -> body.equals(text(content, R.id.dac_content)));
	}
}
