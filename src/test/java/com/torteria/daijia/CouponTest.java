/*
 * Drives the coupon flow end to end against the test server: the phone dialog, the list, a reload
 * on return, the row texts and opening one coupon.
 */
package com.torteria.daijia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torteria.daijia.activity.CouponAll;
import com.torteria.daijia.activity.CouponUse;
import com.torteria.daijia.adapter.Coupon;
import com.torteria.daijia.app.Keeper;
import com.torteria.daijia.net.HttpProxy;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The coupons of the passenger's phone. */
public class CouponTest extends AppTest {

	@Test
	public void asksForTheNumberListsItsCouponsAndOpensOne() {
		String phone = "13800138000";
		// Expected coupons come straight from the server for the same phone, before the screen
		// asks.
		JSONArray expected = HttpProxy.getCoupon(phone).optJSONArray("driverlist");
		ActivityController<CouponAll> controller = Robolectric.buildActivity(CouponAll.class).setup();
		CouponAll all = controller.get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.dialog_edit)).setText(phone);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		// Confirming the dialog stores the number under SIM_NUMBER in PHONE_INFO.
		assertEquals(phone, Keeper.getString(app, "SIM_NUMBER", "PHONE_INFO"));

		ListView rows = ((PullToRefreshListView) all.findViewById(R.id.coupon_list)).getRefreshableView();
		// The adapter counts two rows beyond the coupons; position 1 is the first coupon, so one
		// extra row sits above them.
		idleUntil(() -> rows.getAdapter().getCount() == expected.length() + 2);
		// Back on the screen, the reloaded coupons replace the shown ones.
		controller.pause().stop().start().resume();
		// Waits for the reload task and its onPostExecute before counting.
		idleTasks();
		assertEquals(expected.length() + 2, rows.getAdapter().getCount());
		Coupon first = (Coupon) rows.getItemAtPosition(1);
		assertEquals(expected.optJSONObject(0).optString("id"), first.id);
		assertEquals(expected.optJSONObject(0).optString("deadline"), first.deadline);
		// Builds child views so row 1, the first coupon's row, can be read.
		shadowOf(rows).populateItems();
		View row = rows.getChildAt(1);
		assertEquals("编号:" + first.id, ((TextView) row.findViewById(R.id.coupon_id)).getText().toString());
		assertEquals("金额:" + first.amount + "元", ((TextView) row.findViewById(R.id.coupon_amount)).getText().toString());
		assertEquals("有效期至:" + first.deadline, ((TextView) row.findViewById(R.id.coupon_deadline)).getText().toString());

		// The click starts CouponUse; its intent is taken off the queue and used to build that
		// screen.
		shadowOf(rows).performItemClick(1);
		Intent open = nextStarted();
		CouponUse use = Robolectric.buildActivity(CouponUse.class, open).setup().get();
		assertEquals("编号:" + first.id, ((TextView) use.findViewById(R.id.couponuse_id)).getText().toString());
		assertEquals("金额:" + first.amount + "元", ((TextView) use.findViewById(R.id.couponuse_amount)).getText().toString());
		// The usage text is fetched directly for comparison, then the screen's own task is waited
		// for.
		String usage = HttpProxy.useCoupon().optString("content");
		idleUntil(() -> usage.equals(((TextView) use.findViewById(R.id.couponuse_use)).getText().toString()));
	}
}
