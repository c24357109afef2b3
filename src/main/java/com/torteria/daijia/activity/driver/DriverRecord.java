/*
 * Shows a driver's service records as a paged pull-to-refresh list, with the driver name and work
 * number from the "driver_info" store above it. Every load runs in GetDataTask, which marks the
 * screen busy, fetches one page and then adds or replaces rows and updates the paging from the
 * server's reply. The first rows received are copied into app.listMsg, and onStart reuses that
 * copy when this screen starts with no rows. Pull down asks for page 1 and clears the copy, pull
 * up asks for curpage, and Back during a load cancels it.
 */
package com.torteria.daijia.activity.driver;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.torteria.daijia.R;
import com.torteria.daijia.adapter.MsgListAdapter;
import com.torteria.daijia.adapter.MsgListItem;
import com.torteria.daijia.anim.Activitys;
import com.torteria.daijia.app.IApp;
import com.torteria.daijia.app.Keeper;
import com.torteria.daijia.net.HttpProxy;
import com.torteria.daijia.util.ProgressBarUtil;
import com.torteria.daijia.util.ToastUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverRecord extends Activity {

	/**
	 * The mode also records paging state: BOTH means more pages may follow, PULL_FROM_START means
	 * the last page has arrived, and onStart starts a load only in BOTH.
	 */
	private PullToRefreshListView listView;

	private IApp app;

	/**
	 * The next page to request, set from the server's curpage and moved up by one unless that page
	 * was the last.
	 */
	private int curpage = 1;
	private int totalPage = 1;
	private static final int PAGESIZE = 15;

	private GetDataTask task;

	/**
	 * onGetting is true from onPreExecute until onPostExecute or Back; onReFreshing marks a
	 * pull-down load, which skips the progress dialog and clears the old rows once the new page
	 * arrives.
	 */
	private boolean onGetting = false, onReFreshing = false;

	private String uuid;

	/**
	 * The adapter shows this list object directly, so it must be changed in place and followed by
	 * notifyDataSetChanged.
	 */
	private ArrayList<MsgListItem> list = new ArrayList<MsgListItem>();
	private MsgListAdapter adapter;

	/**
	 * While true, parseJson2List copies the rows into app.listMsg and then clears the flag, so
	 * only the first page received is cached.
	 */
	private boolean firstData = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driver_record);
		// The cast requires the application class to be IApp and throws otherwise.
		app = (IApp) getApplication();

		initTitle();

		initList();

		initTextView(Keeper.getString(getApplicationContext(), "DRIVERNAME",
				"driver_info"), Keeper.getString(
				getApplicationContext(), "driveruserid",
				"driver_info"));

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Read on every start, so the next load uses the value currently stored.
		uuid = Keeper.getString(getApplicationContext(), "uuid",
				"driver_info");
		// The cache is reused only while this screen has no rows yet. Otherwise, while no load runs
		// and pages remain, the page at curpage is fetched and its rows are appended.
		if (list.isEmpty() && !app.listMsg.isEmpty() && adapter != null) {
			list.addAll(app.listMsg);
			firstData = false;
			// The cache holds page 1, so the next pull up asks for page 2.
			curpage = 2;
			adapter.notifyDataSetChanged();
		} else if (!onGetting && listView.getMode() == PullToRefreshBase.Mode.BOTH) {
			task = new GetDataTask(this, uuid, curpage, PAGESIZE);
			task.execute();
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

	@Override
	protected void onStop() {
		// Setting task to null does not cancel a running load; its onPostExecute still updates
		// this activity while the weak reference holds it.
		ProgressBarUtil.hideProgress(this);
		listView.onRefreshComplete();
		task = null;
		super.onStop();
	}

	private final void initTitle() {
		TextView text = (TextView) findViewById(R.id.titlebar_text);
		text.setText(R.string.serv_record);
		Button right = (Button) findViewById(R.id.titlebar_btn_r);
		right.setVisibility(View.VISIBLE);
		right.setText(R.string.invite_friend);
		right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Activitys.animToActivity(DriverRecord.this,
						DriverInvite.class);
			}
		});
	}

	private final void initTextView(String name, String id) {
		TextView nameT = (TextView) findViewById(R.id.driver_record_name);
		TextView wid = (TextView) findViewById(R.id.driver_record_wid);

		nameT.setText(name);
		wid.setText(initWid(id));

	}

	private final String initWid(String wid) {
		return "工号:  " + wid;
	}

	private final String initName(String name) {
		return "姓名:" + name;
	}

	private final void initList() {
		listView = (PullToRefreshListView) findViewById(R.id.driver_record_list);
		// BOTH from the start lets the first onStart fetch page 1.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {

				String label = DateUtils.formatDateTime(
						getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);

				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				// Set before the task starts so that onPreExecute skips the progress dialog and
				// the incoming page refills the cleared cache.
				onReFreshing = true;
				firstData = true;
				app.listMsg.clear();
				// Page 1 is asked for; the paging changes only when it arrives.
				task = new GetDataTask(DriverRecord.this, uuid, 1,
						PAGESIZE);
				task.execute();

			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				task = new GetDataTask(DriverRecord.this, uuid, curpage,
						PAGESIZE);
				task.execute();

			}
		});

		listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// Shown each time the end of the list scrolls into view.
				ToastUtil.showShortToast(getApplicationContext(), "没有记录啦!");

			}
		});

		if (adapter == null) {
			ListView actualListView = listView.getRefreshableView();
			// Built only once, around the list field, so later changes to list reach the screen.
			adapter = new MsgListAdapter(getApplicationContext(), list);
			actualListView.setAdapter(adapter);
		}

	}

	/**
	 * Adds one MsgListItem per JSON object in array; an entry that is not an object is logged and
	 * skipped, and missing fields become empty strings or 0.
	 */
	private final void parseJson2List(JSONArray array) {
		if (array == null) {
			return;
		}
		JSONObject json = null;
		for (int i = 0; i < array.length(); i++) {
			try {
				json = array.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
				json = null;
			}
			if (json != null) {

				MsgListItem item = new MsgListItem(json.optString("phone"),
						json.optInt("eval"), json.optString("date"),
						json.optString("time"), json.optString("content"));

				list.add(item);
			}
		}

		if (firstData) {
			if (app != null) {
				firstData = false;
				app.listMsg.addAll(list);
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& KeyEvent.KEYCODE_BACK == keyCode
				&& (onGetting || onReFreshing)) {
			onGetting = false;
			onReFreshing = false;
			if (task != null) {
				task.cancel(true);
			}
			ProgressBarUtil.hideProgress(DriverRecord.this);
			listView.onRefreshComplete();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Holds the activity only weakly, so an unfinished request does not keep a closed screen
	 * alive; each callback checks for null.
	 */
	private static class GetDataTask extends
			AsyncTask<Void, Void, JSONObject> {

		private WeakReference<DriverRecord> actRef;

		private String uuid;
		private int curpage;
		private int pageSize;

		public GetDataTask(DriverRecord act, String uuid, int page, int size) {
			actRef = new WeakReference<DriverRecord>(act);
			this.uuid = uuid;
			this.curpage = page;
			this.pageSize = size;
		}

		@Override
		protected void onPreExecute() {
			DriverRecord act = actRef.get();

			if (act != null) {
				act.onGetting = true;
				// A pull already shows its own indicator, so the dialog is only for loads started
				// from onStart.
				if (!act.onReFreshing) {
					ProgressBarUtil.showProgress(act);
				}
			}
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			return HttpProxy.getDriverRecord(uuid, curpage, PAGESIZE);

		}

		@Override
		protected void onPostExecute(JSONObject result) {

			DriverRecord act = actRef.get();
			if (act != null) {

				act.onGetting = false;
				ProgressBarUtil.hideProgress(act);
				// Status 0 means success; a null result or any other status leaves the rows and
				// paging unchanged.
				if (result != null && result.optInt("status") == 0) {
					if (act.onReFreshing) {
						// Clearing here, not when the pull starts, keeps the old rows visible
						// until the new page is ready.
						act.list.clear();
						act.onReFreshing = false;
					}
					JSONArray array = result.optJSONArray("msglist");
					act.totalPage = result.optInt("totalpage");
					act.curpage = result.optInt("curpage");

					// The server's page numbers drive paging. On the last page pull up is turned
					// off; otherwise it is on again and curpage moves on, so curpage 2 of totalpage 5 makes the next
					// pull up ask for page 3. Missing fields read as 0 and 0, which also counts as
					// the last page.
					if (act.curpage == act.totalPage) {
						act.listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					} else {
						act.listView.setMode(PullToRefreshBase.Mode.BOTH);
						act.curpage++;
					}

					if (array != null) {
						act.parseJson2List(array);
					}
					if (act.adapter != null) {
						act.adapter.notifyDataSetChanged();
					}
				}

				// Also runs on failure, so the pull indicator does not keep spinning and Back is not
				// held by a failed refresh.
				act.onReFreshing = false;
				act.listView.onRefreshComplete();
				act.task = null;
			}

			super.onPostExecute(result);
		}

	}

}
