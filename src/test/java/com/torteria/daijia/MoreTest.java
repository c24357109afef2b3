/*
 * Drives the More screen and the Feedback and About screens it opens, checking the intents they
 * start, the dialogs and toasts they show, and what reaches the test server. Several tests click
 * and press Back while holding the server's monitor, so a request is still pending when Back
 * cancels it, and the clicked view must be clickable again afterwards. The tests switch the
 * daijia.api system property to a port with nothing listening to force a network failure, and set
 * it back to server.apiUrl to restore the working server.
 */
package com.torteria.daijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torteria.daijia.activity.About;
import com.torteria.daijia.activity.Feedback;
import com.torteria.daijia.activity.More;
import com.torteria.daijia.activity.driver.DriverMain;
import com.torteria.daijia.activity.driver.DriverRegister;
import com.torteria.daijia.net.HttpProxy;
import com.torteria.daijia.service.SOService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The More page, feedback and about. */
public class MoreTest extends AppTest {

	@Test
	public void rowsCallTheHotlineAndOpenFeedbackAndAbout() {
		// The hotline row starts a direct call to the fixed hotline number rather than a dialer;
		// the feedback row opens Feedback, and the about row opens About with ABOUT_WHICH 0.
		More more = Robolectric.buildActivity(More.class).setup().get();
		more.findViewById(R.id.hotline).performClick();
		Intent call = nextStarted();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4000000000", call.getDataString());
		more.findViewById(R.id.feedback).performClick();
		assertEquals(Feedback.class.getName(), nextStarted().getComponent().getClassName());
		more.findViewById(R.id.about_daijia).performClick();
		assertEquals(0, nextStarted().getIntExtra("ABOUT_WHICH", -1));
	}

	@Test
	public void versionCheckOffersTheServersNewerVersionForDownload() {
		More more = Robolectric.buildActivity(More.class).setup().get();
		// The version row shows the installed version name before any check.
		assertEquals("1.0", ((TextView) more.findViewById(R.id.new_version_text)).getText().toString());
		View version = more.findViewById(R.id.new_version);
		synchronized (server) {
			// Back cancels the check and gives the item back.
			version.performClick();
			back(more);
			assertTrue(version.isClickable());
		}
		version.performClick();
		// The check answers off the main thread, so the test idles until the update dialog
		// appears.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("版本升级", shadowOf(update).getTitle().toString());
		// Accepting starts SOService with SERVICE_KIND 102 and the download address exactly as the
		// server's version answer gives it; PapersTest covers what that kind then does.
		press(update, AlertDialog.BUTTON_POSITIVE);

		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(SOService.class.getName(), service.getComponent().getClassName());
		assertEquals(102, service.getIntExtra("SERVICE_KIND", 0));
		assertEquals(HttpProxy.getVer().optString("addr"), service.getStringExtra("ADDR_VERSION"));
		assertTrue(service.getStringExtra("ADDR_VERSION").startsWith(server.baseUrl()));
	}

