// Stand-in for the Baidu map SDK's BMapManager: owns the location manager; start/stop switch
// the delivery of location fixes on and off.
package com.baidu.mapapi;

import android.app.Application;

public class BMapManager {
	final Application app;
	boolean started = false;
	private final MKLocationManager locationManager;

	public BMapManager(Application app) {
		this.app = app;
		locationManager = new MKLocationManager(this);
	}

	public boolean init(String key, MKGeneralListener listener) {
		return key != null && key.length() > 0;
	}

	public void start() {
		started = true;
	}

	public void stop() {
		started = false;
	}

	public MKLocationManager getLocationManager() {
		return locationManager;
	}
}
