// Stand-in for the Baidu Map SDK 1.x/2.x (com.baidu.mapapi): location updates.
// While the BMapManager is started, fixes of the device's android.location.LocationManager
// (network and gps providers, and their last known locations) are handed to the listeners.
package com.baidu.mapapi;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;

public class MKLocationManager {
	private static final long MIN_TIME_MS = 10000;
	private static final float MIN_DISTANCE_M = 0;

	private final Context mContext;
	private final ArrayList<LocationListener> mListeners = new ArrayList<LocationListener>();
	private boolean mStarted = false;
	private boolean mSubscribed = false;

	private final android.location.LocationListener mSystemListener = new android.location.LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			dispatch(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	MKLocationManager(Context context) {
		mContext = context;
	}

	public boolean requestLocationUpdates(LocationListener listener) {
		if (listener != null && !mListeners.contains(listener)) {
			mListeners.add(listener);
		}
		update();
		return true;
	}

	public boolean removeUpdates(LocationListener listener) {
		mListeners.remove(listener);
		update();
		return true;
	}

	void setStarted(boolean started) {
		mStarted = started;
		update();
	}

	private void update() {
		boolean want = mStarted && !mListeners.isEmpty();
		if (want && !mSubscribed) {
			subscribe();
		} else if (!want && mSubscribed) {
			unsubscribe();
		}
	}

	private LocationManager systemManager() {
		return (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
	}

	private void subscribe() {
		LocationManager lm = systemManager();
		if (lm == null) {
			return;
		}
		mSubscribed = true;
		Location last = null;
		String[] providers = { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER };
		for (String provider : providers) {
			try {
				if (lm.getAllProviders().contains(provider)) {
					lm.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M,
							mSystemListener, Looper.getMainLooper());
					Location l = lm.getLastKnownLocation(provider);
					if (l != null && (last == null || l.getTime() > last.getTime())) {
						last = l;
					}
				}
			} catch (SecurityException e) {
				// location permission not granted: no fixes from this provider
			} catch (IllegalArgumentException e) {
				// provider not present
			}
		}
		if (last != null) {
			dispatch(last);
		}
	}

	private void unsubscribe() {
		mSubscribed = false;
		LocationManager lm = systemManager();
		if (lm != null) {
			lm.removeUpdates(mSystemListener);
		}
	}

	private void dispatch(Location location) {
		ArrayList<LocationListener> copy = new ArrayList<LocationListener>(mListeners);
		for (LocationListener l : copy) {
			l.onLocationChanged(location);
		}
	}
}
