/*
 * Shows the service's price table for one city. On each resume it settles on a city: the one
 * already set or picked, then the stored ADDR_CITY value, and failing both a device location that
 * the map SDK turns into an address. It then sets the titles and starts GetDataTask, whose JSON
 * result fills up to four price rows and a rule text through initText. The picker's answer comes
 * back in onActivityResult, which runs before onResume, so the next resume shows and fetches it.
 * The onPricing flag and the task field are shared with the task so the back key can cancel a
 * pending request.
 */
package com.torteria.daijia.activity;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKGeocoderAddressComponent;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.torteria.daijia.R;
import com.torteria.daijia.app.IApp;
import com.torteria.daijia.app.Keeper;
import com.torteria.daijia.net.HttpProxy;
import com.torteria.daijia.util.InputUtil;
import com.torteria.daijia.util.L;
import com.torteria.daijia.util.ProgressBarUtil;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class Price extends Activity {
	
	/**
	 * Request code for the city picker; onActivityResult acts only on results that carry it.
	 */
	private static final int TO_PICK = 1;
	
	private MKSearch mSearch = null;
	/**
	 * City used both for display and for the price request; "0" stands for the picker's
	 * other-cities choice, which initCity and initText treat specially.
	 */
	private String city;
	private LocationListener mLocationListener;
	private GetDataTask task;
	/**
	 * Set from GetDataTask.onPreExecute until its onPostExecute or a back-key cancel; onKeyDown
	 * consumes the back key only while it is true.
	 */
	private boolean onPricing = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_price);
		initViews();
		L.logi("onCreate");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		L.logi("onResume");
		// A city already set, by an earlier resume or a pick in onActivityResult, is kept; only an
		// empty one is read from preferences.
		if (InputUtil.isEmpty(city)) {
			city = Keeper.getString(getApplicationContext(), "ADDR_CITY",
					"USER_info");
			L.logi("city getString", city);
		}
		
		// With no stored city, the location lookup takes over and its onGetAddrResult starts the
		// request itself; otherwise the titles are set now.
		if(TextUtils.isEmpty(city)) {
			initSearcher();
			L.logi("city initSearcher", city);
		}else {
			initCity(city);
		}
		

		// A new request starts on every resume, so coming back from the picker or another screen
		// refreshes the prices.
		if(!TextUtils.isEmpty(city)) {
			task = new GetDataTask(this, city);
			task.execute();
		}
		
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		// Location updates are removed and the map manager stopped, so positioning runs only while
		// the page is visible; initSearcher starts them again on the next resume if there is still
		// no city.
		mSearch = null;
		IApp app = (IApp) getApplication();
		if (mLocationListener != null && app.mBMapMan != null) {
			app.mBMapMan.getLocationManager().removeUpdates(mLocationListener);
			app.mBMapMan.stop();
		}
		
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onStop() {
		// Only the reference is dropped; a running task still finishes and, through its weak
		// reference, updates this activity if it is still alive.
		task = null;
		ProgressBarUtil.hideProgress(this);
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// Clears the PICK_CITY entry in USER_info when the page ends.
		Keeper.remove(getApplicationContext(), "PICK_CITY",
				"USER_info");
		
		L.logi("city getString", city);
		super.onDestroy();
	}
	
	private final void initViews() {
		TextView title = (TextView) findViewById(R.id.city_text);
		// The city title and the triangle icon next to it both open the picker.
		title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toPickCity();
			}
		});
		
		ImageView triangle = (ImageView) findViewById(R.id.triangle);
		triangle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toPickCity();
			}
		});
	}
	
	/**
	 * Fetches the price JSON for one city off the UI thread. The activity is held weakly, so a
	 * pending request does not keep a closed page in memory, and a result that arrives after the
	 * page is gone is dropped.
	 */
	private static class GetDataTask extends AsyncTask<Void, Void, JSONObject> {
		
		private WeakReference<Price> actRef;
		private String city;
		
		public GetDataTask(Price act, String city) {
			actRef = new WeakReference<Price>(act);
			this.city = city;
		}

		@Override
		protected void onPreExecute() {
			Price activity = actRef.get();
			if(activity != null) {
				activity.onPricing = true;
				ProgressBarUtil.showProgress(activity);
			}
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			return HttpProxy.getPriceJson(city);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			Price activity = actRef.get();
			if(activity != null) {
				activity.onPricing = false;
				ProgressBarUtil.hideProgress(activity);
				if (result != null) {
					// Only status 0 fills the rows; a null result or any other status leaves the
					// earlier rows in place and just hides the progress.
					if (result.optInt("status") == 0) {
						activity.initText(city, result.optString("t1"),
								result.optString("t2"),
								result.optString("t3"),
								result.optString("t4"));
					}
				}
				// Cleared so the back key no longer tries to cancel a finished task.
				activity.task = null;
			}
			
			super.onPostExecute(result);
		}
	}
	
	private final void toPickCity() {
		// The picker opens on the current city, passed as CITY_CURRENT.
		String current = city;
		if(InputUtil.isEmpty(current)) {
			// With no city known the picker opens on this default; the page keeps no city.
			current = "北京";
		}
		Intent intent = new Intent(Price.this, PickCity.class);
		intent.putExtra("CITY_CURRENT", current);
		startActivityForResult(intent, TO_PICK);
	}
	
	private final void initCity(String city) {
		TextView title = (TextView) findViewById(R.id.city_text);
		TextView tableTitle = (TextView) findViewById(R.id.pricetable_title);
		
		// "0" is shown as the other-cities label and any other value as the name itself; the table
		// title is a fixed prefix, the same label and a fixed suffix.
		if(!city.equals("0")) {
			title.setText(city);
		}else {
			title.setText("其它城市");
		}
		
		StringBuilder builder = new StringBuilder("SO代驾");
		if(!city.equals("0")) {
			builder.append(city);
		}else {
			builder.append("其它城市");
		}
		builder.append("服务价格表");
		
		tableTitle.setText(builder.toString());
	}
	
	/**
	 * 初始化百度地图LBS
	 */
	private final void initSearcher() {
		IApp app = (IApp) getApplication();
		if(app.mBMapMan == null) {
			// The manager is created once and kept on the application object, so later calls reuse
			// it.
			app.mBMapMan = new BMapManager(getApplication());
			app.mBMapMan.init("YOUR_BAIDU_MAP_KEY",
					new IApp.MyGeneralListener());
		}
		app.mBMapMan.start();
		
		mSearch = new MKSearch();
		mSearch.init(app.mBMapMan, new MKSearchListener() {

			@Override
			public void onGetWalkingRouteResult(MKWalkingRouteResult result,
					int error) {	}
			
			@Override
			public void onGetTransitRouteResult(MKTransitRouteResult result,
					int error) { }
			
			@Override
			public void onGetPoiResult(MKPoiResult result, int type, int error) {	}
			
			@Override
			public void onGetDrivingRouteResult(MKDrivingRouteResult result,
					int error) { }
			
			@Override
			public void onGetBusDetailResult(MKBusLineResult result, int error) { }
			
			@Override
			public void onGetAddrResult(MKAddrInfo result, int iError) {
				if (iError != 0) {
					Toast.makeText(Price.this, "抱歉，未找到结果", Toast.LENGTH_SHORT)
							.show();
				}
				if (result != null) {
					MKGeocoderAddressComponent address = result.addressComponents;
					initCity(address.city);
					city = address.city.replace("市", "");
					Keeper.putString(getApplicationContext(), "ADDR_CITY", city,
							"USER_info");
					
					if(!TextUtils.isEmpty(city)) {
						task = new GetDataTask(Price.this, city);
						task.execute();
					}
				}
			}
		});
		
		mLocationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				// The SDK point takes integer microdegrees: a latitude of 39.9 becomes 39900000.
				// Each location update sends a new reverse geocode.
				GeoPoint pt = new GeoPoint((int) (location.getLatitude() * 1e6),
						(int) (location.getLongitude() * 1e6));
				mSearch.reverseGeocode(pt);
			}
		};
		app.mBMapMan.getLocationManager().requestLocationUpdates(
				mLocationListener);
		app.mBMapMan.start();
	}
	
	/**
	 * Each of the four tiers is handled alike: an empty value hides its row and divider, and a
	 * non-empty one shows both and sets the text. Rows hidden by one response therefore reappear
	 * when a later response fills them.
	 */
	private final void initText(String city, String t1, String t2, String t3,
			String t4) {
		TextView price1 = (TextView) findViewById(R.id.price_1);
		TextView price2 = (TextView) findViewById(R.id.price_2);
		TextView price3 = (TextView) findViewById(R.id.price_3);
		TextView price4 = (TextView) findViewById(R.id.price_4);
		
		View price1Layout = findViewById(R.id.ap_layout_t1);
		View price2Layout = findViewById(R.id.ap_layout_t2);
		View price3Layout = findViewById(R.id.ap_layout_t3);
		View price4Layout = findViewById(R.id.ap_layout_t4);
		
		View price1Divider = findViewById(R.id.ap_layout_t1_divider);
		View price2Divider = findViewById(R.id.ap_layout_t2_divider);
		View price3Divider = findViewById(R.id.ap_layout_t3_divider);
		View price4Divider = findViewById(R.id.ap_layout_t4_divider);
		
		if (InputUtil.isEmpty(t1)) {
			price1Layout.setVisibility(View.GONE);
			price1Divider.setVisibility(View.GONE);
		} else {
			price1Layout.setVisibility(View.VISIBLE);
			price1Divider.setVisibility(View.VISIBLE);
			price1.setText(t1);
		}

		if (InputUtil.isEmpty(t2)) {
			price2Layout.setVisibility(View.GONE);
			price2Divider.setVisibility(View.GONE);
		} else {
			price2Layout.setVisibility(View.VISIBLE);
			price2Divider.setVisibility(View.VISIBLE);
			price2.setText(t2);
		}
		
		if (InputUtil.isEmpty(t3)) {
			price3Layout.setVisibility(View.GONE);
			price3Divider.setVisibility(View.GONE);
		} else {
			price3Layout.setVisibility(View.VISIBLE);
			price3Divider.setVisibility(View.VISIBLE);
			price3.setText(t3);
		}

		if (InputUtil.isEmpty(t4)) {
			price4Layout.setVisibility(View.GONE);
			price4Divider.setVisibility(View.GONE);
		} else {
			price4Layout.setVisibility(View.VISIBLE);
			price4Divider.setVisibility(View.VISIBLE);
			price4.setText(t4);
		}
		
		TextView text = (TextView) findViewById(R.id.ap_text);
		
		// City "0" always gets rule text 3. Otherwise rule 2 is used only when both t3 and t4 are
		// empty, and rule 1 is used even when just one of them is set.
		if(city.equals("0")) {
			text.setText(R.string.price_rule3);
		}else
		if(InputUtil.isEmpty(t3) && InputUtil.isEmpty(t4)) {
			text.setText(R.string.price_rule2);
		}else {
			text.setText(R.string.price_rule1);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		L.logi("requestCode", requestCode);
		L.logi("resultCode", resultCode);
		// This runs before onResume, so the city set here is shown and fetched there; the picker's
		// other-cities label is mapped to "0".
		if(requestCode == TO_PICK && resultCode == RESULT_OK) {
			city = data.getStringExtra("PICK_CITY");
			if(city.equals("其它城市")) {
				city = "0";
			}
		}
	}
	
	/**
	 * 点击返回键关闭进度条
	 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean dispatch = true;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
            // 返回键
            case KeyEvent.KEYCODE_BACK:
            	// The first back press during a request cancels it, hides the progress and returns
            	// true so the page stays open; the next press reaches super because the flag is
            	// now cleared.
            	if(onPricing) {
            		onPricing = false;
            		if(task != null) {
            			task.cancel(true);
            		}
            		ProgressBarUtil.hideProgress(this);
            		dispatch = false;
            	}
            	break;
            }
        }
        return dispatch ? super.onKeyDown(keyCode, event) : true;
    }
}
