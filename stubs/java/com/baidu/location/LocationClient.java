/*
 * Stand-in for the Baidu location SDK's LocationClient (the SDK and its service are not to be
 * had): start() takes the device's last known position from Android's LocationManager and its
 * address from android.location.Geocoder, and hands each listener a BDLocation of type 161, or
 * one of type 62 when there is no position.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Context FoContext;
    private final List<BDLocationListener> FoListener = new ArrayList<BDLocationListener>();
    private LocationClientOption FoOption = new LocationClientOption();

    public LocationClient(Context oContext) {
        FoContext = oContext;
    }

    public void registerLocationListener(BDLocationListener oListener) {
        FoListener.add(oListener);
    }

    public void setLocOption(LocationClientOption oOption) {
        FoOption = oOption;
    }

    public void start() {
        final BDLocation oResult = locate();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (BDLocationListener oListener : FoListener)
                    oListener.onReceiveLocation(oResult);
            }
        });
    }

    private BDLocation locate() {
        Location oPos = null;
        try {
            LocationManager oManager = (LocationManager) FoContext.getSystemService(Context.LOCATION_SERVICE);
            if (FoOption.FbOpenGps)
                oPos = oManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (oPos == null)
                oPos = oManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException E) {
            oPos = null;
        }
        if (oPos == null)
            return new BDLocation(BDLocation.TypeCriteriaException, 0, 0, null);
        String sAddress = null;
        if (FoOption.FbNeedAddress && Geocoder.isPresent()) {
            try {
                List<Address> oList = new Geocoder(FoContext).getFromLocation(oPos.getLatitude(), oPos.getLongitude(), 1);
                if (oList != null && !oList.isEmpty())
                    sAddress = oList.get(0).getAddressLine(0);
            } catch (Exception E) {
                sAddress = null;
            }
        }
        return new BDLocation(BDLocation.TypeNetWorkLocation, oPos.getLongitude(), oPos.getLatitude(), sAddress);
    }
}
