// Stand-in for the Baidu Map SDK 1.x/2.x (com.baidu.mapapi): the engine manager.
// There is no key check here; locations come from the device's own android.location service.
package com.baidu.mapapi;

import android.app.Application;

public class BMapManager {
	private final Application mApplication;
	private MKLocationManager mLocationManager;

	public BMapManager(Application application) {
		mApplication = application;
	}

	/**
	 * Accepts any key; the listener is never told about an error.
	 */
	public boolean init(String strKey, MKGeneralListener listener) {
		if (mLocationManager == null) {
			mLocationManager = new MKLocationManager(mApplication);
		}
		return true;
	}

	public boolean start() {
		getLocationManager().setStarted(true);
		return true;
	}

	public boolean stop() {
		getLocationManager().setStarted(false);
		return true;
	}

	public MKLocationManager getLocationManager() {
		if (mLocationManager == null) {
			mLocationManager = new MKLocationManager(mApplication);
		}
		return mLocationManager;
	}
}
