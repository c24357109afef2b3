/*
 * Covers the passenger's list of past drivers in MyDaiJia, reached from the second tab of
 * MainActivity, and rating a service in MakingScore. Services are set up directly through
 * HttpProxy: one registered driver takes and finishes orders for one customer number, and the list
 * is looked up by that number once it is stored in Keeper. The list shows 15 services a page, and
 * in every case here its adapter counts two more entries than the services shown. A pull either
 * adds the next page or reloads the first, and the list's mode shows whether a further page
 * exists.
 */
package com.torteria.daijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.RadioButton;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torteria.daijia.activity.InviteFriend;
import com.torteria.daijia.activity.MainActivity;
import com.torteria.daijia.activity.MakingScore;
import com.torteria.daijia.activity.MyDaiJia;
import com.torteria.daijia.adapter.Driver;
import com.torteria.daijia.adapter.DriverSev;
import com.torteria.daijia.app.Keeper;
import com.torteria.daijia.net.HttpProxy;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The passenger's drivers and rating a service. */
public class MyDriversTest extends AppTest {
	/**
	 * The passenger number used for every order and every list lookup in these tests.
	 */
	private static final String CUSTOMER = "13800138000";

	/** A driver who served the customer the given number of times; returns the last order id. */
	private int served(int times) {
		// Each loop pass creates one order for the customer and finishes it; order keeps the last
		// id, or 0 when times is 0.
		JSONObject reg = driverAt("李四", "13900000001", 39.91, 116.40);
		String uuid = reg.optString("uuid"), wid = reg.optString("wid");
		int order = 0;
		for (int i = 0; i < times; i++) {
			order = HttpProxy.order(uuid, wid, CUSTOMER).optInt("id");
			HttpProxy.orderFin(uuid, wid, order);
		}
		return order;
	}

