/*
 * Turns each driver with a nonzero state into a map marker. The constructor inflates the driver
 * layout, sets the name and a busy or free background, renders the view to a bitmap with fixed
 * bounds, and adds an OverlayItem at the driver's coordinates. The map library reads the markers
 * back through size and createItem after populate. markedList is filled in the same order as list,
 * so the index passed to onTap picks the driver whose details are opened.
 */
package com.torteria.daijia.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.OverlayItem;
import com.torteria.daijia.R;
import com.torteria.daijia.activity.DriverDetail;
import com.torteria.daijia.adapter.Driver;
import com.torteria.daijia.anim.Activitys;
import com.torteria.daijia.app.Keeper;
import com.torteria.daijia.util.L;

import java.util.ArrayList;
import java.util.List;

public class IItemizedOverlay extends ItemizedOverlay {

	private List<OverlayItem> list = new ArrayList<OverlayItem>();
	private List<Driver> driverList;
	private List<Driver> markedList = new ArrayList<Driver>();
	private Activity activity;
	private LayoutInflater inflater;
	private static float density;
	private Rect rect;

	/**
	 * 初始化
	 * @param activity
	 * @param driverList
	 */
	public IItemizedOverlay(Activity activity, List<Driver> driverList) {
		super(null);
		this.activity = activity;
		this.driverList = driverList;
		inflater = LayoutInflater.from(activity.getApplicationContext());
		
		// Screen density comes from stored phone info and falls back to 1. The marker bounds are
		// 64 by 36 density-scaled pixels, for example 128 by 72 at density 2.
		density = Keeper.getFloat(activity.getApplicationContext(), "DENSITY", 1f, "PHONE_INFO");
		rect = new Rect(0, 0, (int) (64 * density), (int) (density * 36));
		
		for (Driver item : driverList) {
			View view = inflater.inflate(R.layout.overlay_driver, null);
			TextView tv = (TextView) view.findViewById(R.id.overlay_name);
			tv.setText(item.name);
			if(item.state == 1){
				view.findViewById(R.id.overlay_bg).setBackgroundResource(R.drawable.overlay_driver_busy);
			}else if(item.state == 2){
				view.findViewById(R.id.overlay_bg).setBackgroundResource(R.drawable.overlay_driver_free);
			}else if(item.state == 0){
				// A driver in state 0 gets no marker and no entry in markedList. States other than
				// 0, 1 and 2 keep the layout's own background.
				continue;
			}
			
			// A view that is not attached must be measured with unspecified size and laid out
			// before its drawing cache holds a bitmap.
			view.measure(
					View.MeasureSpec.makeMeasureSpec(0,
							View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0,
							View.MeasureSpec.UNSPECIFIED));
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
			view.buildDrawingCache();
			view.getDrawingCache();
			Drawable drawable = new BitmapDrawable(view.getDrawingCache());
			drawable.setBounds(rect);
			// Degrees are scaled to integer microdegrees, so latitude 39.9 becomes 39900000.
			OverlayItem overlayItem = new OverlayItem((new GeoPoint((int) (item.latitude * 1E6), (int) (item.longitude * 1E6))),
					"", "");
			// boundCenterBottom anchors the marker's bottom centre on the driver's position.
			overlayItem.setMarker(boundCenterBottom(drawable));
			list.add(overlayItem);
			markedList.add(item);
			populate();
		}
		
	}

	@Override
	protected OverlayItem createItem(int i) {
		return list.get(i);
	}

	@Override
	public int size() {
		return list.size();
	}

	public void addOverlay(OverlayItem overlay) {
		list.add(overlay);
		populate();
	}

	@Override
	protected boolean onTap(int i) {
		L.logi("i", i);
		Intent intent = new Intent(activity, DriverDetail.class);
		intent.putExtra("DRIVER_ITEM", markedList.get(i));
		Activitys.animToActivity(activity, intent);
		return super.onTap(i);
	}

}
