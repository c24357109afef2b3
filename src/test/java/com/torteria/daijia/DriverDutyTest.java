/*
 * Drives a logged-in driver through three screens: DriverMain's tabs, logout and teardown,
 * DriverState's duty, car and order controls, and DriverSubmitOrder's finish and dismiss buttons.
 * Each effect is checked on the screen or in Keeper's driver_info store, and also on the server
 * through nearby(). nearby() reads the driver's state, car flag and served count as a passenger
 * would see them. In these tests state 2 goes with an idle driver, 1 with a driver serving an
 * order, and 0 with a driver the off-duty service has removed.
 */
package com.torteria.daijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.RadioButton;

import com.torteria.daijia.activity.FindDaiJia;
import com.torteria.daijia.activity.MainActivity;
import com.torteria.daijia.activity.driver.DriverAuth;
import com.torteria.daijia.activity.driver.DriverMain;
import com.torteria.daijia.activity.driver.DriverMore;
import com.torteria.daijia.activity.driver.DriverRecord;
import com.torteria.daijia.activity.driver.DriverState;
import com.torteria.daijia.activity.driver.DriverSubmitOrder;
import com.torteria.daijia.app.Keeper;
import com.torteria.daijia.net.HttpProxy;
import com.torteria.daijia.service.SOService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The driver's tabs, going on duty and serving an order. */
public class DriverDutyTest extends AppTest {
	/**
	 * The passenger phone used for every order; it differs from the driver's own number, which
	 * DriverState refuses.
	 */
	private static final String CUSTOMER = "13800138000";

	/** The driver as GetNearbyDrivers shows it to a passenger nearby, or null. */
	private static JSONObject nearby(String name) {
		// The query point sits next to where these tests place the driver. The scan returns the
		// first entry with that name, or null when the server lists no such driver, as before any
		// location report.
		JSONArray drivers = HttpProxy.getNearbyDrivers(39.9, 116.4).optJSONArray("driverlist");
		for (int i = 0; i < drivers.length(); i++) {
			if (name.equals(drivers.optJSONObject(i).optString("name"))) {
				return drivers.optJSONObject(i);
			}
		}
		return null;
	}


	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths
	public void driverMainSwitchesTabsLogsOutAndGoesOffDutyOnLeaving() {
		JSONObject reg = loginDriver("张三", "13912345678", "secret");
		HttpProxy.updateLocation(reg.optString("uuid"), "39.9", "116.4");
		Keeper.putInt(app, "DRIVERAUTHED", 1, "driver_info");
		// Without DRIVERAUTHED, DriverState opens an auth dialog, as the next test shows; setting
		// it keeps this test on the tabs.
		ActivityController<DriverMain> controller = Robolectric.buildActivity(DriverMain.class).setup();
		DriverMain main = controller.get();
		assertTrue(main.getCurrentActivity() instanceof DriverState);
		assertEquals(1, ((RadioButton) main.findViewById(R.id.tab3)).getLineCount());
		((RadioButton) main.findViewById(R.id.tab2)).performClick();
		assertTrue(main.getCurrentActivity() instanceof FindDaiJia);
		((RadioButton) main.findViewById(R.id.tab3)).performClick();
		assertTrue(main.getCurrentActivity() instanceof DriverRecord);
		((RadioButton) main.findViewById(R.id.tab4)).performClick();
		assertTrue(main.getCurrentActivity() instanceof DriverMore);
		// The read uses true as its default, so a false result shows the tabs really wrote
		// IS_USER.
		assertFalse(Keeper.getBoolean(app, "IS_USER", true, "USER_info"));

		MenuItem logout = new RoboMenuItem(0);
		main.onOptionsItemSelected(logout);
		assertFalse(Keeper.getBoolean(app, "IS_DRIVER_LOGINED", true, "driver_info"));
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

		// After the screen is destroyed, the uuid and name are gone and the off-duty service has
		// been started with SERVICE_KIND 101. The server still shows state 2 until that service
		// runs.
		controller.destroy();
		assertNull(Keeper.getString(app, "uuid", "driver_info"));
		assertNull(Keeper.getString(app, "DRIVERNAME", "driver_info"));
		Intent off = shadowOf(app).getNextStartedService();
		assertEquals(101, off.getIntExtra("SERVICE_KIND", 0));
		assertEquals(2, nearby("张三").optInt("state"));
		// Running the captured intent through a real SOService is what moves the driver to state 0
		// on the server.
		Robolectric.buildService(SOService.class, off).create().startCommand(0, 1);
		idleUntil(() -> nearby("张三").optInt("state") == 0);
	}

