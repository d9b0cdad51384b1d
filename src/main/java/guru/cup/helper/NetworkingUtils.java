/*
 * Network helpers: a connectivity check plus two one-button dialogs, one showing given text and
 * one showing the offline message resource.
 */
package guru.cup.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.afollestad.materialdialogs.MaterialDialog;

import guru.cup.coffee.R;

public class NetworkingUtils {

    public static boolean isConnected(Context c) {

        ConnectivityManager cm = (ConnectivityManager)
                c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // True while a connection is still being set up, not only once it is connected; no active
        // network gives false.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();

    }

    public static void showErrorDialog(Context context, String errorText) {

        // A null context shows nothing instead of failing in the dialog builder.
        if (context == null) {
            return;
        }

        new MaterialDialog.Builder(context)
                .title(errorText)
                .positiveText(R.string.common_ok)
                .autoDismiss(true)
                .show();
    }

    public static void showNetworkErrorDialog(Context context) {
        if (context == null) {
            return;
        }

        new MaterialDialog.Builder(context)
                .title(R.string.dialog_network_error_offline_message)
                .positiveText(R.string.common_ok)
                .autoDismiss(true)
                .show();
    }
}
