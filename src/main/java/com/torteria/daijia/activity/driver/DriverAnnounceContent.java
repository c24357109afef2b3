/*
 * Shows one announcement's title and body. The title comes from the intent extra set by the list
 * screen. The body is fetched by a GetDataTask, which calls HttpProxy.getArtContent with the id
 * extra and writes the "content" field into the text view. onStart starts a fetch each time the
 * screen becomes visible, and onStop cancels it. Back during a fetch cancels it and keeps the
 * screen open.
 */
package com.torteria.daijia.activity.driver;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torteria.daijia.R;
import com.torteria.daijia.anim.Activitys;
import com.torteria.daijia.net.HttpProxy;
import com.torteria.daijia.util.InputUtil;
import com.torteria.daijia.util.ProgressBarUtil;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class DriverAnnounceContent extends Activity
{
	private TextView contentTextView;
	private boolean onGetting;
	private GetDataTask task;
	private String id;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driver_announce_content);
		initTitle();
		contentTextView = (TextView) findViewById(R.id.dac_content);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Intent mIntent = getIntent();
		id = mIntent.getStringExtra("ANNOUNCEID");
		final String title = mIntent.getStringExtra("ANNOUNCETITLE");
		// An empty or missing title leaves the title view as the layout defines it.
		if (!InputUtil.isEmpty(title))
		{
			final TextView titleTextView = (TextView) findViewById(R.id.dac_title);
			titleTextView.setText(title);
		}
		task = new GetDataTask(this, id);
		task.execute();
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
		// The running request is cancelled; onStart fetches the content again.
		if (task != null)
		{
			task.cancel(true);
		}
		task = null;
		ProgressBarUtil.hideProgress(this);
		super.onStop();
	}

	private final void initTitle()
	{
		// 标题栏文本显示
		final TextView title = (TextView) findViewById(R.id.titlebar_text);
		title.setText("司机公告");
		// 标题栏返回按钮
		final Button backBtn = (Button) findViewById(R.id.titlebar_btn_l);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setText(R.string.back);
		backBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Activitys.animFinish(DriverAnnounceContent.this);
			}
		});
	}

	/**
	 * 在接口定义的回调方法，用于判断Back键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is consumed only while the content is loading; otherwise the screen closes as
		// usual.
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (KeyEvent.KEYCODE_BACK == keyCode) && (onGetting))
		{
			onGetting = false;
			if (task != null)
			{
				task.cancel(true);
			}
			ProgressBarUtil.hideProgress(this);
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/**
	 * Holds the activity weakly so a slow request does not keep a closed screen alive.
	 */
	private static class GetDataTask extends AsyncTask<Void, Void, JSONObject>
	{
		private WeakReference<DriverAnnounceContent> actRef;
		private String id;

		public GetDataTask(DriverAnnounceContent act, String id)
		{
			actRef = new WeakReference<DriverAnnounceContent>(act);
			this.id = id;
		}

		@Override
		protected void onPreExecute()
		{
			final DriverAnnounceContent act = actRef.get();
			if (act != null)
			{
				act.onGetting = true;
				ProgressBarUtil.showProgress(act);
			}
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(Void... params)
		{
			return HttpProxy.getArtContent(id);
		}

		@Override
		protected void onPostExecute(JSONObject result)
		{
			final DriverAnnounceContent act = actRef.get();
			if (act != null)
			{
				act.onGetting = false;
				ProgressBarUtil.hideProgress(act);
				if (result != null)
				{
					// Only a status 0 response replaces the text. On failure the view keeps
					// whatever it showed before.
					if (result.optInt("status") == 0)
					{
						act.contentTextView.setText(result.optString("content"));
					}
				}
				// Clearing the reference lets onStop and onKeyDown skip cancelling a task that has
				// already finished.
				act.task = null;
			}
			super.onPostExecute(result);
		}
	}
}
