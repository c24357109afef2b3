// Stand-in for the Baidu map SDK's ItemizedOverlay: draws a marker at each item's point and turns
// a tap on a marker into onTap(index).
package com.baidu.mapapi;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
	}

	public Item getItem(int i) {
		return items.get(i);
	}

	protected boolean onTap(int index) {
		return true;
	}

	/** Keeps the marker's size (its bounds if set, else its intrinsic size), bottom centre at 0,0. */
	protected static Drawable boundCenterBottom(Drawable marker) {
		Rect b = marker.getBounds();
		int w = b.width() > 0 ? b.width() : marker.getIntrinsicWidth();
		int h = b.height() > 0 ? b.height() : marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h, w - w / 2, 0);
		return marker;
	}

	private Drawable markerOf(Item item) {
		return item.marker != null ? item.marker : defaultMarker;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Point p = new Point();
		for (Item item : items) {
			Drawable marker = markerOf(item);
			if (marker == null) {
				continue;
			}
			mapView.getProjection().toPixels(item.getPoint(), p);
			canvas.save();
			canvas.translate(p.x, p.y);
			marker.draw(canvas);
			canvas.restore();
		}
	}

	/**
	 * The MapView here has no touch handling and so never calls this. It runs only when called
	 * directly, and then picks the marker whose anchor is nearest the tap, taking the earlier item
	 * on a tie.
	 */
	@Override
	public boolean onTap(GeoPoint tapped, MapView mapView) {
		Point t = mapView.getProjection().toPixels(tapped, null);
		Point p = new Point();
		int hit = -1;
		long best = Long.MAX_VALUE;
		for (int i = 0; i < items.size(); i++) {
			Drawable marker = markerOf(items.get(i));
			if (marker == null) {
				continue;
			}
			mapView.getProjection().toPixels(items.get(i).getPoint(), p);
			int dx = t.x - p.x, dy = t.y - p.y;
			Rect b = marker.getBounds();
			if (dx < b.left || dx > b.right || dy < b.top || dy > b.bottom) {
				continue;
			}
			long d = (long) dx * dx + (long) dy * dy;
			if (d < best) {
				best = d;
				hit = i;
			}
		}
		return hit >= 0 && onTap(hit);
	}
}
