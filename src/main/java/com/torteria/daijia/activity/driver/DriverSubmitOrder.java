/*
 * Shows the signed-in driver's current order and lets the driver either finish it or dismiss it
 * with a typed reason, each through a background request that closes the screen on success. Driver
 * id, session uuid and order number are read from the "driver_info" store in onStart and copied
 * into whichever task a button starts. Each task holds the activity only weakly, disables its own
 * button and raises a progress indicator before the request, then restores both and picks a result
 * message afterwards. The onOvering and onDising flags tell the back key whether to cancel a
 * request or open the reason dialog.
 */
package com.torteria.daijia.activity.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torteria.daijia.R;
import com.torteria.daijia.anim.Activitys;
import com.torteria.daijia.app.Keeper;
import com.torteria.daijia.net.HttpProxy;
import com.torteria.daijia.util.ProgressBarUtil;
import com.torteria.daijia.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class DriverSubmitOrder extends Activity {
    /**
     * Dialog id passed to showDialog and matched in onCreateDialog; the title bar button, the
     * dismiss button and the back key all use it.
     */
    private static final int DIALOG_REASON = 1;
    /**
     * Running tasks, or null; kept so the back key can cancel them, and each task sets its own
     * field back to null when it delivers its result.
     */
    private OverTask overTask;
    private DisTask disTask;
    private Button over;
    private Button dis;
    private TextView stateText;
    private TextView carText;
    private TextView orderText;
    private TextView idText;
    private String id;
    private String uuid;
    private int orderId;
    /**
     * True from a task's onPreExecute until its result arrives or the back key cancels it.
     */
    private boolean onOvering = false;
    private boolean onDising = false;

    /**
     * Last reason typed into the dialog; it is copied into the dismiss task when that task is
     * created.
     */
    private String reason = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.driver_order);
	initTitle();
	initViews();
    }

    @Override
    protected void onStart() {
	super.onStart();
	// Loading here rather than in onCreate rereads the stored order each time the screen becomes
	// visible again.
	initData();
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
	// Only the references are dropped; a running task is not cancelled, so it still reports
	// through its weak reference if the activity is reachable. With the references gone, the back
	// key can no longer cancel it.
	overTask = null;
	disTask = null;
	ProgressBarUtil.hideProgress(this);
	super.onStop();
    }

    private final void initTitle() {
	((TextView) findViewById(R.id.titlebar_text)).setText(R.string.driver_order);
	final Button btnL = (Button) findViewById(R.id.titlebar_btn_l);

	btnL.setVisibility(View.VISIBLE);
	btnL.setOnClickListener(new OnClickListener() {
	    public void onClick(View v) {
		// The title-bar button opens the same reason dialog as the dismiss button.
		showDialog(DIALOG_REASON);
	    }
	});

    }

    private final void initViews() {
	over = (Button) findViewById(R.id.do_btn_over);
	dis = (Button) findViewById(R.id.do_btn_dis);
	idText = (TextView) findViewById(R.id.do_idcard);
	stateText = (TextView) findViewById(R.id.do_state);
	carText = (TextView) findViewById(R.id.do_car);
	orderText = (TextView) findViewById(R.id.do_order);
	over.setOnClickListener(new OnClickListener() {
	    public void onClick(View v) {
		// Repeat taps are held off because the task's onPreExecute, which runs inside execute on
		// this thread, makes this button unclickable until the result arrives or the back key
		// restores it.
		overTask = new OverTask(DriverSubmitOrder.this, uuid, id, orderId);
		overTask.execute();
	    }
	});
	dis.setOnClickListener(new OnClickListener() {
	    public void onClick(View v) {
		showDialog(DIALOG_REASON);
	    }
	});
    }

    private final void initData() {
	id = Keeper.getString(getApplicationContext(), "driveruserid", "driver_info");
	uuid = Keeper.getString(getApplicationContext(), "uuid", "driver_info");
	// The order number shows -1 when nothing is stored.
	orderId = Keeper.getInt(getApplicationContext(), "ID_ORDER", -1, "driver_info");
	idText.setText(id);
	orderText.setText(orderId + "");
	// The state label is always shown as in service on this screen.
	setStateBusy();
	// Only a stored value of exactly 1 gives the green car label; a missing value (default 0) or
	// any other number gives the red one.
	if (Keeper.getInt(getApplicationContext(), "driverHAVECAR", 0, "driver_info") == 1) {
	    carText.setTextColor(Color.GREEN);
	    carText.setText("有车");
	} else {
	    carText.setTextColor(Color.RED);
	    carText.setText("无车");
	}
    }

    private final void setStateAvail() {
	stateText.setTextColor(Color.GREEN);
	stateText.setText("空闲");
    }

    private final void setStateBusy() {
	stateText.setTextColor(Color.RED);
	stateText.setText("服务中");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	// The back key never finishes the activity itself. It either cancels a pending request or opens
	// the reason dialog. Other keys keep their default handling.
	if (event.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_BACK == keyCode) {
	    // cancel(false) lets the request finish but, as AsyncTask works, keeps onPostExecute from
	    // running. That is why flags, progress and clickability are restored here, and the screen
	    // stays open whatever the server answered.
	    if (onOvering || onDising) {
		onOvering = false;
		onDising = false;
		ProgressBarUtil.hideProgress(this);
		over.setClickable(true);
		dis.setClickable(true);
		if (overTask != null) {
		    overTask.cancel(false);
		}
		if (disTask != null) {
		    disTask.cancel(false);
		}
	    } else {
		showDialog(DIALOG_REASON);
	    }
	}
	return KeyEvent.KEYCODE_BACK == keyCode || super.onKeyDown(keyCode, event);
    }

    /**
     * Built once per activity: the Activity keeps dialogs made in onCreateDialog and reuses them,
     * so later shows reuse the same EditText with the text it last held.
     */
    private final Dialog createReasonDialog() {
	LayoutInflater factory = LayoutInflater.from(this);
	final View textEntryView = factory.inflate(R.layout.dialog_edit, null);
	TextView text = (TextView) textEntryView.findViewById(R.id.dialog_text);
	final EditText edit = (EditText) textEntryView.findViewById(R.id.dialog_edit);
	edit.setInputType(InputType.TYPE_CLASS_TEXT);
	text.setText(R.string.dialog_reason);
	return new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon).setTitle(R.string.dialog_reason_title)
		.setView(textEntryView)
		.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
			reason = edit.getText().toString();
			if (TextUtils.isEmpty(reason)) {
			    reason = "";
			}
			// The positive button always starts the dismiss task, so an empty reason is sent as an
			// empty string; the negative button only closes the dialog.
			disTask = new DisTask(DriverSubmitOrder.this, uuid, id, reason, orderId);
			disTask.execute();
		    }
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    }

		}).create();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
	Dialog dialog = null;
	// Only DIALOG_REASON produces a dialog; any other id yields null.
	switch (id) {
	case DIALOG_REASON:
	    dialog = createReasonDialog();
	    break;
	default:
	    break;
	}
	return dialog;
    }

    /**
     * Sends the dismiss request with the reason and closes the activity on success; the weak
     * reference means the background work does not keep a finished activity alive.
     */
    private static class DisTask extends AsyncTask<Void, Void, JSONObject> {
	private WeakReference<DriverSubmitOrder> actRef;
	private String uuid;
	private String id;
	private String reason;
	private int orderId;

	public DisTask(DriverSubmitOrder act, String uuid, String id, String reason, int orderId) {
	    actRef = new WeakReference<DriverSubmitOrder>(act);
	    this.uuid = uuid;
	    this.id = id;
	    this.reason = reason;
	    this.orderId = orderId;
	}

	@Override
	protected void onPreExecute() {
	    // A null referent means the activity is gone, so the UI steps are skipped but the request
	    // still runs.
	    DriverSubmitOrder activity = actRef.get();
	    if (activity != null) {
		activity.onDising = true;
		activity.dis.setClickable(false);
		ProgressBarUtil.showProgress(activity);
	    }
	    super.onPreExecute();
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
	    return HttpProxy.disOrder(uuid, id, orderId, reason);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
	    DriverSubmitOrder activity = actRef.get();
	    if (activity != null) {
		ProgressBarUtil.hideProgress(activity);
		activity.onDising = false;
		activity.dis.setClickable(true);
		// optInt gives 0 when status is missing or not a number, so such a reply also finishes the
		// screen. -1 shows the not-logged-in message, and a null reply or any other code shows the
		// network message.
		if (result != null && result.optInt("status") == 0) {
		    Activitys.animFinish(activity);
		} else if (result != null && result.optInt("status") == -1) {
		    ToastUtil.showShortToast(activity, "尚未登录，请重新登录");
		} else {
		    ToastUtil.showShortToast(activity, "网络异常，请重试！");
		}
		// Clearing the reference tells the back key there is nothing left to cancel.
		activity.disTask = null;
	    }
	    super.onPostExecute(result);
	}
    }

    /**
     * Same flow as DisTask but for the finish request, with no reason, using onOvering and the
     * over button.
     */
    private static class OverTask extends AsyncTask<Void, Void, JSONObject> {
	private WeakReference<DriverSubmitOrder> actRef;
	private String uuid;
	private String id;
	private int orderId;

	public OverTask(DriverSubmitOrder act, String uuid, String id, int orderId) {
	    actRef = new WeakReference<DriverSubmitOrder>(act);
	    this.uuid = uuid;
	    this.id = id;
	    this.orderId = orderId;
	}

	@Override
	protected void onPreExecute() {
	    DriverSubmitOrder activity = actRef.get();
	    if (activity != null) {
		activity.onOvering = true;
		activity.over.setClickable(false);
		ProgressBarUtil.showProgress(activity);
	    }
	    super.onPreExecute();
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
	    // Runs off the UI thread; the reply, possibly null, is sorted out in onPostExecute.
	    return HttpProxy.orderFin(uuid, id, orderId);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
	    DriverSubmitOrder activity = actRef.get();
	    if (activity != null) {
		ProgressBarUtil.hideProgress(activity);
		activity.onOvering = false;
		activity.over.setClickable(true);
		if (result != null && result.optInt("status") == 0) {
		    Activitys.animFinish(activity);
		} else if (result != null && result.optInt("status") == -1) {
		    ToastUtil.showShortToast(activity, "尚未登录，请重新登录");
		} else {
		    ToastUtil.showShortToast(activity, "网络异常，请重试！");
		}
		activity.overTask = null;
	    }
	    super.onPostExecute(result);
	}
    }
}
