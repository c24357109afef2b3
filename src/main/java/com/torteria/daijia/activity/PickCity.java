/*
 * Lets the user choose a city and returns it to the caller as the "PICK_CITY" extra with
 * RESULT_OK. The current city from the launching intent is shown above a list of cities. That list
 * comes from the application-wide cache or, while the cache is empty, from a GetCityTask. The task
 * marks the activity as picking, fetches the list off the main thread, and fills both the list and
 * the cache. Back during the fetch cancels it.
 */
package com.torteria.daijia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.torteria.daijia.R;
import com.torteria.daijia.adapter.CityListAdapter;
import com.torteria.daijia.anim.Activitys;
import com.torteria.daijia.app.IApp;
import com.torteria.daijia.net.HttpProxy;
import com.torteria.daijia.util.L;
import com.torteria.daijia.util.ProgressBarUtil;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查找城市
 */
public class PickCity extends Activity {
	private CityListAdapter adapter;
	private ArrayList<String> list = new ArrayList<String>();
	/**
	 * True from the task's onPreExecute until its onPostExecute or a Back cancel; onStart starts
	 * no second fetch while it is set.
	 */
	private boolean onPicking = false;
	private GetCityTask task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pick_city);

		initTitle();
		initCurrentCity();
		initList();
	}

	@Override
	protected void onStart() {
		super.onStart();
		IApp app = (IApp) getApplication();
		// Cities are cached app-wide. The network is used only while that cache is empty and no
		// request runs, and otherwise the cache is copied into the list once.
		if (app.citys.isEmpty() && !onPicking) {
			task = new GetCityTask(this);
			task.execute();
		} else if (list.isEmpty()) {
			list.addAll(app.citys);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * The request is not cancelled here. Its result still fills the list and the cache if the
	 * activity is still reachable.
	 */
	@Override
	protected void onStop() {
		task = null;
		ProgressBarUtil.hideProgress(this);
		super.onStop();
	}

	private final void initTitle() {
		TextView textView = (TextView) findViewById(R.id.titlebar_text);
		textView.setText(R.string.pick_city);
	}

	/**
	 * An empty extra shows a fixed default city, and "0" shows the same label that ends the
	 * fetched list.
	 */
	private final void initCurrentCity() {
		String city = getIntent().getStringExtra("CITY_CURRENT");
		final TextView text = (TextView) findViewById(R.id.pickcity_current);
		if (TextUtils.isEmpty(city)) {
			text.setText("北京");
		} else {
			if(city.equals("0")) {
				text.setText("其它城市");
			} else {
				text.setText(city);
			}
		}
		text.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				toPriceActivty(text.getText().toString());
			}
		});

	}

	private final void initList() {
		ListView listView = (ListView) findViewById(R.id.pickcity_list);
		adapter = new CityListAdapter(getApplicationContext(), list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				toPriceActivty(list.get(position));
			}
		});
	}

	/**
	 * Tapping the current city or any row ends here, and the shown text is sent back unchanged.
	 */
	private final void toPriceActivty(String city) {
		Intent intent = new Intent(PickCity.this, Price.class);
		intent.putExtra("PICK_CITY", city);
		L.logi("city RESULT_OK", city);
		setResult(Activity.RESULT_OK, intent);
		Activitys.animFinish(PickCity.this);
	}

	/**
	 * Each string element is appended, and then the fixed final entry is added after the cities.
	 * The whole list, including that entry, is copied into the app cache, so onStart finds the
	 * cache non-empty next time. Example: ["A","B"] gives the list A, B, then the fixed entry.
	 */
	private final void parseJson2List(PickCity act, JSONArray array) {
		if (array != null) {
			String city = null;
			for (int i = 0; i < array.length(); i++) {
				try {
					city = array.getString(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (city != null) {
					act.list.add(city);
				}
			}
			act.list.add("其它城市");
		}
		IApp app = (IApp) act.getApplication();
		app.citys.addAll(act.list);
	}

	/**
	 * Back is consumed only while fetching. A cancelled task gets no onPostExecute, so onPicking
	 * is reset here. The cache stays empty, so a later start fetches again.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& KeyEvent.KEYCODE_BACK == keyCode && onPicking) {
			onPicking = false;
			if (task != null) {
				task.cancel(true);
			}
			ProgressBarUtil.hideProgress(this);
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * Fetches the city list. It keeps only a weak reference to the activity, so a result that
	 * arrives after the activity is collected is dropped.
	 */
	private static class GetCityTask extends AsyncTask<Void, Void, JSONObject> {
		private WeakReference<PickCity> actRef;

		public GetCityTask(PickCity act) {
			actRef = new WeakReference<PickCity>(act);
		}

		@Override
		protected void onPreExecute() {
			PickCity act = actRef.get();
			if (act != null) {
				act.onPicking = true;
				ProgressBarUtil.showProgress(act);
			}
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			return HttpProxy.availCity();
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			PickCity act = actRef.get();
			if (act != null) {
				act.onPicking = false;
				ProgressBarUtil.hideProgress(act);

				// A null result, a non-zero status or a missing array leaves the list and the
				// cache empty.
				if (result != null && result.optInt("status") == 0) {
					JSONArray array = result.optJSONArray("citylist");
					if (array != null) {
						act.parseJson2List(act, array);
						if (act.adapter != null)
							act.adapter.notifyDataSetChanged();
					}
				}
				act.task = null;
			}
			super.onPostExecute(result);
		}

	}

}
