/*
 * Exercises FindDaiJia inside MainActivity. A simulated fix centres the map, loads nearby drivers
 * from the server into both the marker overlay and the pull list, and stores the city from a
 * stubbed geocoder. Markers and rows both open DriverDetail with the tapped driver as a parcel,
 * which opened() unpacks after checking the target screen.
 */
package com.torteria.daijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torteria.daijia.activity.DriverDetail;
import com.torteria.daijia.activity.FindDaiJia;
import com.torteria.daijia.activity.MainActivity;
import com.torteria.daijia.adapter.Driver;
import com.torteria.daijia.app.Keeper;
import com.torteria.daijia.net.HttpProxy;
import com.torteria.daijia.shadows.ShadowStaticGeocoder;
import com.torteria.daijia.widget.IItemizedOverlay;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Finding drivers on the map and in the list. */
public class FindDriversTest extends AppTest {

	private Driver opened(Intent intent) {
		assertEquals(DriverDetail.class.getName(), intent.getComponent().getClassName());
		return intent.getParcelableExtra("DRIVER_ITEM");
	}

	@Test
	public void aFixCentresTheMapAndFillsMarkersListAndCity() {
		driverAt("李四", "13900000001", 39.91, 116.40);
		driverAt("王五", "13900000002", 39.95, 116.45);
		Address address = new Address(Locale.CHINA);
		address.setLocality("北京市");
		// The geocoder answers every lookup with this one address, and the screen stores its
		// locality as the city.
		ShadowStaticGeocoder.setFromLocation(Arrays.asList(address));

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		FindDaiJia find = (FindDaiJia) controller.get().getCurrentActivity();
		simulateFix(39.90, 116.40);
		MapView map = (MapView) find.findViewById(R.id.map);
		// MapView works in microdegrees, so a latitude of 39.90 reads back as 39900000.
		assertEquals(39900000, map.getMapCenter().getLatitudeE6());
		// Two overlays are present once the drivers load, and the marker overlay is the second
		// one, at index 1.
		idleUntil(() -> map.getOverlays().size() == 2);
		// The locality is stored without its trailing 市.
		idleUntil(() -> "北京".equals(Keeper.getString(app, "ADDR_CITY", "USER_info")));
		// Moving the map away first forces relocate to recentre it; the fix's 116.40 then reads as
		// 116400000.
		map.getController().animateTo(new GeoPoint(0, 0));
		find.findViewById(R.id.relocate).performClick();
		assertEquals(116400000, map.getMapCenter().getLongitudeE6());

		IItemizedOverlay markers = (IItemizedOverlay) map.getOverlays().get(1);
		assertEquals(2, markers.size());
		markers.onTap(markers.getItem(1).getPoint(), map);
		assertEquals("王五", opened(nextStarted()).name);
		// Back from the driver's detail the map shows again, 地图 still checked.
		controller.pause().resume();
		assertEquals(View.VISIBLE, map.getVisibility());
		assertTrue(((RadioButton) find.findViewById(R.id.titlebar_radio_r_finddaijia)).isChecked());

		((RadioButton) find.findViewById(R.id.titlebar_radio_l_finddaijia)).performClick();
		PullToRefreshListView list = (PullToRefreshListView) find.findViewById(R.id.driver_list);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, map.getVisibility());
		ListView rows = list.getRefreshableView();
		// Idling the main looper lets the list lay out its rows before its children are counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(rows.isShown());
		// Two drivers plus the list's header and footer make 4 children.
		assertEquals(2 + 2, rows.getChildCount());
		Driver first = (Driver) rows.getItemAtPosition(1);
		assertEquals("李四", first.name);
		// The nearest driver comes first: 0.01 degree of latitude north of the fix is about 1.11
		// km.
		assertEquals(1.11f, first.distance, 0.01f);
		// Position 2 is the second driver, because the header takes position 0.
		rows.performItemClick(null, 2, 2);
		assertEquals("王五", opened(nextStarted()).name);

		// A pull reloads the list from the server: a driver who came on duty meanwhile shows.
		driverAt("赵六", "13900000003", 39.90, 116.41);
		pull(list, false);
		idleUntil(() -> rows.getAdapter().getCount() == 3 + 2);
		// This driver is 0.01 degree of longitude east of the fix, about 0.85 km at this latitude.
		// That is nearer than 1.11 km, so it takes the first row.
		assertEquals("赵六", ((Driver) rows.getItemAtPosition(1)).name);
	}

	@Test
	public void aMarkerOpensItsOwnDriverPastAnOffDutyOne() {
		JSONObject off = driverAt("钱七", "13900000004", 39.91, 116.40);
		// The off-duty driver still appears in the list, which lays out two drivers below, but the
		// marker overlay holds only the on-duty one.
		HttpProxy.off(off.optString("uuid"));
		driverAt("孙八", "13900000005", 39.95, 116.45);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		FindDaiJia find = (FindDaiJia) main.getCurrentActivity();
		// The list is laid out empty before the first fix, then the map is shown again.
		RadioButton listTab = (RadioButton) find.findViewById(R.id.titlebar_radio_l_finddaijia);
		listTab.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((RadioButton) find.findViewById(R.id.titlebar_radio_r_finddaijia)).performClick();
		simulateFix(39.90, 116.40);
		MapView map = (MapView) find.findViewById(R.id.map);
		idleUntil(() -> map.getOverlays().size() == 2);
		// The list shown again lays out the drivers fetched meanwhile.
		listTab.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView rows = ((PullToRefreshListView) find.findViewById(R.id.driver_list)).getRefreshableView();
		assertEquals(2 + 2, rows.getChildCount());

		IItemizedOverlay markers = (IItemizedOverlay) map.getOverlays().get(1);
		assertEquals(1, markers.size());
		// Marker 0 must open the on-duty driver, so marker indices count only on-duty drivers.
		markers.onTap(markers.getItem(0).getPoint(), map);
		assertEquals("孙八", opened(nextStarted()).name);
	}
}
