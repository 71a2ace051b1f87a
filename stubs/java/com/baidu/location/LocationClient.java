/*
 * Stand-in for the Baidu location SDK's LocationClient (the SDK and its service are not to be
 * had): start() takes the device's last known position from Android's LocationManager and its
 * address from android.location.Geocoder, and hands each listener a BDLocation of type 161, or
 * one of type 62 when there is no position. With GPS and location notify set, it then hands on
 * each GPS position that LocationManager reports, until stop().
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Context FoContext;
    private final List<BDLocationListener> FoListener = new ArrayList<BDLocationListener>();
    private LocationClientOption FoOption = new LocationClientOption();
    private final LocationListener FoGps = new LocationListener() {
        @Override
        public void onLocationChanged(Location oPos) {
            deliver(result(oPos));
        }
    };

    public LocationClient(Context oContext) {
        FoContext = oContext;
    }

    public void registerLocationListener(BDLocationListener oListener) {
        FoListener.add(oListener);
    }

    public void unRegisterLocationListener(BDLocationListener oListener) {
        FoListener.remove(oListener);
    }

    public void setLocOption(LocationClientOption oOption) {
        FoOption = oOption;
    }

    public void start() {
        deliver(locate());
        if (FoOption.FbOpenGps && FoOption.FbLocationNotify) {
            try {
                manager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, FoGps, Looper.getMainLooper());
            } catch (SecurityException E) {
                // without the location right only the first result comes
            }
        }
    }

    public void stop() {
        manager().removeUpdates(FoGps);
    }

    private LocationManager manager() {
        return (LocationManager) FoContext.getSystemService(Context.LOCATION_SERVICE);
    }

    private void deliver(final BDLocation oResult) {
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
            LocationManager oManager = manager();
            if (FoOption.FbOpenGps)
                oPos = oManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (oPos == null)
                oPos = oManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException E) {
            oPos = null;
        }
        return result(oPos);
    }

    private BDLocation result(Location oPos) {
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
