/*
 * Shows the drivers bound to the user's phone number as a paged, pull-to-refresh list. On each
 * start the stored number is read. Without one, a managed dialog asks for it; with one, the list
 * is filled from the application-wide cache or by a GetDataTask for the current page. Each
 * GetDataTask flags the activity as loading, fetches one page off the main thread, then appends
 * the parsed rows to the adapter's list, moves the page counter and turns pull-up on or off. Back
 * during a load cancels it, and the first page parsed after a reset is copied into the cache.
 */
package com.torteria.daijia.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torteria.daijia.R;
import com.torteria.daijia.adapter.DriverSev;
import com.torteria.daijia.adapter.MyDriverListAdapter;
import com.torteria.daijia.anim.Activitys;
import com.torteria.daijia.app.IApp;
import com.torteria.daijia.app.Keeper;
import com.torteria.daijia.net.HttpProxy;
import com.torteria.daijia.util.InputUtil;
import com.torteria.daijia.util.ProgressBarUtil;
import com.torteria.daijia.util.ToastUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查看已绑定司机列表
 */
public class MyDaiJia extends Activity {
	/**
	 * Rows asked for per request.
	 */
	private static final int PAGESIZE = 15;

	private IApp app;
	private MyDriverListAdapter adapter;
	/**
	 * Next page that a pull-up or an initial load asks for. After each successful response it
	 * becomes the server's current page, plus one unless that page was the last.
	 */
	private int curpage = 1;
	private int totalPage = 1;
	/**
	 * True from a task's onPreExecute until its onPostExecute or a Back cancel; initPhone starts
	 * no load while it is set.
	 */
	private boolean onGetting = false;// 用于处理返回时取消任务
	/**
	 * Set on pull-down until its response. A successful one clears the list before appending, and
	 * no progress overlay is shown.
	 */
	private boolean onReFreshing = false;
	/**
	 * Null until a number is read from storage or entered in the dialog; every request sends it.
	 */
	private String phone = null;

