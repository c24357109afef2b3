/*
 * Covers the app's start. WelcomeActivity stores device facts in PHONE_INFO, waits, then either
 * logs a remembered driver in or opens MainActivity. MainActivity hosts the passenger tabs, a
 * no-network prompt and the double-Back exit. The welcome tests advance simulated time with the
 * main looper's idleFor. One test swaps the API for a local server that answers every request with
 * status -2.
 */
package com.torteria.daijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.RadioButton;

import com.sun.net.httpserver.HttpServer;
import com.torteria.daijia.activity.FindDaiJia;
import com.torteria.daijia.activity.MainActivity;
import com.torteria.daijia.activity.More;
import com.torteria.daijia.activity.MyDaiJia;
import com.torteria.daijia.activity.Price;
import com.torteria.daijia.activity.WelcomeActivity;
import com.torteria.daijia.activity.driver.DriverMain;
import com.torteria.daijia.app.Keeper;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The launch and the passenger's tabs. */
public class LaunchTest extends AppTest {

	@Test
	public void welcomeRecordsPhoneInfoAndOpensMainAfterItsDelay() {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimSerialNumber("89860012345");
		shadowOf(tm).setLine1Number("13800138000");
		Robolectric.buildActivity(WelcomeActivity.class).setup();

		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// Counts the entries cpu0 to cpu9 in the host's CPU directory; the stored core count must
		// equal this.
		int cores = new File("/sys/devices/system/cpu/").listFiles((dir, name) -> name.matches("cpu[0-9]")).length;
		assertEquals(am.getMemoryClass(), Keeper.getInt(app, "MEMORY_APP", -1, "PHONE_INFO"));
		assertEquals(cores, Keeper.getInt(app, "CPU_CORE_NUM", -1, "PHONE_INFO"));
		// A delta of 0 requires the exact display density.
		assertEquals(app.getResources().getDisplayMetrics().density, Keeper.getFloat(app, "DENSITY", -1, "PHONE_INFO"), 0);
		assertEquals("89860012345", Keeper.getString(app, "SIM_ID", "PHONE_INFO"));
		assertEquals("13800138000", Keeper.getString(app, "SIM_NUMBER", "PHONE_INFO"));

		// Nothing has started at 2400 ms and MainActivity has started by 2500 ms, so the welcome
		// delay falls between the two.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
		assertNull(nextStarted());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void welcomeLogsARememberedDriverIn() {
		loginDriver("张三", "13912345678", "secret");
		Keeper.putBoolean(app, "IS_USER", false, "USER_info");
		// Only the phone and password remain remembered; with the uuid removed, the non-empty uuid
		// later proves Welcome logged in again.
		Keeper.remove(app, "uuid", "driver_info");
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));

		// The delay has already passed, but the login reply still comes from the server, hence
		// waitStarted.
		waitStarted(DriverMain.class);
		assertEquals("张三", Keeper.getString(app, "DRIVERNAME", "driver_info"));
		assertFalse(Keeper.getString(app, "uuid", "driver_info").isEmpty());
	}

	@Test
	public void welcomeTellsAnUnapprovedDriverAndOpensMain() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build the API
		// address.
		HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		refusing.createContext("/", exchange -> {
			byte[] body = "{\"status\":-2}".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		refusing.start();
		System.setProperty("daijia.api", "http://127.0.0.1:" + refusing.getAddress().getPort() + "/api.php");
		try {
			Keeper.putBoolean(app, "IS_USER", false, "USER_info");
			Keeper.putBoolean(app, "IS_DRIVER_LOGINED", true, "driver_info");
			Keeper.putString(app, "DRIVERPHONE", "13912345678", "driver_info");
			Keeper.putString(app, "DRIVERPASSWD", "secret", "driver_info");
			// The stored flags make Welcome attempt a driver login with the saved phone and
			// password.
			Robolectric.buildActivity(WelcomeActivity.class).setup();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));

			waitStarted(MainActivity.class);
			// The -2 reply is shown as the unapproved toast, and MainActivity opens instead of
			// DriverMain.
			assertEquals("当前帐号未通过审核", ShadowToast.getTextOfLatestToast());
		} finally {
			// A delay of 0 stops the server at once, and the finally block does so even when an
			// assertion fails.
			refusing.stop(0);
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths
	public void mainSwitchesItsFourTabs() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(main.getCurrentActivity() instanceof FindDaiJia);
		// With real text widths the second tab's label must fit on one line.
		assertEquals(1, ((RadioButton) main.findViewById(R.id.tab2)).getLineCount());
		((RadioButton) main.findViewById(R.id.tab2)).performClick();
		assertTrue(main.getCurrentActivity() instanceof MyDaiJia);
		((RadioButton) main.findViewById(R.id.tab3)).performClick();
		assertTrue(main.getCurrentActivity() instanceof Price);
		((RadioButton) main.findViewById(R.id.tab4)).performClick();
		assertTrue(main.getCurrentActivity() instanceof More);
		// The read uses false as its default, so the true result shows the passenger tabs wrote
		// IS_USER.
		assertTrue(Keeper.getBoolean(app, "IS_USER", false, "USER_info"));
	}

	@Test
	public void mainAsksToOpenTheNetworkWhenThereIsNone() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the shadow reports no connection, which must raise the
		// dialog with this title.
		shadowOf(cm).setActiveNetworkInfo(null);
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals("网络未连接", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void mainExitsOnASecondBackWithinTwoSeconds() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first Back only shows a toast and keeps the screen. The second, sent at once, falls
		// inside the two-second window and finishes it.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(main.isFinishing());
	}
}
