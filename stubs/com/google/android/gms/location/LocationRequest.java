// Stands in for Google Play services' LocationRequest.
package com.google.android.gms.location;

import android.location.LocationManager;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_NO_POWER = 105;

    private long mInterval;
    private long mFastestInterval;
    private int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    /**
     * The android.location provider for the priority: GPS for high accuracy, the passive provider
     * (fixes others asked for) for no power, the network otherwise.
     */
    String getProvider() {
        switch (mPriority) {
            case PRIORITY_HIGH_ACCURACY:
                return LocationManager.GPS_PROVIDER;
            case PRIORITY_NO_POWER:
                return LocationManager.PASSIVE_PROVIDER;
            default:
                return LocationManager.NETWORK_PROVIDER;
        }
    }

    /**
     * The least time between fixes: the fastest interval for the passive provider, which only
     * passes on others' fixes, and the interval for a provider this request runs.
     */
    long getMinTime() {
        return mPriority == PRIORITY_NO_POWER ? mFastestInterval : mInterval;
    }
}
