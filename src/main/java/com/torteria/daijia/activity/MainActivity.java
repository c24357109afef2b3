/*
 * Hosts a four-tab screen on AbstractMyActivityGroup, where each radio button maps to an index
 * from 1 to 4 and to a child activity (FindDaiJia, MyDaiJia, Price or More) loaded into the
 * container view by setContainerView. onCreate clears stored location data if the ON_OFFING driver
 * flag is set, and offers a dialog to open wireless settings when the network is unavailable. It
 * then marks the user with IS_USER, sets up the radio buttons and selects the tab for the
 * inherited index field. The back key needs two presses within waitTime to finish. On destroy the
 * stored city and coordinates are removed.
 */
package com.torteria.daijia.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Toast;

import com.torteria.daijia.R;
import com.torteria.daijia.app.Keeper;
import com.torteria.daijia.util.CheckUtil;
import com.torteria.daijia.util.L;

public class MainActivity extends AbstractMyActivityGroup{
	private static final String TAB_ACTIVITY_1 = "FindDaiJia";
	private static final String TAB_ACTIVITY_2 = "MyDaiJia";
	private static final String TAB_ACTIVITY_3 = "Price";
	private static final String TAB_ACTIVITY_4 = "More";
	
	/**
	 * Dialog id used by showDialog and onCreateDialog; onCreateDialog returns null for any other
	 * id.
	 */
	private static final int DIALOG_NET = 2;//提示网络
	/**
	 * 是否变成司机
	 */
	private boolean toDriver = false;
	/**
	 * 是否已经检测过网络
	 */
	private boolean checked = false;

	/**
	 * Window in milliseconds for the second back press; touchTime starts at 0, so the first press
	 * always falls outside it.
	 */
	private final long waitTime = 2000;
	private long touchTime = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		L.logi("main oncreate");
		
		// When the driver_info ON_OFFING flag is true, the saved city and coordinates are cleared
		// at startup as well as on destroy.
		if(Keeper.getBoolean(getApplicationContext(), "ON_OFFING", false, "driver_info"))
			onAPPDestroy();
		
		//检查手机网络连接状态
		if (!checked && !CheckUtil.isNetAvailable(getApplicationContext())) {
			// Goes through onCreateDialog, which builds the dialog with createNetDialog.
			showDialog(DIALOG_NET);
		}
		checked = true;

		Keeper.putBoolean(getApplicationContext(), "IS_USER", true, "USER_info");
		initRadioBtns();
		// Picks the tab from the inherited index; any value other than 2, 3 or 4, including 0,
		// falls back to tab 1.
		setTabChecked();
	}

	@Override
	protected void onStart() {
		super.onStart();
		L.logi("main onStart");
	}

	@Override
	protected void onResume() {
		super.onResume();
		L.logi("main onResume");
	}

	@Override
	protected void onDestroy() {
		onAPPDestroy();
		super.onDestroy();
	}
	
	@Override
	protected final void setTabChecked() {
		// Example: index 3 checks tab3 and loads Price under the "Price" id.
		switch (index) {
		case 4:
			((RadioButton) findViewById(R.id.tab4)).setChecked(true);
			setContainerView(4, TAB_ACTIVITY_4, More.class);
			break;
		case 3:
			((RadioButton) findViewById(R.id.tab3)).setChecked(true);
			setContainerView(3, TAB_ACTIVITY_3, Price.class);
			break;
		case 2:
			((RadioButton) findViewById(R.id.tab2)).setChecked(true);
			setContainerView(2, TAB_ACTIVITY_2, MyDaiJia.class);
			break;
		default:
			((RadioButton) findViewById(R.id.tab1)).setChecked(true);
			setContainerView(1, TAB_ACTIVITY_1, FindDaiJia.class);
			break;
		}

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the newly checked button acts; the button being unchecked also reports here with
		// isChecked false and is ignored, so each switch loads only one container view.
		if(isChecked){
			switch (buttonView.getId()) {
			case R.id.tab4:
				setContainerView(4, TAB_ACTIVITY_4, More.class);
				break;
			case R.id.tab3:
				setContainerView(3, TAB_ACTIVITY_3, Price.class);
				break;
			case R.id.tab2:
				setContainerView(2, TAB_ACTIVITY_2, MyDaiJia.class);
				break;
			default:
				setContainerView(1, TAB_ACTIVITY_1, FindDaiJia.class);
				break;
			}
		}
	}
	
	@Override
	protected ViewGroup getContainer() {
		return (ViewGroup)findViewById(R.id.container);
	}

	@Override
	protected void initRadioBtns() {
		initRadioBtn(R.id.tab1);
		initRadioBtn(R.id.tab2);
		initRadioBtn(R.id.tab3);
		initRadioBtn(R.id.tab4);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		
		if(event.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_BACK == keyCode){
			long currentTime = System.currentTimeMillis();
			// Example: press at t=10000 with touchTime 0 gives a difference far above 2000, so a
			// toast shows and touchTime becomes 10000; a press at 11500 (1500 later) finishes,
			// while one at 12500 shows the toast again and restarts the window.
			if((currentTime - touchTime) >= waitTime) {
				Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
				touchTime = currentTime;
			} else {
				finish();
			}
			// The back press is consumed on both branches, so the superclass never sees it.
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		
		return handled;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_NET:
			dialog = createNetDialog();
			break;
		}
		return dialog;
	}

	/**
	 * Loads the first tab's activity and clicks its radio button so the checked state matches the
	 * shown content.
	 */
	public final void resetTab(){
		setContainerView(1, TAB_ACTIVITY_1, FindDaiJia.class);
		RadioButton rb = (RadioButton)findViewById(R.id.tab1);
		rb.performClick();
	}
	

	/**
	 * Clears ADDR_CITY, LAT and LONG so a later launch does not reuse old location values;
	 * InviteFriendWeiBo.shareWeibo reads LAT and LONG.
	 */
	private final void onAPPDestroy(){
		Keeper.remove(getApplicationContext(), "ADDR_CITY", "USER_info");
		Keeper.remove(getApplicationContext(), "LAT", "USER_info");
		Keeper.remove(getApplicationContext(), "LONG", "USER_info");
	}
	
	private final Dialog createNetDialog() {
		return new AlertDialog.Builder(this)
				.setIcon(R.drawable.alert_dialog_icon)
				.setMessage("打开网络连接么？")
				.setTitle("网络未连接")
				.setPositiveButton(R.string.sure,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Intent intent = new Intent(
										Settings.ACTION_WIRELESS_SETTINGS);
								// Starts the system settings screen in its own task.
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								/* User clicked Cancel */
							}
						}).create();
	}



}
