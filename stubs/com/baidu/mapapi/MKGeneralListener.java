// Stand-in for the Baidu map SDK's general listener given to BMapManager.init.
package com.baidu.mapapi;

public interface MKGeneralListener {
	void onGetNetworkState(int iError);

	void onGetPermissionState(int iError);
}
