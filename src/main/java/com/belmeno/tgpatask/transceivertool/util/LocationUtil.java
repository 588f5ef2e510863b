package com.belmeno.tgpatask.transceivertool.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

/**
 * Logs the device's last known network location when the task runner starts; it is only read
 * when the game holds a location permission.
 */
public class LocationUtil {

    public static void refreshLocation(Context context) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            LogUtil.i("TGPA", "no location permission");
            return;
        }
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            LogUtil.d("TGPA", "location:" + location);
        } catch (Exception e) {
            LogUtil.e("TGPA", "refresh location failed:" + e.toString());
        }
    }
}
