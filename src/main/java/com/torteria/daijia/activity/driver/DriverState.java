/*
 * Shows a driver's status screen, where the driver toggles whether they have a car, starts an
 * order by typing a customer's phone number, and leaves. Each onStart reloads the driver id and
 * uuid from the "driver_info" store and sends the saved car flag to the server with CarTask.
 * OrderTask and CarTask run the network calls off the main thread and report back through weak
 * references. The onCaring and onOrdering flags and the button clickability are set around these
 * calls, so the back key can cancel them. While the screen is resumed, Baidu location updates are
 * on, and each fix is uploaded by LocateTask until one upload succeeds.
 */
package com.torteria.daijia.activity.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.LocationListener;
import com.torteria.daijia.R;
import com.torteria.daijia.anim.Activitys;
import com.torteria.daijia.app.IApp;
import com.torteria.daijia.app.Keeper;
import com.torteria.daijia.net.HttpProxy;
import com.torteria.daijia.service.SOService;
import com.torteria.daijia.util.InputUtil;
import com.torteria.daijia.util.L;
import com.torteria.daijia.util.ProgressBarUtil;
import com.torteria.daijia.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class DriverState extends Activity {

	/**
	 * Dialog id handled by onCreateDialog. TO_AUTH is used both as the auth-dialog id in
	 * onCreateDialog and as a Handler message code in handleMessage.
	 */
	private static final int DIALOG_PHONE = 2;
	private static final int TO_AUTH = 100;
	
	private Button carBtn;
	private Button state;
	private Button off;

	private TextView idText;
	private TextView stateText;
	private TextView carText;

	private String uuid;
	private String id;
	private String phone;
	
	/**
	 * 1 means the driver has a car and 0 means no car; the same value is persisted under
	 * "driverHAVECAR".
	 */
	private int hasCar = 0;
	/**
	 * True while a CarTask or OrderTask is pending. While either is true, onKeyDown makes the back
	 * key cancel work instead of counting toward exit.
	 */
	private boolean onCaring = false;
	private boolean onOrdering = false;
	/**
	 * Cleared in onResume and set only after a successful location upload. Until then, every
	 * location fix starts a new LocateTask.
	 */
	private boolean located = false;
	
	private OrderTask task;
	private CarTask carTask;
	
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TO_AUTH:
				// A TO_AUTH message opens the phone dialog, not the auth dialog, so posting it
				// from the order dialog's click handler reopens phone entry.
				showDialog(DIALOG_PHONE);
				break;
			default:
				break;
			}
		}
	};
	
	private LocationListener mLocationListener;
	private String longi;
	private String lat;
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driver_state);
		initTitle();
		initViews();
		initLocator();
	}
	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		initData();
		// The auth prompt appears only on the first start for an unauthenticated driver. The flag
		// is cleared before the dialog shows, so it never appears a second time, even if the
		// driver dismisses it.
		if(Keeper.getBoolean(getApplicationContext(), "DRIVER_FIRST_LOG", true, 
				"driver_info") && Keeper.getInt(getApplicationContext(), 
						"DRIVERAUTHED", 0, "driver_info") == 0){
			Keeper.putBoolean(getApplicationContext(), "DRIVER_FIRST_LOG", 
					false, "driver_info");
			showDialog(TO_AUTH);
		}
	}
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		// Reset on each resume so that the first fix after returning to the screen uploads the
		// location again.
		located = false;
		
		IApp app = (IApp) getApplication();
		app.mBMapMan.getLocationManager().requestLocationUpdates(mLocationListener);
		app.mBMapMan.start();
		
		super.onResume();
		MobclickAgent.onResume(this);
	}
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		IApp app = (IApp) getApplication();
		// Undoes the registration made in onResume, so location updates run only while the screen
		// is in the foreground.
		app.mBMapMan.getLocationManager().removeUpdates(mLocationListener);
		app.mBMapMan.stop();
		
		super.onPause();
		MobclickAgent.onPause(this);
	}
	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		ProgressBarUtil.hideProgress(this);
		// Drops the references but does not cancel the tasks. A task that finishes later still
		// updates this activity if it has not been collected.
		task = null;
		carTask = null;
		super.onStop();
	}
	private final void initTitle(){
		TextView title = (TextView) this.findViewById(R.id.titlebar_text);
		title.setText(R.string.driver_main);
	}
	private final void initViews(){
		carBtn = (Button) findViewById(R.id.dm_btn_car);
		state = (Button) findViewById(R.id.dm_btn_state);
		off = (Button) findViewById(R.id.dm_btn_off);
		idText = (TextView) findViewById(R.id.dm_idcard);
		stateText = (TextView) findViewById(R.id.dm_state);
		carText = (TextView) findViewById(R.id.dm_car);
		
		carBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// The toggle and its persistence happen before the request, and CarTask's result
				// never changes hasCar back. The server receives the value that has already been
				// toggled.
				switchCarState();
				carTask = new CarTask(DriverState.this,uuid, id, hasCar);
				carTask.execute();
			}
		});
		state.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_PHONE);
			}
		});
		off.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				off();
			}
		});
	}
	private final void off(){
		DriverMain dm = null;
		try{
			// The cast throws when the parent is not a DriverMain. The exception is swallowed, dm
			// stays null, and the standalone exit path runs.
			dm = (DriverMain) getParent();
		} catch (Exception e){
		}
		L.logi("null != dm", null != dm);
		finish();
		if(null != dm){
			dm.finish();
		} else {
			// With no DriverMain host, the exit path notifies SOService with this uuid and then
			// kills the whole process.
			ioff();
		}
	}
	private final void ioff(){
		L.logi("ioff");
		Intent intent = new Intent(DriverState.this, SOService.class);
		intent.putExtra("SERVICE_KIND", 101);
		intent.putExtra("uuid", uuid);
		startService(intent);
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	private final void initData(){
		id = Keeper.getString(getApplicationContext(), "driveruserid", 
				"driver_info");
		uuid = Keeper.getString(getApplicationContext(), "uuid", 
				"driver_info");
		idText.setText(id);
		
		// Each start resets the status text to the available state, whatever order was shown
		// before.
		setStateAvail();
		hasCar = Keeper.getInt(getApplicationContext(), "driverHAVECAR", 0, 
				"driver_info");
		if(hasCar == 1){
			setHaveCar();
		} else {
			setNoCar();
		}
		
		// Set here as well as in CarTask.onPreExecute, so the back key can cancel the sync from
		// the moment it is queued.
		onCaring = true;
		carBtn.setClickable(false);
		carTask = new CarTask(DriverState.this,uuid, id, hasCar);
		carTask.execute();
	}
	private final void initLocator(){
		IApp app = (IApp)getApplication();
		if (app.mBMapMan == null) {
			app.mBMapMan = new BMapManager(getApplication());
			app.mBMapMan.init("YOUR_BAIDU_MAP_KEY", new IApp.MyGeneralListener());
		} 
        // Started here even when the manager already existed, and then started again in each
        // onResume.
        app.mBMapMan.start(); 
		mLocationListener = new LocationListener() {
			
			@Override
			public void onLocationChanged(Location location) {
				if (null != location && !located) {
					// Coordinates are kept as strings because LocateTask sends them as text to
					// HttpProxy.updateLocation.
					lat = "" + location.getLatitude();
					longi = "" + location.getLongitude();
					new LocateTask(DriverState.this).execute();
				}
			}
		};
	}
	private final void setStateAvail(){
		stateText.setTextColor(getResources().getColor(R.color.green_word_low));
		stateText.setText("空闲");
	}
	private final void setStateBusy(){
		stateText.setTextColor(Color.RED);
		stateText.setTextColor(getResources().getColor(R.color.red_word_low));
		stateText.setText("服务中");
	}
	private final void setHaveCar(){
		// The button background shows the action the next tap will take, so the "has car" state
		// shows the no-car image.
		carBtn.setBackgroundResource(R.drawable.btn_nocar);
		carText.setTextColor(getResources().getColor(R.color.green_word_low));
		carText.setText("有车");
		Keeper.putInt(getApplicationContext(), "driverHAVECAR", 
				1, "driver_info");
	}
	private final void setNoCar(){
		carBtn.setBackgroundResource(R.drawable.btn_havecar);
		carText.setTextColor(getResources().getColor(R.color.red_word_low));
		carText.setText("无车");
		Keeper.putInt(getApplicationContext(), "driverHAVECAR", 
				0, "driver_info");
	}
	private final void switchCarState(){
		// Flips between exactly 1 and 0. Any other stored value counts as "no car" and becomes 1.
		if(hasCar == 1){
			hasCar = 0;
			setNoCar();
		} else {
			hasCar = 1;
			setHaveCar();
		}
	}
	private final long waitTime = 2000;
    private long touchTime = 0;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if (event.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_BACK == keyCode) {
			// When a request is pending, the first back press only cancels it and re-enables the
			// buttons. OrderTask is cancelled with interruption and CarTask without it.
			if(onCaring || onOrdering){
				onCaring = false;
				onOrdering = false;
				ProgressBarUtil.hideProgress(this);
				carBtn.setClickable(true);
				state.setClickable(true);
				off.setClickable(true);
				if(null != task){
					task.cancel(true);
				}
				if(null != carTask){
					carTask.cancel(false);
				}
			} else{
				long currentTime = System.currentTimeMillis();
	            // Double-press exit works like this: with touchTime 0, a press at 10000 ms shows
	            // the toast and stores 10000. A second press at 11500 ms gives 1500, which is
	            // under 2000, so off() runs. A press at 12500 ms instead gives 2500, which shows
	            // the toast again.
	            if ((currentTime - touchTime) >= waitTime) {
	            	Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
	                touchTime = currentTime;
	            } else {
	            	off();
	            }
			}
		} else 	{
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	private final Dialog createOrderDialog() {
        LayoutInflater factory = LayoutInflater.from(this);
        // Android keeps managed dialogs built through onCreateDialog, so this view and edit
        // survive between showings. The last typed number stays in the field.
        final View textEntryView = factory.inflate(R.layout.dialog_edit, null);
        TextView text = (TextView) textEntryView.findViewById(R.id.dialog_text);
        text.setText(R.string.dialog_order);
        text.setVisibility(View.GONE);
        final EditText edit = (EditText) textEntryView.findViewById(R.id.dialog_edit);
        edit.setInputType(InputType.TYPE_CLASS_PHONE);
        edit.setHint(R.string.hint_phone_user);
        return new AlertDialog.Builder(this)
            .setIcon(R.drawable.phone_icon)
            .setTitle(R.string.dialog_order_title)
            .setView(textEntryView)
            .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					phone = edit.getText().toString();
					String dPhone = Keeper.getString(getApplicationContext(), 
							"DRIVERPHONE", "driver_info");
					// The number must pass InputUtil.isMobile and must differ from the driver's
					// own stored phone. Otherwise a toast shows and no request is sent.
					if(InputUtil.isMobile(phone) && !phone.equals(dPhone)){
						task =  new OrderTask(DriverState.this, uuid, id, phone);
						task.execute();
					} else if(phone.equals(dPhone)){
						ToastUtil.showShortToast(getApplicationContext(), "不能输入司机自己的手机号码！");
						// reopen the phone dialog
						handler.sendEmptyMessage(TO_AUTH);
					} else {
						ToastUtil.showShortToast(getApplicationContext(), "客户手机号码输入有误，请重试！");
					}
				}
			})
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            })
            .create();
    }
	private final Dialog createAuthDialog() {
		return new AlertDialog.Builder(this)      
		.setTitle("提示")   
		.setMessage("请尽快完善认证资料，认证后可开始评定星级！")      
		.setPositiveButton("马上认证",         
			new DialogInterface.OnClickListener() 
			{                
				@Override           
				public void onClick(DialogInterface dialog, int which) 
				{                
					dialog.dismiss();     
					// Closes the prompt and opens the DriverAuth screen.
					Activitys.animToActivity(DriverState.this, DriverAuth.class);
				}             
		})     
		.setNegativeButton("暂不认证",                   
				new DialogInterface.OnClickListener() 
				{               
					@Override        
					public void onClick(DialogInterface dialog, int which) 
					{                  
						dialog.dismiss();              
					}        
		})  
		.create();
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Unknown ids return null, so showDialog has no dialog to display.
		switch (id) {
		case DIALOG_PHONE:
			dialog = createOrderDialog();
			break;
		case TO_AUTH:
			dialog = createAuthDialog();
			break;
		default:
			break;
		}
		return dialog;
	}
	/**
	 * Static and holding only a weak reference, so a pending request does not keep a finished
	 * activity alive. Each callback checks that the activity still exists.
	 */
	private static class OrderTask extends AsyncTask<Void, Void, JSONObject> {
		private WeakReference<DriverState> actRef;
		private String uuid;
		private String id;
		private String phone;
		public OrderTask(DriverState act, String uuid, String id, 
				String phone){
			actRef = new WeakReference<DriverState>(act);
			this.uuid = uuid;
			this.id = id;
			this.phone = phone;
		}
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			DriverState activity = actRef.get();
			if(null != activity){
				// Disables only the order button. The car and exit buttons stay active while the
				// order request runs.
				activity.onOrdering = true;
				activity.state.setClickable(false);
				ProgressBarUtil.showProgress(activity);
			}
			super.onPreExecute();
		}
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected JSONObject doInBackground(Void... params) {
			return HttpProxy.order(uuid, id, phone);
		}
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(JSONObject result) {
			DriverState activity = actRef.get();
			if(null != activity){
				ProgressBarUtil.hideProgress(activity);
				activity.onOrdering = false;
				activity.state.setClickable(true);
				if(null != result){
					// Status 0 saves the returned order id under "ID_ORDER", marks the driver busy
					// and opens DriverSubmitOrder. Status -1 reports a lost login. Any other
					// status is ignored silently.
					if(result.optInt("status") == 0){
						Keeper.putInt(activity, "ID_ORDER",
								result.optInt("id"), "driver_info");
						activity.setStateBusy();
						Activitys.animToActivity(activity, DriverSubmitOrder.class);
					} else if(result.optInt("status") == -1){
						ToastUtil.showShortToast(activity, "尚未登录，请重新登录");
					}
				} else{
					// A null result is reported as a network error, and the order button is
					// already re-enabled, so the driver can try again.
					ToastUtil.showShortToast(activity, "网络异常，请重试！");
				}
			}
			super.onPostExecute(result);
		}
		
	}
	private static class CarTask extends AsyncTask<Void, Void, JSONObject> {
		private WeakReference<DriverState> actRef;
		private String uuid;
		private String id;
		private int hasCar;
			
		public CarTask(DriverState act, String uuid, String id, int hasCar) {
			actRef = new WeakReference<DriverState>(act);
			this.uuid = uuid;
			this.id = id;
			this.hasCar = hasCar;
		}
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			DriverState activity = actRef.get();
			if(null != activity){
				activity.onCaring = true;
				activity.carBtn.setClickable(false);
				ProgressBarUtil.showProgress(activity);
			}
			super.onPreExecute();
		}
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected JSONObject doInBackground(Void... params) {
			// Sends the hasCar value captured when the task was built, not the activity's current
			// field.
			return HttpProxy.carable(uuid, id,  hasCar);
		}
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(JSONObject result) {
			DriverState activity = actRef.get();
			if(null != activity){
				ProgressBarUtil.hideProgress(activity);
				activity.onCaring = false;
				activity.carBtn.setClickable(true);
				if(null != result){
					// Success needs no further work because the UI was updated before the request.
					// A null result shows no message.
					if(result.optInt("status") == 0){
					} else if(result.optInt("status") == -1) {
						ToastUtil.showShortToast(activity,"尚未登录，请重新登录");
					}
				}
				// Cleared only on completion and only while the activity exists, so onKeyDown can
				// tell whether a car request is still pending.
				activity.carTask = null;
			}
			super.onPostExecute(result);
		}
	}
	private class LocateTask extends AsyncTask<Void, Void, JSONObject> {
		private WeakReference<DriverState> actRef;
			
		public LocateTask(DriverState act) {
			actRef = new WeakReference<DriverState>(act);
		}
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected JSONObject doInBackground(Void... params) {
			// Reads uuid, lat and longi from the enclosing activity when the task runs, so a newer
			// fix that arrives first can replace the coordinates that get sent.
			return HttpProxy.updateLocation(DriverState.this.uuid, lat, longi);
		}
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(JSONObject result) {
			DriverState activity = actRef.get();
			if(null != activity){
				if(null != result){
					// Only status 0 stops further uploads. Any other status shows a retry toast,
					// and the next fix tries again. A null result shows nothing and also leaves
					// located false.
					if(result.optInt("status") == 0){
						activity.located = true;
					} else {
						ToastUtil.showShortToast(activity,"网络异常，请重试！");
					}
				}
			}
			super.onPostExecute(result);
		}
	}
}