	@Test
	public void versionCheckSaysLatestWhenTheServerIsNotNewer() {
		// Raising the installed version name to 3.0 makes the server's version not newer, so the
		// check ends in a toast and never builds an update dialog.
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		info.versionName = "3.0";
		More more = Robolectric.buildActivity(More.class).setup().get();
		more.findViewById(R.id.new_version).performClick();
		idleUntilToast("您的应用已经是最新版");
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void swapShowsTheFirstTimeDialogOnceThenLogsARememberedDriverIn() {
		More more = Robolectric.buildActivity(More.class).setup().get();
		// With no driver remembered, swap shows the first-time prompt, and accepting it opens
		// driver registration.
		more.findViewById(R.id.swap_id).performClick();
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("提示", shadowOf(first).getTitle().toString());
		press(first, AlertDialog.BUTTON_POSITIVE);
		assertEquals(DriverRegister.class.getName(), nextStarted().getComponent().getClassName());

		// After a driver logs in, ShadowAlertDialog is reset so that a null latest dialog later
		// means swap opened none.
		loginDriver("张三", "13912345678", "secret");
		ShadowAlertDialog.reset();
		View swap = more.findViewById(R.id.swap_id);
		synchronized (server) {
			// Back cancels the log in and gives the swap item back.
			swap.performClick();
			back(more);
			assertTrue(swap.isClickable());
		}
		// idleTasks runs whatever the cancelled log in left queued, so it cannot affect the next
		// click, which opens DriverMain without any dialog.
		idleTasks();
		swap.performClick();
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		waitStarted(DriverMain.class);
	}

	@Test
	public void feedbackChecksEmailAndContentThenSends() {
		Feedback feedback = Robolectric.buildActivity(Feedback.class).setup().get();
		EditText email = (EditText) feedback.findViewById(R.id.feedback_email);
		EditText content = (EditText) feedback.findViewById(R.id.feedback_content);
		// The email is checked first and the content second; neither refusal sends anything, as
		// the server's empty feedback list shows.
		email.setText("not-an-email");
		content.setText("很好用");
		feedback.findViewById(R.id.titlebar_btn_r).performClick();
		assertEquals("邮箱输入格式不正确", ShadowToast.getTextOfLatestToast());
		email.setText("rider@example.com");
		content.setText("");
		feedback.findViewById(R.id.titlebar_btn_r).performClick();
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		assertTrue(server.feedback().isEmpty());

		content.setText("希望增加夜间优惠");
		View send = feedback.findViewById(R.id.titlebar_btn_r);
		synchronized (server) {
			// Back cancels the send and gives the button back.
			send.performClick();
			back(feedback);
			assertTrue(send.isClickable());
		}
		idleTasks();
		// Port 1 has nothing listening, so the send fails: the error toast shows and the screen
		// stays open for a retry.
		System.setProperty("daijia.api", "http://127.0.0.1:1/api.php");
		send.performClick();
		idleUntilToast("网络异常，请重试！");
		assertFalse(feedback.isFinishing());
		// With the working address restored the same button sends; the thank-you toast shows, the
		// screen finishes, and the server stores email and content as typed.
		System.setProperty("daijia.api", server.apiUrl());
		send.performClick();
		idleUntilToast("SO代驾感谢您的帮助");
		assertTrue(feedback.isFinishing());
		assertEquals("rider@example.com", server.feedback().get(0).get("email"));
		assertEquals("希望增加夜间优惠", server.feedback().get(0).get("content"));
	}

	@Test
	public void aboutFetchesTheArticleOfEachKind() {
		// ABOUT_WHICH 0 to 3 selects by index both the article id sent to the server and the title
		// string, so the two arrays must stay in the same order.
		String[] cusids = {"about", "aboutd", "rulestar", "rulesev"};
		int[] titles = {R.string.about_daijia, R.string.about_serv_daijia, R.string.about_star, R.string.about_serv_rule};
		for (int which = 0; which < 4; which++) {
			String article = HttpProxy.getArticle(cusids[which]).optString("content");
			About about = Robolectric.buildActivity(About.class,
					new Intent(app, About.class).putExtra("ABOUT_WHICH", which)).setup().get();
			TextView text = (TextView) about.findViewById(R.id.about_text);
			// The screen's text must equal the content the server returns for that id, fetched
			// here directly for comparison.
			idleUntil(() -> article.equals(text.getText().toString()));
			assertEquals(app.getString(titles[which]),
					((TextView) about.findViewById(R.id.titlebar_text)).getText().toString());
		}
	}

	@Test
	public void aboutShowsItsOwnTextWhenTheFetchFails() {
		// With the server unreachable and no ABOUT_WHICH extra, About falls back to its own text
		// about the app instead of staying empty.
		System.setProperty("daijia.api", "http://127.0.0.1:1/api.php");
		About about = Robolectric.buildActivity(About.class).setup().get();
		TextView text = (TextView) about.findViewById(R.id.about_text);
		idleUntil(() -> text.getText().toString().startsWith("关于SO代驾"));
		assertFalse(text.getText().toString().isEmpty());
	}
}
