/*
 * Builds the driver's menu screen: each row opens another activity, the swap row goes to
 * MainActivity and closes this one, and the version row runs an update check. Through GetDataTask,
 * the check compares the installed version number from VersionUtil with the one HttpProxy.getVer
 * returns. When the server's version is newer, a dialog appears whose confirm button asks
 * SOService to download the package. The task, onKeyDown and onStop share the onVering flag and
 * the version row's clickable state, so leaving the screen or pressing back stops a check in
 * progress.
 */
package com.torteria.daijia.activity.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.torteria.daijia.R;
import com.torteria.daijia.activity.About;
import com.torteria.daijia.activity.Feedback;
import com.torteria.daijia.activity.MainActivity;
import com.torteria.daijia.anim.Activitys;
import com.torteria.daijia.net.HttpProxy;
import com.torteria.daijia.service.SOService;
import com.torteria.daijia.util.InputUtil;
import com.torteria.daijia.util.ProgressBarUtil;
import com.torteria.daijia.util.ToastUtil;
import com.torteria.daijia.util.VersionUtil;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class DriverMore extends Activity
{
	
	private View ver;
	private GetDataTask task;
	private boolean onVering;
	/**
	 * The installed version as a float; it stays 0.0f when the lookup in initLayout throws, and
	 * then the version row skips the server check.
	 */
	private float versionName = 0.0f;
	/**
	 * Replaced by the server-supplied address after a successful check; downLoadApk passes
	 * whatever this field holds to SOService.
	 */
	private String verAddr = "http://203.0.113.34/d/SOdaijia.apk";
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driver_more);
		initTitle();
		initLayout();
		
		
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
		// Leaving the screen stops a running check, so its dialog or toast cannot appear over
		// another activity.
		if(task!=null)
		{
			task.cancel(true);
		}
		// The cancelled check never reaches onPostExecute, so the item is given back here.
		onVering = false;
		ver.setClickable(true);
		ProgressBarUtil.hideProgress(this);
		super.onStop();
	}
	/**
	 * titletext
	 */
    private final void initTitle()
    {
    	((TextView)findViewById(R.id.titlebar_text)).setText(R.string.more);
    	
    }
    private final void initLayout()
    {
    	View auth = findViewById(R.id.dm_auth);
    	View sevRule = findViewById(R.id.dm_serv_rule);
    	View starRule = findViewById(R.id.dm_star_rule);
    	View announce = findViewById(R.id.dm_announce);
    	View about = findViewById(R.id.dm_about_daijia);
    	View modify = findViewById(R.id.dm_modify);
    	View feedback = findViewById(R.id.dm_feedback);
    	ver = findViewById(R.id.dm_new_version);
    	View swap = findViewById(R.id.dm_swap);
    	TextView verText = (TextView)findViewById(R.id.dm_new_version_text);
    	try
		{
			verText.setText(VersionUtil.getVersionName(getApplicationContext())+"");
		} catch (Exception e)
		{
			e.printStackTrace();
		}
    	modify.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Activitys.animToActivity(DriverMore.this, DriverModify.class);
			}
		});
    	//auth
    	 auth.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Activitys.animToActivity(DriverMore.this, DriverAuth.class);
			}
		});
    	 sevRule.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
                Intent intent = new Intent(DriverMore.this, About.class);
                // ABOUT_WHICH picks which page About shows: 3 here, 2 for the star rule row and 1
                // for the about row.
                intent.putExtra("ABOUT_WHICH", 3);
                Activitys.animToActivity(DriverMore.this, intent);
			}
		});
    	 starRule.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
                Intent intent = new Intent(DriverMore.this, About.class);
                intent.putExtra("ABOUT_WHICH", 2);
                Activitys.animToActivity(DriverMore.this,intent);
			}
		});
    	 about.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
                Intent intent = new Intent(DriverMore.this, About.class);
                intent.putExtra("ABOUT_WHICH", 1);
                Activitys.animToActivity(DriverMore.this, intent);
			}
		});
    	 announce.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Activitys.animToActivity(DriverMore.this, DriverAnnounce.class);
			}
		});
    	 feedback.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Activitys.animToActivity(DriverMore.this, Feedback.class);
			}
		});
    	 swap.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Activitys.animToActivityFinish(DriverMore.this, MainActivity.class);
			}
		});
         // Repeats the lookup above to keep the number for the update check; verText shows it
         // formatted as a float, so 1.2f appears as "1.2".
         try
         {
			versionName = VersionUtil.getVersionName(getApplicationContext());
			verText.setText(versionName+"");
         } catch (Exception e)
         {
			e.printStackTrace();
         }
         ver = findViewById(R.id.dm_new_version);
         ver.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A zero version means the lookup failed, so the row reports the app as current
				// without contacting the server.
				if(versionName!=0.0f)
				{
					task = new GetDataTask(DriverMore.this);
					task.execute();
				}else
				{
					ToastUtil.showShortToast(getApplicationContext(), "您的应用已经是最新版");
				}
			}
		});
    }
    
	/**
	 * 当backbtn只按下时，改变按钮的状态，禁止发送消息
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean flag = true;
		// While a check runs, the back press is consumed to cancel it; since a cancelled task
		// skips onPostExecute, the flag and the row are restored here.
		if(event.getAction()==KeyEvent.ACTION_DOWN&&KeyEvent.KEYCODE_BACK==keyCode&&onVering)
		{
			onVering = false;
			ver.setClickable(true);
			if(task!=null)
			{
				task.cancel(true);
			}
			ProgressBarUtil.hideProgress(DriverMore.this);
		}else
		{
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
    
  /**
   * Called only from GetDataTask.onPostExecute when the server version is higher; declining leaves
   * verAddr updated but starts nothing.
   */
  protected void showUpdataDialog()
   {
	AlertDialog.Builder builer = new AlertDialog.Builder(this) ;
	builer.setTitle("版本升级") ;
	builer.setMessage("检测到新版本，是否更新");
	//当点确定按钮时从服务器上下载新的apk
	builer.setPositiveButton("确定", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				downLoadApk();
			}
		});
	//当点取消按钮时不做任何举动
	builer.setNegativeButton("取消", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
	AlertDialog dialog = builer.create();
	dialog.show();
   }
    /*
     * 从服务器中下载APK
     */
	private final void downLoadApk()
	{
		// The download runs in SOService rather than in this activity, so it continues after this
		// screen closes; 102 is the SERVICE_KIND value passed to that service.
		if(!InputUtil.isEmpty(verAddr))
		{
				ToastUtil.showShortToast(getApplicationContext(), "新版本SO代驾已经在后台开始下载");
				Intent intent = new Intent(DriverMore.this,SOService.class);
				intent.putExtra("SERVICE_KIND", 102);
				intent.putExtra("ADDR_VERSION", verAddr);
				startService(intent);
		}
	}
    
    /**
     * Keeps only a weak reference to the activity, so every UI update is skipped once the activity
     * is gone, while the network call itself still completes.
     */
    private static class GetDataTask extends AsyncTask<Void, Void, JSONObject>
    {
    	private WeakReference<DriverMore> actRef;
    	
    	public GetDataTask(DriverMore act)
		{
			super();
			this.actRef = new WeakReference<DriverMore>(act);
		}

		@Override
		protected void onPreExecute()
		{
			DriverMore activity = actRef.get();
			if(activity!=null)
			{
				activity.onVering = true;
				activity.ver.setClickable(false);
				ProgressBarUtil.showProgress(activity, "正在检测是否有新版本...");
			}
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(Void... params)
		{
			return HttpProxy.getVer();
		}

		@Override
		protected void onPostExecute(JSONObject result)
		{
			DriverMore activity = actRef.get();
			ProgressBarUtil.hideProgress(activity);
			if(activity!=null)
			{
				activity.onVering = false;
				if(result!=null&&result.optInt("status") == 0)
				{
					// The address is stored before the version comparison, so it is kept even when
					// no update is offered.
					activity.verAddr = result.optString("addr");
					// The server value is a double and the local one a float widened to double;
					// for example, local 1.2 and server 1.5 shows the dialog, while server 1.0
					// shows the up-to-date toast.
					if(result.optDouble("ver")>activity.versionName)
					{
						activity.showUpdataDialog();
					}else
					{
						ToastUtil.showShortToast(activity, "您的应用已经是最新版");
					}
				}else
				{
					ToastUtil.showShortToast(activity, "网络异常，请重试");
				}
				// The row is enabled again whatever the outcome, undoing the setClickable(false)
				// in onPreExecute.
				activity.ver.setClickable(true);
				activity.task = null;
			}
			super.onPostExecute(result);
		}
    	
    }
	
}
