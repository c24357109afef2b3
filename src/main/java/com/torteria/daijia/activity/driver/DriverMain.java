/*
 * Hosts the four driver tabs in one container and, on creation, marks the current role as driver
 * in USER_info. Tab switching goes through the base class: setTabChecked picks the starting tab
 * from index, and onCheckedChanged swaps the hosted activity when a radio button is checked. Back
 * must be pressed twice within two seconds to finish. On destroy it asks SOService to take the
 * driver offline with the stored uuid. It then removes the driver's session and profile keys, the
 * saved coordinates and the application's message list.
 */
package com.torteria.daijia.activity.driver;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Toast;

import com.torteria.daijia.R;
import com.torteria.daijia.activity.AbstractMyActivityGroup;
import com.torteria.daijia.activity.FindDaiJia;
import com.torteria.daijia.activity.MainActivity;
import com.torteria.daijia.anim.Activitys;
import com.torteria.daijia.app.IApp;
import com.torteria.daijia.app.Keeper;
import com.torteria.daijia.service.SOService;

/**
 * 司机端主Activity
 *
 */
public class DriverMain extends AbstractMyActivityGroup {

	private static final String TAB_ACTIVITY_1 = "DriverState";
	private static final String TAB_ACTIVITY_2 = "FindDaiJia";
	private static final String TAB_ACTIVITY_3 = "DriverRecord";
	private static final String TAB_ACTIVITY_4 = "DriverMore";
	/**
	 * Window, in milliseconds, within which a second back press finishes the activity.
	 */
	private final long waitTime = 2000;
	/**
	 * Time of the last back press that showed the prompt; starting at 0 makes the first press
	 * always prompt.
	 */
	private long touchTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driver_main);
		// 标志当前登录角色
		Keeper.putBoolean(getApplicationContext(), "IS_USER", false, "USER_info");
		initRadioBtns();
		setTabChecked();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// 下线
		off();
		// 清除状态
		onDriverDestroy();
		super.onDestroy();
	}

	@Override
	protected final void setTabChecked() {
		// index comes from the base class; any value other than 2, 3 or 4 falls back to the first
		// tab.
		switch (index) {
		case 2:
			((RadioButton) findViewById(R.id.tab2)).setChecked(true);
			setContainerView(2, TAB_ACTIVITY_2, FindDaiJia.class);
			break;
		case 3:
			((RadioButton) findViewById(R.id.tab3)).setChecked(true);
			setContainerView(3, TAB_ACTIVITY_3, DriverRecord.class);
			break;
		case 4:
			((RadioButton) findViewById(R.id.tab4)).setChecked(true);
			setContainerView(4, TAB_ACTIVITY_4, DriverMore.class);
			break;
		case 1:
		default:
			((RadioButton) findViewById(R.id.tab1)).setChecked(true);
			setContainerView(1, TAB_ACTIVITY_1, DriverState.class);
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Ignores the unchecking callback from the previously selected button, so each switch
		// loads only one view.
		if (isChecked) {
			switch (buttonView.getId()) {
			case R.id.tab2:
				setContainerView(2, TAB_ACTIVITY_2, FindDaiJia.class);
				break;
			case R.id.tab3:
				setContainerView(3, TAB_ACTIVITY_3, DriverRecord.class);
				break;
			case R.id.tab4:// 更多
				setContainerView(4, TAB_ACTIVITY_4, DriverMore.class);
				break;
			case R.id.tab1:
			default:
				setContainerView(1, TAB_ACTIVITY_1, DriverState.class);
				break;
			}
		}
	}

	@Override
	protected ViewGroup getContainer() {
		return (ViewGroup) findViewById(R.id.driver_container);
	}

	@Override
	protected void initRadioBtns() {
		initRadioBtn(R.id.tab1);
		initRadioBtn(R.id.tab2);
		initRadioBtn(R.id.tab3);
		initRadioBtn(R.id.tab4);
	}

	/* 创建menu */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The single menu item logs out; onOptionsItemSelected does not check which item was
		// picked.
		menu.add(Menu.NONE, Menu.NONE, Menu.NONE, "注销");
		return super.onCreateOptionsMenu(menu);
	}

	/* menu监听 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the signed-in flag is cleared here; the other driver keys are removed in onDestroy.
		Keeper.putBoolean(getApplicationContext(), "IS_DRIVER_LOGINED", false,
				"driver_info");
		Activitys.animToActivityFinish(this, MainActivity.class);
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		if ((event.getAction() == KeyEvent.ACTION_DOWN)
				&& (KeyEvent.KEYCODE_BACK == keyCode)) {
			long currentTime = System.currentTimeMillis();
			// Example: a press at t=5000 with touchTime 4000 is 1000 ms later, under 2000, so the
			// activity finishes; a press at t=7000 would prompt again and reset touchTime.
			if ((currentTime - touchTime) >= waitTime) {
				Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
				touchTime = currentTime;
			} else {
				finish();
			}
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/** 下线 */
	public final void off() {
		Intent intent = new Intent(this, SOService.class);
		// Kind 101 selects the offline action in SOService.
		intent.putExtra("SERVICE_KIND", 101);// 下线
		intent.putExtra("uuid",
				Keeper.getString(getApplicationContext(), "uuid", "driver_info"));
		startService(intent);
	}

	/** 清除状态，移除数据 */
	private final void onDriverDestroy() {
		// DRIVERPHONE, DRIVERPASSWD, DRIVER_LOG_AUTO, IS_DRIVER_LOGINED, DRIVERAUTHED and
		// driverHAVECAR are not removed here, so the login screen can still prefill from them.
		Keeper.remove(getApplicationContext(), "DRIVER_FIRST_LOG", "driver_info");
		Keeper.remove(getApplicationContext(), "DRIVERIDCARDP", "driver_info");
		Keeper.remove(getApplicationContext(), "DRIVERIDCARDN", "driver_info");
		Keeper.remove(getApplicationContext(), "DRIVERLICENSEP", "driver_info");
		Keeper.remove(getApplicationContext(), "DRIVERLICENSEN", "driver_info");
		Keeper.remove(getApplicationContext(), "DRIVERPHOTO", "driver_info");
		Keeper.remove(getApplicationContext(), "DRIVERIDCARD", "driver_info");
		Keeper.remove(getApplicationContext(), "DRIVERLICENSE", "driver_info");
		Keeper.remove(getApplicationContext(), "DRIVERCITY", "driver_info");
		Keeper.remove(getApplicationContext(), "DRIVERNAME", "driver_info");
		Keeper.remove(getApplicationContext(), "DRIVERYEAR", "driver_info");
		Keeper.remove(getApplicationContext(), "driveruserid", "driver_info");
		Keeper.remove(getApplicationContext(), "uuid", "driver_info");
		// 若当前有订单正在处理，移除处理订单
		Keeper.remove(getApplicationContext(), "ID_ORDER", "driver_info");
		Keeper.remove(getApplicationContext(), "ON_OFFING", "driver_info");
		// 清除位置信息
		Keeper.remove(getApplicationContext(), "LAT", "USER_info");
		Keeper.remove(getApplicationContext(), "LONG", "USER_info");
		IApp app = (IApp) getApplication();
		app.listMsg.clear();
	}
}