	@Test
	public void onDutyReportsCarAndPlaceAndTakesAnOrderForACustomer() {
		JSONObject reg = loginDriver("张三", "13912345678", "secret");
		Keeper.putInt(app, "driverHAVECAR", 1, "driver_info");
		DriverState state = Robolectric.buildActivity(DriverState.class).setup().get();
		// No DRIVERAUTHED is stored, so the auth dialog shows first, and its positive button leads
		// to DriverAuth.
		AlertDialog auth = ShadowAlertDialog.getLatestAlertDialog();
		press(auth, AlertDialog.BUTTON_POSITIVE);
		assertEquals(DriverAuth.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(reg.optString("wid"), text(state, R.id.dm_idcard));
		assertEquals("空闲", text(state, R.id.dm_state));
		assertEquals("有车", text(state, R.id.dm_car));

		// Place and car reach the server only after a fix, so the wait checks both the listing and
		// car flag 1.
		simulateFix(39.91, 116.40);
		idleUntil(() -> nearby("张三") != null && nearby("张三").optInt("car") == 1);
		assertEquals(2, nearby("张三").optInt("state"));
		state.findViewById(R.id.dm_btn_car).performClick();
		assertEquals("无车", text(state, R.id.dm_car));
		// The car toggle changes the label at once but the server only later, hence the wait.
		idleUntil(() -> nearby("张三").optInt("car") == 0);

		state.findViewById(R.id.dm_btn_state).performClick();
		AlertDialog order = ShadowAlertDialog.getLatestAlertDialog();
		EditText phone = (EditText) order.findViewById(R.id.dialog_edit);
		phone.setText("13912345678");
		// The driver's own number is refused with a toast, and the dialog stays open for a second
		// try.
		press(order, AlertDialog.BUTTON_POSITIVE);
		assertEquals("不能输入司机自己的手机号码！", ShadowToast.getTextOfLatestToast());
		assertTrue(order.isShowing());
		phone.setText(CUSTOMER);
		press(order, AlertDialog.BUTTON_POSITIVE);
		// A valid customer number opens DriverSubmitOrder, shows the driver serving both locally
		// and on the server (state 1), and stores the new order id under ID_ORDER.
		waitStarted(DriverSubmitOrder.class);
		assertEquals("服务中", text(state, R.id.dm_state));
		assertEquals(1, nearby("张三").optInt("state"));
		assertTrue(Keeper.getInt(app, "ID_ORDER", 0, "driver_info") > 0);
	}

	/** A driver on duty who took an order for the customer, stored as DriverState stores it. */
	private void takeOrder() {
		JSONObject reg = loginDriver("张三", "13912345678", "secret");
		HttpProxy.updateLocation(reg.optString("uuid"), "39.9", "116.4");
		int id = HttpProxy.order(reg.optString("uuid"), reg.optString("wid"), CUSTOMER).optInt("id");
		// The finish test reads this id back from the do_order field, tying the stored value to
		// what the serving screen shows.
		Keeper.putInt(app, "ID_ORDER", id, "driver_info");
	}

	@Test
	public void finishingAnOrderFreesTheDriverAndTheServiceShowsToThePassenger() {
		takeOrder();
		DriverSubmitOrder serve = Robolectric.buildActivity(DriverSubmitOrder.class).setup().get();
		assertEquals("" + Keeper.getInt(app, "ID_ORDER", 0, "driver_info"), text(serve, R.id.do_order));
		assertEquals("服务中", text(serve, R.id.do_state));
		// With no answer the order stays open.
		System.setProperty("daijia.api", "http://127.0.0.1:1/api.php");
		serve.findViewById(R.id.do_btn_over).performClick();
		idleUntilToast("网络异常，请重试！");
		assertFalse(serve.isFinishing());
		System.setProperty("daijia.api", server.apiUrl());
		serve.findViewById(R.id.do_btn_over).performClick();
		idleUntil(serve::isFinishing);
		assertEquals(2, nearby("张三").optInt("state"));
		// A finished order returns the driver to idle (2) and raises the served count to 1, and
		// the passenger's own driver list then holds this driver.
		assertEquals(1, nearby("张三").optInt("number"));
		JSONArray mine = HttpProxy.getMyDrivers(1, 15, CUSTOMER).optJSONArray("driverlist");
		assertEquals("张三", mine.optJSONObject(0).optString("name"));
	}

	@Test
	public void dismissingAnOrderAsksAReasonAndFreesTheDriver() {
		takeOrder();
		DriverSubmitOrder serve = Robolectric.buildActivity(DriverSubmitOrder.class).setup().get();
		serve.findViewById(R.id.do_btn_dis).performClick();
		AlertDialog reason = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) reason.findViewById(R.id.dialog_edit)).setText("客户取消");
		press(reason, AlertDialog.BUTTON_POSITIVE);
		idleUntil(serve::isFinishing);
		assertEquals(2, nearby("张三").optInt("state"));
		// Dismissing also frees the driver, but unlike finishing it leaves the served count at 0.
		assertEquals(0, nearby("张三").optInt("number"));
	}
}
