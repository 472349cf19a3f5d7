// Stand-in for the Baidu Map SDK 1.x/2.x (com.baidu.mapapi): location callback of MKLocationManager.
package com.baidu.mapapi;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
