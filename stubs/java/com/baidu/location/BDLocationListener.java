/*
 * Stand-in for the phone location SDK's listener (com.baidu.location, a device service).
 */
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
