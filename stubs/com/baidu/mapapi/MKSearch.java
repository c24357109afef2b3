// Stand-in for the Baidu map SDK's MKSearch: reverse geocoding handed on to android.location.Geocoder
// on a background thread; the answer is posted to the listener on the main thread.
package com.baidu.mapapi;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;

public class MKSearch {
	/** Error codes passed to onGetAddrResult; 0 means found. */
	public static final int ERROR_RESULT_NOT_FOUND = 100;
	public static final int ERROR_NETWORK = 2;

	private Context context;
	private MKSearchListener listener;

	public boolean init(BMapManager manager, MKSearchListener listener) {
		this.context = manager.app;
		this.listener = listener;
		return true;
	}

	public int reverseGeocode(final GeoPoint pt) {
		final Context ctx = context;
		final MKSearchListener to = listener;
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				MKAddrInfo info = null;
				int error = 0;
				try {
					List<Address> found = new Geocoder(ctx).getFromLocation(
							pt.getLatitudeE6() / 1e6, pt.getLongitudeE6() / 1e6, 1);
					if (found == null || found.isEmpty()) {
						error = ERROR_RESULT_NOT_FOUND;
					} else {
						Address a = found.get(0);
						MKGeocoderAddressComponent c = new MKGeocoderAddressComponent();
						c.province = a.getAdminArea();
						// The Address getters may each return null, so any of these fields can be
						// null. City falls back to the admin area when the Address has no
						// locality.
						c.city = a.getLocality() != null ? a.getLocality() : a.getAdminArea();
						c.district = a.getSubLocality();
						c.street = a.getThoroughfare();
						info = new MKAddrInfo();
						info.geoPt = pt;
						info.addressComponents = c;
					}
				} catch (IOException e) {
					error = ERROR_NETWORK;
				}
				final MKAddrInfo result = info;
				final int code = error;
				main.post(new Runnable() {
					@Override
					public void run() {
						to.onGetAddrResult(result, code);
					}
				});
			}
		}, "MKSearch-reverseGeocode").start();
		return 0;
	}
}