	private static void answer(String number) {
		// Fills the number field of the latest dialog and presses its positive button.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.dialog_edit)).setText(number);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void asksForTheNumberThenPagesTheServices() {
		served(16);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((RadioButton) main.findViewById(R.id.tab2)).performClick();
		// With no number stored, opening the tab asks for one in a dialog.
		MyDaiJia my = (MyDaiJia) main.getCurrentActivity();

		// A five-digit answer is refused with a toast and the dialog stays open; a valid number is
		// stored under SIM_NUMBER in PHONE_INFO and starts the first load.
		answer("12345");
		assertEquals("手机号码输入有误", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		answer(CUSTOMER);
		assertEquals(CUSTOMER, Keeper.getString(app, "SIM_NUMBER", "PHONE_INFO"));

		PullToRefreshListView list = (PullToRefreshListView) my.findViewById(R.id.my_daijia_list);
		ListView rows = list.getRefreshableView();
		// 16 services give a first page of 15, counted as 17, with mode BOTH because a further
		// page exists. The next pull adds the 16th and drops pulling from the end since nothing is
		// left; the one after reloads the first page and restores BOTH.
		idleUntil(() -> rows.getAdapter().getCount() == 15 + 2);
		assertEquals(PullToRefreshBase.Mode.BOTH, list.getMode());
		pull(list, true);
		idleUntil(() -> rows.getAdapter().getCount() == 16 + 2);
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, list.getMode());
		pull(list, false);
		idleUntil(() -> rows.getAdapter().getCount() == 15 + 2);
		assertEquals(PullToRefreshBase.Mode.BOTH, list.getMode());

		// Position 0 is an extra entry, so position 1 is the newest service; it belongs to the
		// driver from served and shows the surname with a title.
		DriverSev newest = (DriverSev) rows.getItemAtPosition(1);
		assertEquals("李师傅", newest.name);
		// populateItems creates the row views so buttons inside a row can be clicked.
		shadowOf(rows).populateItems();
		// The rating button passes the driver id and the service id; tapping the rest of the row
		// passes the driver as a parcelable under DRIVER_ITEM; the title bar's right button opens
		// InviteFriend.
		rows.getChildAt(1).findViewById(R.id.making_score).performClick();
		Intent score = nextStarted();
		assertEquals(MakingScore.class.getName(), score.getComponent().getClassName());
		assertEquals(newest.id, score.getIntExtra("DRIVERID", 0));
		assertEquals(newest.sevId, score.getStringExtra("SEVID"));
		rows.getChildAt(1).findViewById(R.id.mydriver_layout).performClick();
		Driver detail = nextStarted().getParcelableExtra("DRIVER_ITEM");
		assertEquals(newest.id, detail.id);
		my.findViewById(R.id.titlebar_btn_r).performClick();
		assertEquals(InviteFriend.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void loadsLeftOrCancelledAddNoRowTwice() {
		served(16);
		// Storing the number up front skips the number dialog, so the screen loads at once.
		Keeper.putString(app, "SIM_NUMBER", CUSTOMER, "PHONE_INFO");
		ActivityController<MyDaiJia> controller = Robolectric.buildActivity(MyDaiJia.class);
		// The whole lifecycle round runs while the server is held, so resume comes before the
		// first page's answer; after idling the list must count 17, one page, not two.
		synchronized (server) {
			// Left and shown again before the first page arrives: that page is fetched once.
			controller.setup().pause().stop().start().resume();
		}
		PullToRefreshListView list = (PullToRefreshListView) controller.get().findViewById(R.id.my_daijia_list);
		ListView rows = list.getRefreshableView();
		idleTasks();
		assertEquals(15 + 2, rows.getAdapter().getCount());

		// The refresh and Back both happen with the server held, so Back cancels a pending reload;
		// refreshing must end and the rows keep their paging, so the next pull still adds the 16th
		// service.
		synchronized (server) {
			// Back during a pull-down ends the pull and keeps the paging of the rows shown.
			list.setRefreshing(false);
			pull(list, false);
			back(controller.get());
			assertFalse(list.isRefreshing());
		}
		pull(list, true);
		idleTasks();
		assertEquals(16 + 2, rows.getAdapter().getCount());
	}

	@Test
	public void aRatedServiceShowsItsButtonDisabledAndTheNextServiceCanBeRated() {
		// The single service is rated through HttpProxy before the screen opens, so the list shows
		// it as already rated.
		int order = served(1);
		HttpProxy.makingScore("0", 5, CUSTOMER, "", "" + order);
		Keeper.putString(app, "SIM_NUMBER", CUSTOMER, "PHONE_INFO");
		MyDaiJia my = Robolectric.buildActivity(MyDaiJia.class).setup().get();
		PullToRefreshListView list = (PullToRefreshListView) my.findViewById(R.id.my_daijia_list);
		ListView rows = list.getRefreshableView();
		idleUntil(() -> rows.getAdapter().getCount() == 1 + 2);
		shadowOf(rows).populateItems();
		Button button = (Button) rows.getChildAt(1).findViewById(R.id.making_score);
		// A rated service's button is disabled and relabelled.
		assertFalse(button.isEnabled());
		assertEquals("本次代驾已评", button.getText().toString());

		// The same driver serves the customer again; the new service's row reuses the rated one's.
		JSONObject driver = HttpProxy.driverLogin("13900000001", "secret");
		String uuid = driver.optString("uuid"), wid = driver.optString("wid");
		HttpProxy.orderFin(uuid, wid, HttpProxy.order(uuid, wid, CUSTOMER).optInt("id"));
		// After the reload the unrated service is newest; its button must come back enabled with
		// the rate label, so binding a row has to set both for every service, not only for rated
		// ones.
		pull(list, false);
		idleUntil(() -> rows.getAdapter().getCount() == 2 + 2);
		shadowOf(rows).populateItems();
		button = (Button) rows.getChildAt(1).findViewById(R.id.making_score);
		assertTrue(button.isEnabled());
		assertEquals("评价本次代驾", button.getText().toString());
		button.performClick();
		assertEquals(MakingScore.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void ratingSendsTheSpinnersScoreOnceForThatService() {
		int order = served(1);
		Keeper.putString(app, "SIM_NUMBER", CUSTOMER, "PHONE_INFO");
		// The only driver near this point is the one from served, so its id is the DRIVERID the
		// rating goes to.
		JSONObject driver = HttpProxy.getNearbyDrivers(39.9, 116.4).optJSONArray("driverlist").optJSONObject(0);
		Intent intent = new Intent(app, MakingScore.class).putExtra("DRIVERID", driver.optInt("id"))
				.putExtra("SEVID", "" + order);
		MakingScore score = Robolectric.buildActivity(MakingScore.class, intent).setup().get();
		((Spinner) score.findViewById(R.id.eval_spinner)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) score.findViewById(R.id.eval_content)).setText("还不错");
		score.findViewById(R.id.titlebar_btn_r).performClick();
		idleUntilToast("评价成功");
		assertTrue(score.isFinishing());

		// The first message on the driver's first page of 15 is the new rating.
		JSONObject msg = HttpProxy.getDriverMSG(driver.optInt("id"), 1, 15).optJSONArray("msglist").optJSONObject(0);
		assertEquals(3, msg.optInt("eval"));
		assertEquals("还不错", msg.optString("content"));

		// A second rating for the same service does not succeed: the screen shows the same toast
		// as a network failure and stays open.
		MakingScore again = Robolectric.buildActivity(MakingScore.class, intent).setup().get();
		again.findViewById(R.id.titlebar_btn_r).performClick();
		idleUntilToast("网络异常，请重试！");
		assertFalse(again.isFinishing());
	}
}
