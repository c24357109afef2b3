// Stand-in for the Baidu map SDK's MKLocationManager: hands on to android.location.LocationManager
// (GPS provider) and forwards fixes to the app's listeners while the BMapManager is started.
package com.baidu.mapapi;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class MKLocationManager {
	private final BMapManager owner;
	private final Map<LocationListener, android.location.LocationListener> listeners =
			new HashMap<LocationListener, android.location.LocationListener>();

	MKLocationManager(BMapManager owner) {
		this.owner = owner;
	}

	private LocationManager platform() {
		return (LocationManager) owner.app.getSystemService(Context.LOCATION_SERVICE);
	}

	public void requestLocationUpdates(final LocationListener listener) {
		if (listeners.containsKey(listener)) {
			return;
		}
		android.location.LocationListener forward = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				if (owner.started) {
					listener.onLocationChanged(location);
				}
			}
		};
		listeners.put(listener, forward);
		platform().requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, forward,
				Looper.getMainLooper());
	}

	public void removeUpdates(LocationListener listener) {
		android.location.LocationListener forward = listeners.remove(listener);
		if (forward != null) {
			platform().removeUpdates(forward);
		}
	}

	/** Only the GPS provider is used here, so there is nothing to switch. */
	public void enableProvider(int provider) {
	}
}
