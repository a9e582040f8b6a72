/*
 * Gets the device location for a caller, either at once from a recent last known fix or from the
 * next update of a location provider. The constructor does all the work. On Android M and up, if
 * either location permission is missing, it asks the activity for both and returns, so that
 * instance never calls back. Otherwise it picks the network provider, or GPS when network is
 * absent, and registers itself as listener; onLocationChanged hands the first fix to the callback
 * and unregisters. getLastLocation makes the same checks but never waits for updates.
 */
package com.pelnenia.pelnenia.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.pelnenia.pelnenia.AppDelegate;

import java.util.Calendar;

public class LocationHelper implements LocationListener {

    /**
     * Receives the single location this helper delivers.
     */
    public interface LocationCallback {
        void onLocationFound(Location location);
    }

    /**
     * Both are requested together, matching the check below that treats either one missing as
     * denied.
     */
    private static final String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    /**
     * Stored only when waiting for updates; a fresh last known fix goes straight to the callback
     * passed in.
     */
    LocationCallback callback;
    /**
     * Set once permissions pass; cleared after a fix or when the provider is disabled, so
     * removeUpdates is not repeated.
     */
    LocationManager locationManager;

    public LocationHelper(Activity activity, LocationCallback callback) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(AppDelegate.getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(AppDelegate.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (activity != null) {
                    // The answer arrives in the activity's permission result callback, not here;
                    // with a null activity no request is made.
                    activity.requestPermissions(locationPermissions, 1337);
                }
                return;
            }
        }

        locationManager = (LocationManager) AppDelegate.getAppContext().getSystemService(Context.LOCATION_SERVICE);

        String provider = null;

        // Network is preferred over GPS; getAllProviders lists providers whether or not they are
        // enabled, so the chosen one may be switched off.
        if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        } else if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        }

        // With neither provider present, nothing is registered and the callback is never called.
        if (provider != null) {
            // a last known location is only used if it is at most 15 seconds old
            Location location = locationManager.getLastKnownLocation(provider);
            // Example: at a current time of 100000 ms, a fix stamped 90000 passes (90000 > 85000),
            // while one stamped 80000 is too old and updates are requested instead.
            if (location != null && location.getTime() > Calendar.getInstance().getTimeInMillis() - 15 * 1000) {
                if (callback != null) {
                    callback.onLocationFound(location);
                }
            } else {
                this.callback = callback;
                // Zero minimum time and distance ask for every update, but only the first is used.
                locationManager.requestLocationUpdates(provider, 0, 0, this);
            }
        }
    }

    /**
     * Returns a fix only when permission is held, a provider exists and its last fix passes the
     * same 15 second test; otherwise null, with no updates requested.
     */
    public static Location getLastLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(AppDelegate.getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(AppDelegate.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
        }

        Location ret = null;

        LocationManager manager = (LocationManager) AppDelegate.getAppContext().getSystemService(Context.LOCATION_SERVICE);

        String provider = null;

        if (manager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        } else if (manager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        }

        if (provider != null) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && location.getTime() > Calendar.getInstance().getTimeInMillis() - 15 * 1000) {
                ret = location;
            }
        }

        return ret;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            if (callback != null) {
                callback.onLocationFound(location);
            }

            if (locationManager != null) {
                locationManager.removeUpdates(this);
            }
            locationManager = null;
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {
        // A disabled provider sends no fix, so the listener is let go.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        locationManager = null;
    }
}