	/**
	 * The same list object backs the adapter, so rows change by mutating it and then calling
	 * notifyDataSetChanged.
	 */
	private ArrayList<DriverSev> list = new ArrayList<DriverSev>();
	private PullToRefreshListView listView;
	private GetDataTask task;
	/**
	 * True until one page has been parsed after a start or a pull-down; that parse copies the
	 * whole list into the app cache.
	 */
	private boolean firstData = true;
	private ImageView nullImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_daijia);
		app = (IApp) getApplication();

		initTitle();
		initList();

		nullImage = (ImageView) findViewById(R.id.my_daijia_null);
	}

	@Override
	protected void onStart() {
		super.onStart();
		initPhone();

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
	 * Only the reference is dropped. The request keeps running, and its onPostExecute still
	 * updates this activity if the activity is still reachable. Progress and the refresh indicator
	 * are hidden here, since they would otherwise stay up until that result arrives.
	 */
	@Override
	protected void onStop() {
		task = null;
		ProgressBarUtil.hideProgress(this);
		listView.onRefreshComplete();
		super.onStop();
	}

	/**
	 * Called on every onStart. Returning to the screen with rows already shown does nothing. A new
	 * instance with an empty list copies the cached first page instead of using the network, and
	 * sets firstData false so later pages are not added to the cache again.
	 */
	private final void initPhone() {
		String number = Keeper.getString(this, "SIM_NUMBER", "PHONE_INFO");
		if (!InputUtil.isEmpty(number)) {
			phone = number;
			if (list.isEmpty() && !app.listMyDaiJia.isEmpty() && adapter != null) {
				list.addAll(app.listMyDaiJia);
				firstData = false;
				adapter.notifyDataSetChanged();
			} else if (list.isEmpty() && !onGetting) {
				task = new GetDataTask(this, curpage, PAGESIZE, phone);
				task.execute();
			}
		} else {
			// Dialog 10 is the phone-number prompt built in onCreateDialog.
			showDialog(10);
		}
	}

	private final void initTitle() {
		TextView textView = (TextView) findViewById(R.id.titlebar_text);
		textView.setText(R.string.my_daijia);
		Button button = (Button) findViewById(R.id.titlebar_btn_r);
		button.setVisibility(View.VISIBLE);
		button.setText(R.string.invite_friend);
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Activitys.animToActivity(MyDaiJia.this,
						InviteFriend.class);
			}
		});
	}

	private final void initList() {
		listView = (PullToRefreshListView) findViewById(R.id.my_daijia_list);
		// Pull-down reloads page 1 and pull-up loads the next page. Once the last page arrives,
		// the mode becomes PULL_FROM_START, and an earlier page makes it BOTH again.
		listView.setMode(Mode.BOTH);
		listView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				// Page 1 is asked for. The visible list and the paging change only when a
				// successful response comes back, so a failed refresh keeps the old rows.
				onReFreshing = true;
				firstData = true;
				app.listMyDaiJia.clear();
				task = new GetDataTask(MyDaiJia.this, 1, PAGESIZE,
						phone);
				task.execute();

			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Uses curpage as left by the last response, which already points past the last
				// page shown.
				task = new GetDataTask(MyDaiJia.this, curpage, PAGESIZE,
						phone);
				task.execute();
			}
		});
		listView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// Fires whenever the last row scrolls into view, whatever page is loaded.
				ToastUtil.showShortToast(getApplicationContext(), "没有司机啦!");
			}
		});

		if (adapter == null) {
			ListView actualListView = listView.getRefreshableView();
			adapter = new MyDriverListAdapter(this, list);
			actualListView.setAdapter(adapter);
		}
	}

	/**
	 * Each array element that is an object becomes one DriverSev appended to list. Elements that
	 * fail getJSONObject are skipped, and absent fields fall back to the opt defaults (empty
	 * string, 0, NaN).
	 */
	private final void parseJson2List(JSONArray array) {
		if (array != null) {
			JSONObject json = null;
			for (int i = 0; i < array.length(); i++) {
				try {
					json = array.getJSONObject(i);
				} catch (JSONException e) {
					e.printStackTrace();
					json = null;
				}
				if (json != null) {
					DriverSev sev = new DriverSev(json.optString("icon"),
							json.optString("name"), json.optString("hometown"),
							json.optString("phone"), json.optString("license"),
							json.optInt("id"), json.optInt("state"),
							json.optInt("number"), json.optInt("year"),
							json.optInt("authed"), json.optDouble("latitude"),
							json.optDouble("longitude"),
							(float) json.optDouble("eval"), (float) json
									.optDouble("distance"), json.optInt("car"),
							json.optInt("evalable"), json.optString("sevid"),
							json.optString("time"));
					list.add(sev);
				}
			}

			// Runs once per reset: after a pull-down clears the cache, the refreshed page 1
			// refills it.
			if (firstData) {
				firstData = !firstData;
				app.listMyDaiJia.addAll(list);
			}
		}
	}

	/**
	 * Back is consumed only while a load or refresh runs. A cancelled task gets no onPostExecute,
	 * so the flags, progress and refresh indicator are reset here instead. Without this, onGetting
	 * would stay true and initPhone would never fetch again.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		if (event.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_BACK == keyCode
				&& (onGetting || onReFreshing)) {
			onGetting = false;
			onReFreshing = false;
			if (task != null) {
				task.cancel(true);
			}
			ProgressBarUtil.hideProgress(this);
			listView.onRefreshComplete();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * Builds the phone-number prompt. OK stores a valid mobile number and loads a page if nothing
	 * is shown yet; an invalid number shows a toast and reopens the prompt through handler. Cancel
	 * calls resetTab on the hosting MainActivity, or shows the empty-list image when there is no
	 * parent.
	 */
	private final Dialog createSIMPhoneNumDialog() {
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_edit,
				null);
		final TextView text = (TextView) view.findViewById(R.id.dialog_text);
		final EditText edit = (EditText) view.findViewById(R.id.dialog_edit);
		edit.setInputType(InputType.TYPE_CLASS_PHONE);
		text.setText(R.string.dialog_phonenumber);
		return new AlertDialog.Builder(this)
				.setIcon(R.drawable.phone_icon)
				.setTitle(R.string.login)
				.setView(view)
				.setPositiveButton(R.string.sure,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								String number = edit.getText().toString();
								if (InputUtil.isMobile(number)) {
									Keeper.putString(MyDaiJia.this, "SIM_NUMBER", number,
											"PHONE_INFO");
									phone = number;
									if (list.isEmpty()) {
										task = new GetDataTask(MyDaiJia.this, curpage,
												PAGESIZE, phone);
										task.execute();
									}
								} else {
									ToastUtil.showShortToast(MyDaiJia.this,
											"手机号码输入有误");
									// Reopens the prompt from a posted message rather than from
									// within this click callback.
									handler.sendEmptyMessage(100);
								}
							}

						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								/* User clicked Cancel */
								MainActivity parent = (MainActivity) getParent();
								if (parent != null) {
									parent.resetTab();
								} else {
									nullImage.setVisibility(View.VISIBLE);
								}
							}
						}).create();
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				showDialog(10);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Managed dialog: the Activity creates it once per id and reuses it on later showDialog calls.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 10:
			dialog = createSIMPhoneNumDialog();
			break;

		default:
			break;
		}
		return dialog;
	}

	/**
	 * Loads one page of drivers. It holds the activity only weakly, so a finished activity can be
	 * collected, and every callback then does nothing.
	 */
	private static class GetDataTask extends AsyncTask<Void, Void, JSONObject> {
		private WeakReference<MyDaiJia> actRef;
		private int curpage;
		private int pageSize;
		private String phone;

		public GetDataTask(MyDaiJia act, int curpage, int pageSize, String phone) {
			actRef = new WeakReference<MyDaiJia>(act);
			this.curpage = curpage;
			this.pageSize = pageSize;
			this.phone = phone;
		}

		@Override
		protected void onPreExecute() {
			MyDaiJia act = actRef.get();
			if (act != null) {
				act.onGetting = true;
				// A pull-down already shows the list's own indicator, so the overlay is skipped.
				if (!act.onReFreshing)
					ProgressBarUtil.showProgress(act);
			}
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			return HttpProxy.getMyDrivers(curpage, PAGESIZE, phone);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			MyDaiJia act = actRef.get();
			if (act != null) {
				act.onGetting = false;
				ProgressBarUtil.hideProgress(act);

				// A null result or any other status leaves the list, the paging and the mode
				// unchanged.
				if (result != null && result.optInt("status") == 0) {
					if (act.onReFreshing) {
						act.list.clear();
						act.onReFreshing = false;
					}

					JSONArray array = result.optJSONArray("driverlist");
					act.totalPage = result.optInt("totalpage");
					act.curpage = result.optInt("curpage");

					// Example: page 1 of totalpage 3 keeps pull-up and sets curpage to 2 for the
					// next pull-up. Page 3 of 3 removes pull-up and leaves curpage at 3. A
					// response missing both fields reads 0 and 0, which also removes pull-up.
					if (act.curpage == act.totalPage) {
						// 去掉上拉
						act.listView.setMode(Mode.PULL_FROM_START);
					} else {
						act.listView.setMode(Mode.BOTH);
						act.curpage++;
					}

					if (array != null) {
						act.parseJson2List(array);
					}
					if (act.adapter != null)
						act.adapter.notifyDataSetChanged();
				}

				// Checked even after a failure, so a failed first load with an empty list shows
				// the empty image.
				if (act.list.isEmpty()) {
					act.nullImage.setVisibility(View.VISIBLE);
				} else {
					act.nullImage.setVisibility(View.GONE);
				}
				// A failed refresh ends too, so Back is not held by it.
				act.onReFreshing = false;
				act.listView.onRefreshComplete();
				act.task = null;
			}
			super.onPostExecute(result);
		}

	}

}
