package com.torteria.daijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.view.View;
import android.widget.ListView;

import com.torteria.daijia.activity.PickCity;
import com.torteria.daijia.activity.Price;
import com.torteria.daijia.app.Keeper;
import com.torteria.daijia.shadows.ShadowStaticGeocoder;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The price table, the city by location, and picking a city. */
public class PriceTest extends AppTest {


	@Test
	public void showsTheStoredCitysTableAndHandsBackAPickedCity() {
		Keeper.putString(app, "ADDR_CITY", "杭州", "USER_info");
		ActivityController<Price> controller = Robolectric.buildActivity(Price.class).setup();
		Price price = controller.get();
		idleUntil(() -> "35元".equals(text(price, R.id.price_1)));
		assertEquals("55元", text(price, R.id.price_2));
		assertEquals(View.GONE, price.findViewById(R.id.ap_layout_t3).getVisibility());
		assertEquals(View.GONE, price.findViewById(R.id.ap_layout_t4_divider).getVisibility());
		assertEquals(app.getString(R.string.price_rule2), text(price, R.id.ap_text));
		assertEquals("杭州", text(price, R.id.city_text));

		price.findViewById(R.id.triangle).performClick();
		Intent pick = shadowOf(price).getNextStartedActivityForResult().intent;
		assertEquals("杭州", pick.getStringExtra("CITY_CURRENT"));
		ActivityController<PickCity> pickController = Robolectric.buildActivity(PickCity.class, pick);
		synchronized (server) {
			// Left and shown again before the cities arrive: they are fetched once.
			pickController.setup().pause().stop().start().resume();
		}
		PickCity picker = pickController.get();
		ListView cities = (ListView) picker.findViewById(R.id.pickcity_list);
		idleTasks();
		assertEquals(7, cities.getAdapter().getCount());
		assertEquals("北京", cities.getAdapter().getItem(0));
		assertEquals("其它城市", cities.getAdapter().getItem(6));
		shadowOf(cities).performItemClick(6);
		assertTrue(picker.isFinishing());

		controller.pause();
		shadowOf(price).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		controller.resume();
		idleUntil(() -> app.getString(R.string.price_rule3).equals(text(price, R.id.ap_text)));
		assertEquals("39元", text(price, R.id.price_1));
		assertEquals("其它城市", text(price, R.id.city_text));
	}

	@Test
	public void findsTheCityByLocationWhenNoneIsStored() {
		Address address = new Address(Locale.CHINA);
		address.setLocality("广州市");
		ShadowStaticGeocoder.setFromLocation(Arrays.asList(address));
		ActivityController<Price> controller = Robolectric.buildActivity(Price.class).setup();
		Price price = controller.get();
		// The picker opened and left without a choice leaves the page with no city.
		price.findViewById(R.id.city_text).performClick();
		Intent pick = shadowOf(price).getNextStartedActivityForResult().intent;
		assertEquals("北京", pick.getStringExtra("CITY_CURRENT"));
		controller.pause();
		shadowOf(price).receiveResult(pick, Activity.RESULT_CANCELED, null);
		controller.resume();
		simulateFix(23.13, 113.26);
		idleUntil(() -> "38元".equals(text(price, R.id.price_1)));
		assertEquals("广州", Keeper.getString(app, "ADDR_CITY", "USER_info"));
		assertEquals("广州市", text(price, R.id.city_text));
		assertEquals(View.VISIBLE, price.findViewById(R.id.ap_layout_t3).getVisibility());
		assertEquals(View.GONE, price.findViewById(R.id.ap_layout_t4).getVisibility());
		assertEquals(app.getString(R.string.price_rule1), text(price, R.id.ap_text));
	}
}
