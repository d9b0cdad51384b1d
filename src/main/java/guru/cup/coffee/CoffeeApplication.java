package guru.cup.coffee;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import guru.cup.helper.NetworkingUtils;
import guru.cup.helper.layout.ActivityState;

public class CoffeeApplication extends Application {

    /** The resumed activity, or null while none is. */
    private ActivityState opennedActivity;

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
}
