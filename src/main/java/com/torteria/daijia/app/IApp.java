/*
 * Application object whose public fields hold state shared across screens: the map manager, which
 * starts null, and lists of services, cities and messages that outlive any single activity.
 */
package com.torteria.daijia.app;

import android.app.Application;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.torteria.daijia.adapter.DriverSev;
import com.torteria.daijia.adapter.MsgListItem;
import com.torteria.daijia.util.L;

import java.util.ArrayList;

/**
 * The application: holds the map manager and the lists the screens keep between visits.
 */
public class IApp extends Application {
	public BMapManager mBMapMan = null;
	public ArrayList<DriverSev> listMyDaiJia = new ArrayList<DriverSev>();
	public ArrayList<String> citys = new ArrayList<String>();
	public ArrayList<MsgListItem> listMsg = new ArrayList<MsgListItem>();

	/**
	 * Hears the map manager's network and key state.
	 */
	public static class MyGeneralListener implements MKGeneralListener {
		/**
		 * Both callbacks only log the error code; they change no app state.
		 */
		@Override
		public void onGetNetworkState(int iError) {
			L.logi("map network state", iError);
		}

		@Override
		public void onGetPermissionState(int iError) {
			L.logi("map permission state", iError);
		}
	}
}
