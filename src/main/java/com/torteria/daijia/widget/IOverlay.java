/*
 * Draws one driver card as a bitmap pinned to a geographic point on the map. The constructor
 * inflates the driver layout and fills in the name and rating. It picks the busy background when
 * state is true and the free one otherwise, then renders the view to a bitmap. initPoint stores
 * the point, and draw does nothing until it has been called. After that, draw converts the point
 * to screen pixels on every call, so the card follows panning and zooming.
 */
package com.torteria.daijia.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.torteria.daijia.R;

public class IOverlay extends Overlay{
 
	private MapView mapView;
	private Bitmap bitmap;
	
	private Point point;
	private GeoPoint geoPoint;
	
	/**
	 * Must be called before draw shows anything; draw places the point again for the map's
	 * current centre and zoom.
	 */
	public void initPoint(GeoPoint priP){
		geoPoint = priP;
		point = new Point();
		mapView.getProjection().toPixels(priP, point);
	}
	  
	/**
	 * 初始化
	 * @param context
	 * @param mapView
	 * @param name
	 * @param rating
	 * @param state
	 */
	public IOverlay(Context context, MapView mapView, String name, float rating, boolean state) {
		this.mapView = mapView;
		
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.overlay_driver, null);
		TextView tv = (TextView) view.findViewById(R.id.overlay_name);
		tv.setText(name);
		RatingBar rb = (RatingBar) view.findViewById(R.id.overlay_ratingbar);
		rb.setRating(rating);
		if(state){
			view.findViewById(R.id.overlay_bg).setBackgroundResource(R.drawable.overlay_driver_busy);
		}else{
			view.findViewById(R.id.overlay_bg).setBackgroundResource(R.drawable.overlay_driver_free);
		}
		
		view.measure(
				View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED));
		// Laying the view out at its measured size is needed before the drawing cache can produce
		// a bitmap.
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

		view.buildDrawingCache();
		bitmap = view.getDrawingCache();
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		return super.onTap(p, mapView);
	}

	@Override
	public void draw(Canvas canvas, MapView vmapView, boolean shadow) {
		if(point != null){
			vmapView.getProjection().toPixels(geoPoint, point);
			// The bitmap's bottom edge sits on the point. Horizontally it is centred on the point
			// and then shifted 33 pixels to the right.
			int x = point.x - bitmap.getWidth() / 2 + 33;
			int y = point.y - bitmap.getHeight();
			canvas.drawBitmap(bitmap, x, y, new Paint());
		}
	}

}
