/*
 * Stand-in for the Baidu location SDK's LocationClientOption: the request settings that
 * LocationClient reads (GPS on or off, address wanted or not, GPS results as they come or
 * not); the others are accepted.
 */
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode { Hight_Accuracy, Battery_Saving, Device_Sensors }

    boolean FbOpenGps = false;
    boolean FbNeedAddress = false;
    boolean FbLocationNotify = false;

    public void setLocationMode(LocationMode oMode) {
    }

    public void setCoorType(String sType) {
    }

    public void setScanSpan(int iSpan) {
    }

    public void setIsNeedAddress(boolean bNeed) {
        FbNeedAddress = bNeed;
    }

    public void setOpenGps(boolean bOpen) {
        FbOpenGps = bOpen;
    }

    public void setLocationNotify(boolean bNotify) {
        FbLocationNotify = bNotify;
    }

    public void setIgnoreKillProcess(boolean bIgnore) {
    }

    public void setIsNeedLocationDescribe(boolean bNeed) {
    }
}
