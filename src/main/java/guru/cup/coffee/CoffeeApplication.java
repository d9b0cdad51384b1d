package guru.cup.coffee;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import guru.cup.helper.Constants;
import guru.cup.helper.NetworkingUtils;
import guru.cup.helper.SharedPreferencesHelper;
import guru.cup.helper.layout.ActivityState;

public class CoffeeApplication extends Application {

    /** The resumed activity, or null while none is. */
    private ActivityState opennedActivity;

    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // Tells the open activity when the network changes.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (opennedActivity != null) {
                    opennedActivity.onNetworkConnected(NetworkingUtils.isConnected(context));
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void setOpennedActivity(ActivityState activity) {
        opennedActivity = activity;
    }

    /** The older screens' tracker; it sends nothing while the diagnostics opt-out is stored. */
    synchronized public Tracker getDefaultTracker() {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        analytics.setAppOptOut(SharedPreferencesHelper.getBoolean(this, Constants.TRACKING_PREF_KEY, false));
        if (tracker == null) {
            tracker = analytics.newTracker(getPackageName());
        }
        return tracker;
    }
}
