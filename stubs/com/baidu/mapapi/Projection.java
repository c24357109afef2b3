// Stand-in for the Baidu map SDK's Projection: a linear projection around the MapView's centre,
// 256 * 2^zoom pixels for 360 degrees on both axes (north is up).
package com.baidu.mapapi;

import android.graphics.Point;

public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		double scale = 256 * Math.pow(2, mapView.zoom) / 360e6;
		GeoPoint c = mapView.center;
		out.x = (int) Math.round(mapView.getWidth() / 2.0
				+ (in.getLongitudeE6() - c.getLongitudeE6()) * scale);
		out.y = (int) Math.round(mapView.getHeight() / 2.0
				- (in.getLatitudeE6() - c.getLatitudeE6()) * scale);
		return out;
	}
}
