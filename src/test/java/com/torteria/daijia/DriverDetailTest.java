/*
 * Checks the driver detail screen end to end. It first seeds the server with a driver who served
 * one order and was scored once. It then opens DriverDetail with that driver passed as a parcel
 * and checks the header fields, the evaluation list loaded from the server and the call intent.
 */
package com.torteria.daijia;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torteria.daijia.activity.DriverDetail;
import com.torteria.daijia.adapter.Driver;
import com.torteria.daijia.adapter.MsgListItem;
import com.torteria.daijia.net.HttpProxy;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** A driver's details, evaluations and the call button. */
public class DriverDetailTest extends AppTest {

	@Test
	public void showsTheDriverAndEvaluationsAndCallsTheDriver() {
		JSONObject reg = driverAt("李四", "13900000001", 39.91, 116.40);
		String uuid = reg.optString("uuid"), wid = reg.optString("wid");
		int order = HttpProxy.order(uuid, wid, "13800138000").optInt("id");
		HttpProxy.orderFin(uuid, wid, order);
		// The score names the order that was just finished, and the test takes a status of 0 as
		// the server accepting it.
		assertEquals(0, HttpProxy.makingScore(wid, 5, "13800138000", "准时又稳", "" + order).optInt("status"));

		Driver driver = new Driver("", "李四", "北京", "13900000001", "京A123", Integer.parseInt(wid),
				2, 1, 5, 0, 39.91, 116.40, 5f, 1.1f, 0);
		DriverDetail detail = Robolectric.buildActivity(DriverDetail.class,
				new Intent(app, DriverDetail.class).putExtra("DRIVER_ITEM", driver)).setup().get();
		assertEquals("李四", ((TextView) detail.findViewById(R.id.dd_driver_name)).getText().toString());
		assertEquals("驾龄:5年", ((TextView) detail.findViewById(R.id.dd_driver_year)).getText().toString());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.dd_driver_authed_n).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.dd_driver_star).getVisibility());

		ListView msgs = (ListView) detail.findViewById(R.id.dd_msg_list);
		// The evaluations arrive after setup, so the test waits for the single row instead of
		// reading the adapter at once.
		idleUntil(() -> msgs.getAdapter().getCount() == 1);
		MsgListItem msg = (MsgListItem) msgs.getAdapter().getItem(0);
		assertEquals("准时又稳", msg.content);
		assertEquals(5, msg.eval);

		// The call button must go straight to ACTION_CALL with the driver's number as a tel: URI,
		// which the next two lines check.
		detail.findViewById(R.id.dd_call_btn).performClick();
		Intent call = nextStarted();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13900000001", call.getDataString());
	}
}
