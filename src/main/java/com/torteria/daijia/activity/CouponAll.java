/*
 * Lists the coupons tied to a phone number. Each onStart reads the stored number and starts
 * GetDataTask; with no number, it shows a dialog whose confirm button stores a valid number and
 * starts the same task, and a pull on the list starts it too. The task fetches coupons for phone
 * off the UI thread and, on success, replaces the contents of list, which backs the adapter; a tap
 * opens CouponUse with the chosen Coupon. The activity and the task share onCouponing, which lets
 * Back cancel a load, and onRefreshing, which picks the pull header over the full-screen progress.
 */
package com.torteria.daijia.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torteria.daijia.R;
import com.torteria.daijia.adapter.Coupon;
import com.torteria.daijia.adapter.CouponListAdapter;
import com.torteria.daijia.anim.Activitys;
import com.torteria.daijia.app.Keeper;
import com.torteria.daijia.net.HttpProxy;
import com.torteria.daijia.util.InputUtil;
import com.torteria.daijia.util.ProgressBarUtil;
import com.torteria.daijia.util.ToastUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponAll extends Activity {
	private PullToRefreshListView listView;
	private CouponListAdapter adapter;
	private boolean onRefreshing = false; // 是否是刷新操作
	private GetDataTask task;
	/**
	 * Set from onPreExecute to onPostExecute; while true, Back cancels the load and stops both
	 * progress indicators.
	 */
	private boolean onCouponing;
	/**
	 * Backing list handed to the adapter; item clicks index into it and onPostExecute refills it.
	 */
	private List<Coupon> list = new ArrayList<Coupon>();

	/**
	 * Number sent with each coupon request; set before any task starts.
	 */
	private String phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupon_all);
		// 标题功能
		initTitle();
		// 列表功能
		initList();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, so returning to this screen reloads the coupons, or asks for a
		// number again if none is stored.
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

	@Override
	protected void onStop() {
		task = null;
		listView.onRefreshComplete();
		ProgressBarUtil.hideProgress(this);
		super.onStop();
	}

	// 标题功能
	private final void initTitle() {
		((TextView) findViewById(R.id.titlebar_text)).setText(R.string.coupons);

		Button left = (Button) findViewById(R.id.titlebar_btn_l);
		left.setVisibility(View.VISIBLE);
		left.setText(R.string.back);
		left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Activitys.animFinish(CouponAll.this);
			}
		});

	}

	private final void initPhone() {
		// 提示登陆
		String number = Keeper.getString(this, "SIM_NUMBER", "PHONE_INFO");
		if (!TextUtils.isEmpty(number)) {
			phone = number;
			task = new GetDataTask(this);
			task.execute();
		} else {
			// Dialog 10 is built by onCreateDialog; the task starts only after the user confirms a
			// valid number.
			showDialog(10);
			return;
		}
	}

	// 列表功能
	private final void initList() {
		listView = (PullToRefreshListView) findViewById(R.id.coupon_list);
		// Only pulling down from the top triggers a refresh.
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

		// Set a listener to be invoked when the list should be refreshed.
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

				// Set before the task starts. This makes onPreExecute skip the full-screen
				// progress, since the pull header already shows loading.
				onRefreshing = true;
				task = new GetDataTask(CouponAll.this);
				task.execute();
			}
		});
		listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// Reaching the last row only shows a toast; no further page is loaded.
				ToastUtil.showShortToast(getApplicationContext(), "没有优惠券啦!");
			}
		});
		listView.getRefreshableView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent intent = new Intent(CouponAll.this,
								CouponUse.class);
						// Subtracts one from the click position to get the list index, e.g.
						// position 1 opens list.get(0).
						intent.putExtra("COUPON_ITEM", list.get(position - 1));
						Activitys.animToActivity(CouponAll.this, intent);
					}
				});

		// initList is called only from onCreate, so this creates the adapter once per activity.
		if (adapter == null) {
			ListView actualListView = listView.getRefreshableView();
			adapter = new CouponListAdapter(this, list);
			actualListView.setAdapter(adapter);
		}

	}

	/**
	 * Appends to the current list, which onPostExecute has emptied. A null array adds nothing.
	 */
	private final void parseJson2List(JSONArray array) {
		if (array != null) {
			Coupon item = null;
			JSONObject json = null;
			// A malformed entry is logged and skipped, and the loop goes on with the later
			// entries.
			for (int i = 0; i < array.length(); i++) {
				try {
					json = array.getJSONObject(i);
				} catch (JSONException e) {
					e.printStackTrace();
					json = null;
				}
				if (json != null) {
					// Missing fields become empty strings through optString rather than failing.
					item = new Coupon(json.optString("id"), json.optString("amount"), json.optString("deadline"));
					list.add(item);
				}
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_BACK == keyCode
				&& onCouponing) {
			onCouponing = false;
			onRefreshing = false;
			if (task != null) {
				task.cancel(true);
			}
			ProgressBarUtil.hideProgress(this);
			// Ends the pull animation too, since the load may have been a pull refresh.
			listView.onRefreshComplete();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	};

	/**
	 * 输入电话对话框
	 */
	private final Dialog createSIMPhoneNumDialog() {

		final View textEntryView = LayoutInflater.from(this).inflate(
				R.layout.dialog_edit, null);

		TextView text = (TextView) textEntryView.findViewById(R.id.dialog_text);
		final EditText edit = (EditText) textEntryView
				.findViewById(R.id.dialog_edit);
		// The phone input type only shapes the keyboard; InputUtil.isMobile still checks the text
		// on confirm.
		edit.setInputType(InputType.TYPE_CLASS_PHONE);

		text.setText(R.string.dialog_phonenumber);

		// 弹出输入电话号码的对话框
		return new AlertDialog.Builder(this)
				.setIcon(R.drawable.phone_icon)
				.setTitle(R.string.login)
				.setView(textEntryView)
				.setPositiveButton(R.string.sure,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// 获取输入的号码
								String number = edit.getText().toString();

								if (InputUtil.isMobile(number)) {
									// Storing the number under the same keys initPhone reads means
									// later starts skip the dialog.
									Keeper.putString(CouponAll.this,
											"SIM_NUMBER", number, "PHONE_INFO");
									phone = number;
									task = new GetDataTask(CouponAll.this);
									task.execute();
								} else {
									ToastUtil.showShortToast(CouponAll.this,
											"号码输入有误，请正确输入");
									// The activity keeps the dialog built by onCreateDialog, so
									// the cleared field is what the user sees if it is shown
									// again.
									edit.setText("");
									edit.requestFocus();
								}

							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).create();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Only id 10 builds a dialog; any other id returns null.
		case 10:
			dialog = this.createSIMPhoneNumDialog();
			break;
		default:
			break;
		}
		return dialog;
	}

	private static class GetDataTask extends AsyncTask<Void, Void, JSONObject> {

		/**
		 * The activity is reached through a weak reference, so a pending request does not keep a
		 * closed activity from being collected.
		 */
		private WeakReference<CouponAll> actRef;

		public GetDataTask(CouponAll act) {
			actRef = new WeakReference<CouponAll>(act);
		}

		@Override
		protected void onPreExecute() {
			CouponAll activity = actRef.get();
			if (activity != null) {
				activity.onCouponing = true;
				if (!activity.onRefreshing) {
					ProgressBarUtil.showProgress(activity);
				}
			}
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			CouponAll activity = actRef.get();
			// Reads phone from the background thread; if the activity is gone, no request is made
			// and the result is null.
			return activity == null ? null : HttpProxy.getCoupon(activity.phone);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			CouponAll activity = actRef.get();

			if (activity != null) {
				activity.onCouponing = false;
				ProgressBarUtil.hideProgress(activity);
				// A null result or non-zero status leaves the list as it was. The adapter is still
				// notified and the pull animation still ends.
				// Every successful reply holds all the coupons, so it replaces the list.
				if (result != null && result.optInt("status") == 0) {
					activity.list.clear();
					// The coupons arrive under the key driverlist.
					JSONArray array = result.optJSONArray("driverlist");
					if (array != null) {
						activity.parseJson2List(array);
					}
				}
				if (activity.adapter != null)
					activity.adapter.notifyDataSetChanged();
				// Reset here so the next load that is not a pull shows the full-screen progress
				// again.
				activity.onRefreshing = false;
				activity.listView.onRefreshComplete();
				activity.task = null;
			}
			super.onPostExecute(result);
		}

	}
}
