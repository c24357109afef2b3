/*
 * Finds nearby drivers and shows them either as overlays on a Baidu map or in a pull-to-refresh
 * list, switched by a title-bar radio group. The first location fix centres the map, saves the
 * coordinates and the reverse-geocoded city through Keeper, and starts a fetch if no drivers are
 * loaded. GetDataTask fills driverList, which the list adapter and the map overlay both read, so
 * each successful result updates both views. pauseMap and resumeMap stop and restart location
 * updates and the shared map manager. The isMap flag records which view to restore after a pause.
 */
package com.torteria.daijia.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.torteria.daijia.R;
import com.torteria.daijia.adapter.Driver;
import com.torteria.daijia.adapter.DriverListAdapter;
import com.torteria.daijia.anim.Activitys;
import com.torteria.daijia.app.IApp;
import com.torteria.daijia.app.Keeper;
import com.torteria.daijia.net.HttpProxy;
import com.torteria.daijia.util.L;
import com.torteria.daijia.util.ProgressBarUtil;
import com.torteria.daijia.widget.IItemizedOverlay;
import com.torteria.daijia.widget.IMyLocationOverlay;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindDaiJia extends MapActivity {
	/**
	 * The latest fetch, or null. Back cancels it through this field.
	 */
	private GetDataTask task;
	
	private ImageView relocate;
	private IApp app;
	/**
	 * True while the map is the active view. It is set by resumeMap, cleared by resumeList, and read
	 * in onResume and by the fetch task.
	 */
	private boolean isMap = true;
	/**
	 * Zoom level applied when the map is set up and again by the relocate button.
	 */
	private int mapZoom = 13;
	private MapView mMapView = null;
	
	/**
	 * Last fix. 0 means no fix has arrived yet, which the relocate button relies on.
	 */
	private double latitude = 0;
	private double longitude = 0;
	/**
	 * Set after the first fix. Later fixes only update the coordinates, so the map is not
	 * re-centred and no new fetch starts.
	 */
	private boolean animedLocation = false;
	
	private LocationListener mLocationListener = null;
	private IMyLocationOverlay mLocationOverlay = null;
	private MKSearch mSearch = null;
	/**
	 * onFinding marks a fetch in flight for the Back key. onRefreshing marks a pull refresh, whose
	 * result replaces the list instead of adding to it.
	 */
	private boolean onFinding = false, onRefreshing = false;
	
	private PullToRefreshListView listView;
	private List<Driver> driverList = new ArrayList<Driver>();
	private DriverListAdapter adapter;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_finddaijia);
		app = (IApp)this.getApplication();
		// initBtn runs first because the pauseMap and resumeMap calls made in onResume use
		// relocate.
		initBtn();
		
		initTitlebar();
		initMap();
		initList();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		// onPause stops the map but keeps isMap, so the view shown before the pause shows again.
		if (isMap) {
			pauseList();
			resumeMap();
		} else {
			pauseMap();
			resumeList();
		}
		
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		pauseMap();
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onStop() {
		task = null;
		ProgressBarUtil.hideProgress(this);
		// Ends any pull spinner that a dropped or unfinished fetch left showing.
		listView.onRefreshComplete();
		super.onStop();
	}
	
	private final void initTitlebar(){
		final RadioGroup radioGroup = (RadioGroup)findViewById(R.id.titlebar_group_finddaijia);
		
        final Button coup = (Button) findViewById(R.id.coupons);
        coup.setText(R.string.coupons);
        coup.setVisibility(View.GONE);
        coup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activitys.animToActivity(FindDaiJia.this, CouponAll.class);
			}
		});
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.titlebar_radio_l_finddaijia){
					pauseMap();
					resumeList();
				} 
				if (checkedId == R.id.titlebar_radio_r_finddaijia){
					pauseList();
					resumeMap();
				}
			}
		});
	}
	
	private final void initMap(){
		// The map manager lives on the Application, so it is created and initialised once and
		// reused by later instances of this screen.
		if (null == app.mBMapMan) {
			app.mBMapMan = new BMapManager(getApplication());
			app.mBMapMan.init("YOUR_BAIDU_MAP_KEY", new IApp.MyGeneralListener());
		}

		app.mBMapMan.start();
		super.initMapActivity(app.mBMapMan);
		mMapView = (MapView) findViewById(R.id.map);
		mMapView.setBuiltInZoomControls(true);
		mMapView.setDrawOverlayWhenZooming(true);
		mMapView.getController().setZoom(mapZoom);
		mMapView.removeViewAt(1);
		
		mLocationOverlay = new IMyLocationOverlay(getApplicationContext(), mMapView);
		mLocationOverlay
				.setbitmap(BitmapFactory.decodeResource(getResources(),
						R.drawable.location));
		mMapView.getOverlays().add(mLocationOverlay);

		mLocationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				if (location != null) {
					latitude = location.getLatitude();
					longitude = location.getLongitude();
					// 放到全局变量中，这样别的类中也能调用了
					Keeper.putString(getApplicationContext(), "LAT", latitude + "", "USER_info");
					Keeper.putString(getApplicationContext(), "LONG", longitude + "", "USER_info");
					if (false == animedLocation) {
						// GeoPoint takes micro-degrees. For example, latitude 39.9 becomes
						// 39900000.
						GeoPoint pt = new GeoPoint((int) (location
								.getLatitude() * 1e6), (int) (location
								.getLongitude() * 1e6));
						mMapView.getController().animateTo(pt);
						animedLocation = true;
						
						// Fetches only when nothing is loaded yet. Otherwise the list that is
						// already there, from a refresh for example, stays.
						if (driverList.isEmpty()){
							task = new GetDataTask(FindDaiJia.this, latitude, longitude);
							task.execute();
						}
						
						mSearch.reverseGeocode(pt);
					}
				}
			}
		};
		
		mSearch = new MKSearch();
		mSearch.init(app.mBMapMan, new MKSearchListener() {
			@Override
			public void onGetWalkingRouteResult(MKWalkingRouteResult arg0,
					int arg1) {
			}
			
			@Override
			public void onGetTransitRouteResult(MKTransitRouteResult arg0,
					int arg1) {
			}
			
			@Override
			public void onGetPoiResult(MKPoiResult arg0, int arg1, int arg2) {
			}
			
			@Override
			public void onGetDrivingRouteResult(MKDrivingRouteResult arg0,
					int arg1) {
			}
			
			@Override
			public void onGetBusDetailResult(MKBusLineResult arg0, int arg1) {
			}
			
			@Override
			public void onGetAddrResult(MKAddrInfo result, int error) {
				if (error != 0) {
					Toast.makeText(FindDaiJia.this, "抱歉，未找到结果",
							Toast.LENGTH_SHORT).show();
				}
				if (null != result){
					// Every 市 character is removed from the city name before it is stored. For
					// example, 北京市 becomes 北京.
					String city = result.addressComponents.city.replace("市", "");
					Keeper.putString(getApplicationContext(), "ADDR_CITY", city, "USER_info");
				}
			}
		});
	}
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	private final void initBtn(){
		relocate = (ImageView)findViewById(R.id.relocate);
		relocate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing until a fix has set latitude.
				if (0.0 != latitude && null != mMapView) {
					mMapView.getController().setZoom(mapZoom);
					GeoPoint pt = new GeoPoint((int) (latitude * 1e6),
							(int) (longitude * 1e6));
					mMapView.getController().animateTo(pt);
				}
			}
		});
	}
	
	private final void initList(){
		listView = (PullToRefreshListView)this.findViewById(R.id.driver_list);
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(
						getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				// With this set, a successful result clears the old drivers first, so the refresh
				// replaces the list instead of adding to it.
				onRefreshing = true;
				// Uses the last known coordinates. These are still 0 if no fix has arrived.
				task = new GetDataTask(FindDaiJia.this, latitude, longitude);
				task.execute();
			}
		});
		listView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(FindDaiJia.this, DriverDetail.class);
				// The position counts the pull-to-refresh header row, so 1 is subtracted to get
				// the driverList index. For example, position 1 is the first driver.
				intent.putExtra("DRIVER_ITEM", driverList.get(position - 1));
				Activitys.animToActivity(FindDaiJia.this, intent);
			}
		});
		if (adapter == null){
			ListView actualListView = listView.getRefreshableView();
			adapter = new DriverListAdapter(this, driverList);
			actualListView.setAdapter(adapter);
		}
	}
	
	private static class GetDataTask extends AsyncTask<Void, Void, JSONObject> {
		private double latitude, longitude;
		private WeakReference<FindDaiJia> actRef;
		public GetDataTask(FindDaiJia act, double latitude, double longitude){
			actRef = new WeakReference<FindDaiJia>(act);
			this.latitude = latitude;
			this.longitude = longitude;
		}
		@Override
		protected void onPreExecute() {
			FindDaiJia activity = actRef.get();
			if (null != activity){
				activity.onFinding  = true;
				// The spinner shows only on the map, since the list shows its own pull indicator.
				if (activity.isMap){
					ProgressBarUtil.showProgress(activity);
				}
			}
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			return HttpProxy.getNearbyDriversJson(latitude, longitude);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			FindDaiJia activity = actRef.get();
			if (null != activity){
				activity.onFinding = false;
				ProgressBarUtil.hideProgress(activity);
				
				// A failed or non-zero-status result leaves driverList and the overlays unchanged.
				if (null != result && result.optInt("status") == 0) {
					if (activity.onRefreshing){
						activity.driverList.clear();
						activity.onRefreshing = false;
					}
		
					// 解析json
					JSONArray array = result.optJSONArray("driverlist");
					if (array != null)
						activity.parseJson2List(array);
					
					activity.addAllOverLay();
				}
	
				// The adapter is notified on every outcome, so the list matches its data when it is
				// shown; the pull spinner ends only while the list is visible.
				if (null != activity.adapter){
					activity.adapter.notifyDataSetChanged();
				}
				if (!activity.isMap) {
					activity.listView.onRefreshComplete();
				} 
				
				// Clears the field so Back no longer cancels a finished task.
				activity.task = null;
			}
			super.onPostExecute(result);
		}
	}
	
	private final void pauseList(){
		listView.setVisibility(View.GONE);
		// Frees the adapter's cached memory while the list is hidden.
		adapter.clearMemoryCache();
	}
	
	private final void resumeList(){
		isMap = false;
		listView.setVisibility(View.VISIBLE);
	}
	
	private final void pauseMap(){
		mMapView.setVisibility(View.GONE);
		relocate.setVisibility(View.GONE);

		// Stops location updates and the map manager so nothing is tracked while the list is shown
		// or the screen is paused.
		app.mBMapMan.getLocationManager().removeUpdates(mLocationListener);
		mLocationOverlay.disableMyLocation();
		mLocationOverlay.disableCompass();
		app.mBMapMan.stop();
	}
	
	private final void resumeMap(){
		isMap = true;
		mMapView.setVisibility(View.VISIBLE);
		relocate.setVisibility(View.VISIBLE);

		mLocationOverlay.enableMyLocation();
		mLocationOverlay.enableCompass();
		app.mBMapMan.getLocationManager().enableProvider(1);
		app.mBMapMan.getLocationManager().requestLocationUpdates(mLocationListener);
		// Redraws driver markers in case the drivers were loaded while the list was shown.
		addAllOverLay();
		app.mBMapMan.start();
	}
	
	private final void parseJson2List(JSONArray in){
		JSONObject json = null;
		if (in != null) {
			// Any entry that cannot be read as an object is logged and skipped. Fields missing
			// from an entry take the opt defaults instead of failing.
			for (int i = 0; i < in.length(); ++i) {
				try {
					json = in.getJSONObject(i);
				} catch (JSONException e) {
					e.printStackTrace();
					json = null;
				}
				// 将json中的各个域解析出来
				if (json != null) {
					L.logi("mapZoom",mapZoom);
					Driver item = new Driver(json.optString("icon"),
							json.optString("name"),
							json.optString("hometown"),
							json.optString("phone"),
							json.optString("license"), 
							json.optInt("id"), 
							json.optInt("state"), 
							json.optInt("number"),
							json.optInt("year"),
							json.optInt("authed"),
							json.optDouble("latitude"), 
							json.optDouble("longitude"), 
							(float) json.optDouble("eval"), 
							(float) json.optDouble("distance"),
							json.optInt("car"));

					L.logi("item name", item.name);
					driverList.add(item);
				}
			}
		}
	}
	
	private final long waitTime = 2000;
	private long touchTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean val = true;
		// Back only cancels a fetch that is in flight. Otherwise it keeps its default behaviour.
		if (event.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_BACK == keyCode &&  onFinding){
			onFinding = false;
			if (task != null){
				task.cancel(true);
			}
			ProgressBarUtil.hideProgress(this);
			// A cancelled task never reaches onPostExecute, so the refresh flag and the spinner
			// are reset here.
			onRefreshing = false;
			listView.onRefreshComplete();
		} else {
			val = super.onKeyDown(keyCode, event);
		}
		
		return val;
	}
	private final void addAllOverLay(){
		// The list is rebuilt from scratch, because clear also removes the location overlay. With
		// no drivers only the location overlay stays.
		if (null != driverList && driverList.size() != 0) {
			IItemizedOverlay itemizedOverlay = new IItemizedOverlay(this, driverList);
			List<Overlay> overlays = mMapView.getOverlays(); 
			if (overlays != null) { 
				overlays.clear(); 
				overlays.add(mLocationOverlay); 
				overlays.add(itemizedOverlay); 
			} 
		} else {
			mMapView.getOverlays().clear();
			mMapView.getOverlays().add(mLocationOverlay);
		}
		
		// Forces the map to redraw with the new overlay list.
		mMapView.invalidate(); 
	}
}
