/*
 * Shows a paged list of announcements fetched over HTTP. Pulling down reloads page 1 and pulling
 * up loads the next page. Each request runs in its own GetDataTask, which calls HttpProxy.getAnno
 * off the UI thread and then, on the UI thread, adds the rows to the shared list, updates curpage
 * and totalPage, and switches the list's pull mode. The activity and the task share the onGetting
 * and onReFreshing flags. A pull-down sets onReFreshing before its task starts, so the task shows
 * no progress dialog and clears the list before adding rows. Tapping a row opens
 * DriverAnnounceContent with that row's id and title.
 */
package com.torteria.daijia.activity.driver;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.torteria.daijia.R;
import com.torteria.daijia.adapter.Announce;
import com.torteria.daijia.adapter.AnnounceListAdapter;
import com.torteria.daijia.anim.Activitys;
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

public class DriverAnnounce extends Activity
{
	private PullToRefreshListView listView;
	private GetDataTask task;
	/**
	 * Page number sent with the next pull-up. After a successful response it becomes the server's
	 * curpage plus one, unless that was the last page: curpage 2 of 5 gives 3, while 5 of 5 stays
	 * 5.
	 */
	private int curpage = 1;
	private int totalPage = 1;
	private static final int PAGESIZE = 15;
	/**
	 * True from a task's onPreExecute until its onPostExecute or a Back press. onStart and
	 * onKeyDown read it.
	 */
	private boolean onGetting = false;
	/**
	 * Set only by a pull-down. It stops the task from showing the progress dialog and makes a
	 * successful result replace the list.
	 */
	private boolean onReFreshing = false;
	private ArrayList<Announce> list = new ArrayList<Announce>();
	private AnnounceListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driver_announce);
		initTitle();
		initList();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Loads only while the list is empty and no load is running, so coming back from an
		// announcement's detail screen keeps the loaded pages and scroll position instead of fetching
		// page 1 again.
		if (list.isEmpty() && !onGetting)
		{
			// The first load uses curpage, which is still 1 here.
			task = new GetDataTask(this, curpage, PAGESIZE);
			task.execute();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop()
	{
		ProgressBarUtil.hideProgress(this);
		listView.onRefreshComplete();
		// The task is only forgotten here, not cancelled. A request that is still running can
		// still update this activity through its weak reference when it finishes.
		task = null;
		super.onStop();
	}

	private final void initTitle()
	{
		// 标题栏文本显示
		final TextView title = (TextView) findViewById(R.id.titlebar_text);
		title.setText(R.string.annouce);
		// 标题栏返回按钮
		final Button backBtn = (Button) findViewById(R.id.titlebar_btn_l);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setText(R.string.back);
		backBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Activitys.animFinish(DriverAnnounce.this);
			}
		});
	}

	private final void initList()
	{
		listView = (PullToRefreshListView) findViewById(R.id.driver_anno_list);
		// BOTH allows pull-down and pull-up. onPostExecute narrows it to PULL_FROM_START once the
		// last page has arrived.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		// 公告列表的刷新
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
		{
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				// 添加最后刷新时间标签
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				onReFreshing = true;
				// A pull-down asks for the first page. Its result replaces the list and the paging
				// instead of adding to them.
				task = new GetDataTask(DriverAnnounce.this, 1, PAGESIZE);
				task.execute();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				// curpage was already advanced past the last loaded page, so this asks for the
				// next unseen page.
				task = new GetDataTask(DriverAnnounce.this, curpage, PAGESIZE);
				task.execute();
			}
		});
		// 如果列表的下拉到底部
		listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener()
		{
			@Override
			public void onLastItemVisible()
			{
				// The mode differs from BOTH only after the last page has loaded, so the toast
				// appears only when there are no more pages.
				if (listView.getMode() != PullToRefreshBase.Mode.BOTH)
				{
					ToastUtil.showShortToast(getApplicationContext(), "没有公告啦!");
				}
			}
		});
		// 具体的公告内容的查看
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId)
			{
				// 列表头部占一个位置
				final Announce anno = list.get(position - 1);
				Intent intent = new Intent(DriverAnnounce.this, DriverAnnounceContent.class);
				intent.putExtra("ANNOUNCEID", anno.id);
				intent.putExtra("ANNOUNCETITLE", anno.title);
				Activitys.animToActivity(DriverAnnounce.this, intent);
			}
		});
		if (adapter == null)
		{
			ListView refreshViewList = listView.getRefreshableView();
			// The adapter wraps the same list object that parseJson2List fills and onPostExecute
			// clears, so notifyDataSetChanged is enough to show changes.
			adapter = new AnnounceListAdapter(this, list);
			refreshViewList.setAdapter(adapter);
		}
	}

	/**
	 * Appends one Announce per array entry in order. An entry that is not a JSON object is
	 * skipped. A missing id, date or title becomes an empty string through optString.
	 */
	private final void parseJson2List(JSONArray array)
	{
		JSONObject object = null;
		if (array != null)
		{
			for (int i = 0; i < array.length(); i++)
			{
				try
				{
					object = array.getJSONObject(i);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					object = null;
				}
				if (null != object)
				{
					final Announce announce = new Announce(object.optString("id"), object.optString("date"), object
							.optString("title"));
					list.add(announce);
				}
			}
		}
	}

	/**
	 * 在接口定义的回调方法，用于判断Back键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is consumed only while a load or refresh is running; in that case it cancels the
		// task and leaves the screen open. Otherwise the default handling closes the activity.
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (KeyEvent.KEYCODE_BACK == keyCode)
				&& (onGetting || onReFreshing))
		{
			onGetting = false;
			onReFreshing = false;
			if (task != null)
			{
				task.cancel(true);
			}
			ProgressBarUtil.hideProgress(this);
			listView.onRefreshComplete();
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/**
	 * Static, and holds the activity only weakly, so a pending request does not keep a closed
	 * activity in memory. Every callback checks that the activity is still there.
	 */
	private static class GetDataTask extends AsyncTask<Void, Void, JSONObject>
	{
		private WeakReference<DriverAnnounce> actRef;
		private int curpage;
		private int pageSize;

		public GetDataTask(DriverAnnounce activity, int curpage, int pageSize)
		{
			actRef = new WeakReference<DriverAnnounce>(activity);
			this.curpage = curpage;
			this.pageSize = pageSize;
		}

		@Override
		protected void onPreExecute()
		{
			final DriverAnnounce activity = actRef.get();
			if (activity != null)
			{
				activity.onGetting = true;
				if (!activity.onReFreshing)
				{
					ProgressBarUtil.showProgress(activity);
				}
			}
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(Void... params)
		{
			// A null result counts as a failure in onPostExecute.
			return HttpProxy.getAnno(curpage, pageSize);
		}

		@Override
		protected void onPostExecute(JSONObject result)
		{
			final DriverAnnounce activity = actRef.get();
			if (activity != null)
			{
				activity.onGetting = false;
				ProgressBarUtil.hideProgress(activity);
				if (result != null)
				{
					// Only status 0 changes the list and the paging. Any other status, or a null
					// result, leaves both as they were.
					if (result.optInt("status") == 0)
					{
						if (activity.onReFreshing)
						{
							// 如果是刷新操作，就清除之前的列表数据源
							activity.list.clear();
							activity.onReFreshing = false;
						}
						final JSONArray array = result.optJSONArray("artlist");
						activity.totalPage = result.optInt("totalpage");
						activity.curpage = result.optInt("curpage");
						// On the last page, pull-up is turned off. Otherwise curpage moves one
						// past the server's page so the next pull-up fetches the following page.
						if (activity.curpage == activity.totalPage)
						{
							activity.listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						}
						else
						{
							activity.listView.setMode(PullToRefreshBase.Mode.BOTH);
							activity.curpage++;
						}
						if (null != array)
						{
							// On a refresh the list was cleared above, so these rows replace the
							// old ones. Otherwise they are appended after the earlier pages.
							activity.parseJson2List(array);
						}
						if (null != activity.adapter)
						{
							activity.adapter.notifyDataSetChanged();
						}
					}
				}
				// A failed refresh ends too, so a later page is appended and Back is not held.
				activity.onReFreshing = false;
				activity.listView.onRefreshComplete();
				activity.task = null;
			}
			super.onPostExecute(result);
		}
	}
}
