/* Stand-in for the Baidu location SDK's client options: accepted and ignored, since the stand-in LocationClient gives one fix per start from the platform's last known location. */
package com.baidu.location;

public class LocationClientOption {

	public LocationClientOption() {
	}

	public void setOpenGps(boolean openGps) {
	}

	public void setCoorType(String coorType) {
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
	}

	public void setScanSpan(int scanSpan) {
	}

	public void setIsNeedLocationDescribe(boolean isNeedLocationDescribe) {
	}

	public void setIsNeedLocationPoiList(boolean isNeedLocationPoiList) {
	}
}
