/*
 * Shows one text article whose title and server key come from the ABOUT_WHICH intent extra. Each
 * onStart launches GetDataTask, which fetches the article for that key in the background. It fills
 * the text view with the article's content, or with built-in fallback text when the reply is
 * missing or reports a non-zero status. The task reaches the activity through a weak reference and
 * writes onAbouting and task back on the UI thread. initTitle must run before initWhich, which
 * sets text on the title view that initTitle looks up.
 */
package com.torteria.daijia.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torteria.daijia.R;
import com.torteria.daijia.anim.Activitys;
import com.torteria.daijia.net.HttpProxy;
import com.torteria.daijia.util.ProgressBarUtil;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class About extends Activity {
	private TextView title;
	private TextView text;
	private GetDataTask task;
	/**
	 * True from onPreExecute until onPostExecute or a Back press; while true, Back cancels the
	 * load instead of leaving the screen.
	 */
	private boolean onAbouting;

	/**
	 * Article key sent to the server; initWhich overwrites it in onCreate, before onStart builds
	 * the task from it.
	 */
	private String cusid = "about";
	private int which;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_about_daijia);
		initTitle();
		this.text = (TextView) findViewById(R.id.about_text);
		initWhich();
		
	}

	@Override
	protected void onStart() {
		super.onStart();

		// A new task is built on each start because an AsyncTask instance can execute only once.
		task = new GetDataTask(this, cusid);
		task.execute();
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
		// The running request is cancelled; onStart loads the article again.
		if (task != null) {
			task.cancel(true);
		}
		task = null;
		ProgressBarUtil.hideProgress(this);
		super.onStop();
	}

	private final void initTitle() {
		title = (TextView) findViewById(R.id.titlebar_text);

		Button left = (Button) findViewById(R.id.titlebar_btn_l);
		left.setVisibility(View.VISIBLE);
		left.setText(R.string.back);
		left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Activitys.animFinish(About.this);
			}
		});

	}

	private final void initWhich() {
		// A missing extra yields 0, which falls to the default branch; e.g. 2 gives the star-rule
		// title and key rulestar.
		which = getIntent().getIntExtra("ABOUT_WHICH", 0);
		switch (which) {
		case 1:
			title.setText(R.string.about_serv_daijia);
			cusid = "aboutd";
			break;
		case 2:
			title.setText(R.string.about_star);
			cusid = "rulestar";
			break;
		case 3:
			title.setText(R.string.about_serv_rule);
			cusid = "rulesev";
			break;
		case 0:
		default:
			title.setText(R.string.about_daijia);
			cusid = "about";
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// Consumes only the Back press made while loading; the next Back reaches super and closes
		// the activity.
		if (event.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_BACK == keyCode
				&& onAbouting) {
			onAbouting = false;
			if (task != null) {
				task.cancel(true);
			}
			ProgressBarUtil.hideProgress(this);
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	};

	private static class GetDataTask extends AsyncTask<Void, Void, JSONObject> {

		private WeakReference<About> actRef;
		private String cusid;

		public GetDataTask(About act, String cusid) {
			actRef = new WeakReference<About>(act);
			this.cusid = cusid;
		}

		@Override
		protected void onPreExecute() {
			About activity = actRef.get();
			if (activity != null) {
				activity.onAbouting = true;
				ProgressBarUtil.showProgress(activity);
			}
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			// Runs off the UI thread and uses only the key copied at construction, never the
			// activity.
			return HttpProxy.getArticle(cusid);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			About activity = actRef.get();

			if (activity != null) {
				activity.onAbouting = false;
				ProgressBarUtil.hideProgress(activity);
				// optInt gives 0 for a missing status, so a reply without that field counts as
				// success and shows content, or empty text if content is absent.
				if (result == null || result.optInt("status") != 0) {
					activity.text
							.setText("关于SO代驾：\n一、“搜代驾”——指尖上的代驾\n“搜代驾”是一款应用手机客户端方便地定位附近代驾司机的软件，是帮客户迅速找到代驾司机的助手。\n二、代驾司机的找活儿利器\n“搜代驾”又是迄今唯一一款对代驾司机开放的软件，代驾司机可以免费下载安装，是代驾司机的找活利器，深受广大代驾司机喜爱。使用软件的的代驾司机人数越多多，代驾司机对整个城市的覆盖越广，客户才能够随时随地找到距离更近的代驾，更加方便、更多选择。\n三、客户功能展示\n通过地图显示附近代驾司机信息\n通过列表显示附近代机司机信息\n显示代驾司机个人详细资料，包括驾龄、代驾次数、服务星级、客户评价等\n呼叫代驾司机\n对代驾司机的服务进行评价\n四、代驾司机使用\n软件下载到手机后，轻松切换到代驾司机界面，使用方便。\n五、搜代驾服务价格,详细请看价格表");
				} else {
					activity.text.setText(result.optString("content"));
				}
				activity.task = null;
			}
			super.onPostExecute(result);
		}

	}

}
