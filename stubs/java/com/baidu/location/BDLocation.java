/*
 * Stand-in for the Baidu location SDK's BDLocation (not served by any registry): one position
 * result with its type code, coordinates and address.
 */
package com.baidu.location;

public class BDLocation {
    /** 定位成功（网络定位结果） */
    public static final int TypeNetWorkLocation = 161;
    /** 定位成功（离线定位结果） */
    public static final int TypeOffLineLocation = 66;
    /** 无法定位 */
    public static final int TypeCriteriaException = 62;

    private final int FiType;
    private final double FfLongitude;
    private final double FfLatitude;
    private final String FsAddress;

    public BDLocation(int iType, double fLongitude, double fLatitude, String sAddress) {
        FiType = iType;
        FfLongitude = fLongitude;
        FfLatitude = fLatitude;
        FsAddress = sAddress;
    }

    public int getLocType() {
        return FiType;
    }

    public double getLongitude() {
        return FfLongitude;
    }

    public double getLatitude() {
        return FfLatitude;
    }

    public String getAddrStr() {
        return FsAddress;
    }
}
