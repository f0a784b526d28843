/*
 * Stand-in for the phone location SDK's options (com.baidu.location, a device service).
 * Only the GPS switch and the scan span change what the stand-in client does.
 */
package com.baidu.location;

public class LocationClientOption {
	boolean openGps;
	String coorType;
	boolean isNeedAddress;
	int scanSpan;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
		this.isNeedAddress = isNeedAddress;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
