// Stand-in for the Baidu map SDK's MyLocationOverlay: while enabled it listens to the platform GPS
// provider and keeps the last fix; draw() calls drawMyLocation at that fix.
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

public class MyLocationOverlay extends Overlay {
	private final LocationManager locationManager;
	private final MapView mapView;
	private Location lastFix;
	private final android.location.LocationListener listener = new android.location.LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			lastFix = location;
			mapView.invalidate();
		}
	};

	public MyLocationOverlay(Context context, MapView mapView) {
		this.mapView = mapView;
		locationManager = (LocationManager) context.getApplicationContext()
				.getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean enableMyLocation() {
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener,
				Looper.getMainLooper());
		return true;
	}

	public void disableMyLocation() {
		locationManager.removeUpdates(listener);
	}

	/** There is no compass here. */
	public boolean enableCompass() {
		return false;
	}

	public void disableCompass() {
	}

	public GeoPoint getMyLocation() {
		if (lastFix == null) {
			return null;
		}
		return new GeoPoint((int) (lastFix.getLatitude() * 1e6),
				(int) (lastFix.getLongitude() * 1e6));
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (lastFix != null) {
			drawMyLocation(canvas, mapView, lastFix, getMyLocation(), lastFix.getTime());
		}
	}

	/** Default look: a blue dot at the fix. */
	protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix,
			GeoPoint myLocation, long when) {
		Point p = mapView.getProjection().toPixels(myLocation, null);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xFF1E64DC);
		canvas.drawCircle(p.x, p.y, 8, paint);
	}
}
