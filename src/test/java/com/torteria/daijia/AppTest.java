/*
 * Base class for the app's Robolectric tests, giving each test a fresh backend and helpers to
 * drive screens. The Before method runs the server and sets the system property the requests read;
 * the After method stops it. AsyncTasks run on real threads, so idleUntil, idleTasks and
 * waitStarted pump the main looper in real time until a condition holds. The other helpers press
 * keys and buttons, read text, log drivers in through the app's own requests and stored keys, fire
 * pull-to-refresh listeners and feed GPS fixes.
 */
package com.torteria.daijia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;

import android.widget.ListView;
import android.widget.TextView;

import backend.ApiServer;

import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.torteria.daijia.app.Keeper;
import com.torteria.daijia.net.HttpProxy;
import com.torteria.daijia.shadows.ShadowStaticGeocoder;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the backend replacement on 127.0.0.1 for each test and points the app's API setting at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected ApiServer server;
	protected Application app;

	@Before
	public void startServer() throws Exception {
		server = new ApiServer(0);
		server.start();
		// Set before any request is made, so every HttpProxy call in the test goes to this server.
		System.setProperty("daijia.api", server.apiUrl());
		app = RuntimeEnvironment.getApplication();
		// Reset for each test so geocoder state does not carry over from an earlier test.
		ShadowStaticGeocoder.reset();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Runs the main looper, its clock moving on with real time, until the condition holds;
	 * AsyncTasks work on real threads.
	 */
	protected static void idleUntil(BooleanSupplier done) {
		// Ten-second limit; each round runs 10 ms of main-looper time, then sleeps 10 ms so
		// background threads can progress.
		long deadline = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	protected static void idleUntilToast(String text) {
		idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Runs the main looper until every AsyncTask started so far has finished and handed on its
	 * result: tasks run one after another, so a step queued behind them runs after them.
	 */
	protected static void idleTasks() {
		CountDownLatch done = new CountDownLatch(1);
		// Queued behind every task already on the serial executor, so the latch drops only after
		// their doInBackground has returned; the final idle then runs the onPostExecute calls they
		// posted.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		idleUntil(() -> done.getCount() == 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses Back as the key reaches the activity. */
	protected static void back(Activity activity) {
		// Sends only the key-down event, straight to the activity's onKeyDown.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** Presses a dialog's button; its listener runs from the main looper. */
	protected static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected Intent nextStarted() {
		// Takes the next started intent off the queue; null when none is left.
		return shadowOf(app).getNextStartedActivity();
	}

	protected Intent waitStarted(Class<? extends Activity> cls) {
		Intent[] found = new Intent[1];
		// Intents for other activities are taken off the queue and dropped while waiting; the
		// one-slot array carries the match out of the lambda.
		idleUntil(() -> {
			Intent i = shadowOf(app).getNextStartedActivity();
			if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
				found[0] = i;
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Registers a driver through the app's own request and stores it as the app does after login. */
	protected JSONObject loginDriver(String name, String phone, String password) {
		JSONObject reg = HttpProxy.driverReg(phone, password, name, "北京", "5");
		assertEquals(0, reg.optInt("status"));
		// Key and file names match those the app reads, so screens see this driver as logged in.
		Keeper.putString(app, "driveruserid", reg.optString("wid"), "driver_info");
		Keeper.putString(app, "uuid", reg.optString("uuid"), "driver_info");
		Keeper.putString(app, "DRIVERPHONE", phone, "driver_info");
		Keeper.putString(app, "DRIVERPASSWD", password, "driver_info");
		Keeper.putString(app, "DRIVERNAME", name, "driver_info");
		Keeper.putBoolean(app, "IS_DRIVER_LOGINED", true, "driver_info");
		return reg;
	}

	/** Registers a driver and reports a position for it, as DriverState does on duty. */
	protected JSONObject driverAt(String name, String phone, double latitude, double longitude) {
		JSONObject reg = HttpProxy.driverReg(phone, "secret", name, "北京", "5");
		// Coordinates go as plain decimal strings, e.g. 39.9 becomes "39.9"; the report must
		// return status 0.
		assertEquals(0, HttpProxy.updateLocation(reg.optString("uuid"), "" + latitude, "" + longitude).optInt("status"));
		return reg;
	}

	/** Does what the list does when a pull is let go: calls its refresh listener. */
	protected static void pull(PullToRefreshListView list, boolean fromEnd) {
		// Read by reflection from private fields; the single-listener form wins when set,
		// otherwise fromEnd picks pull up or pull down.
		OnRefreshListener<ListView> listener = ReflectionHelpers.getField(list, "mOnRefreshListener");
		OnRefreshListener2<ListView> listener2 = ReflectionHelpers.getField(list, "mOnRefreshListener2");
		if (listener != null) {
			listener.onRefresh(list);
		} else if (fromEnd) {
			listener2.onPullUpToRefresh(list);
		} else {
			listener2.onPullDownToRefresh(list);
		}
	}

	protected void simulateFix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// Stamped with the current time, then the main looper is idled so listeners registered on
		// it get the fix.
		location.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
