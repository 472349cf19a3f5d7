// Stand-in for the Baidu Map SDK 1.x/2.x (com.baidu.mapapi): the listener given to BMapManager.init.
package com.baidu.mapapi;

public interface MKGeneralListener {
	void onGetNetworkState(int iError);

	void onGetPermissionState(int iError);
}
