// Stand-in for Baidu's map SDK (not served by any registry): the listener BMapManager reports to.
package com.baidu.mapapi;

public interface MKGeneralListener {
	void onGetNetworkState(int iError);

	void onGetPermissionState(int iError);
}
