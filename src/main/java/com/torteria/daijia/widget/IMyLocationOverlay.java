/*
 * Location overlay that can swap the default marker for a bitmap set through setbitmap; until one
 * is set, the base class draws as usual.
 */
package com.torteria.daijia.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;

/**
 * The map's own-location overlay: draws the given bitmap centred on the current fix.
 */
public class IMyLocationOverlay extends MyLocationOverlay {

	private Bitmap bitmap;

	public IMyLocationOverlay(Context context, MapView mapView) {
		super(context, mapView);
	}

	public void setbitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	@Override
	protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix,
			GeoPoint myLocation, long when) {
		if (bitmap == null) {
			super.drawMyLocation(canvas, mapView, lastFix, myLocation, when);
			return;
		}
		// Converts the fix to screen pixels, then offsets by half the bitmap, e.g. a 40×30 bitmap
		// at (100, 200) is drawn from (80, 185).
		Point point = mapView.getProjection().toPixels(myLocation, null);
		canvas.drawBitmap(bitmap, point.x - bitmap.getWidth() / 2,
				point.y - bitmap.getHeight() / 2, new Paint());
	}
}
