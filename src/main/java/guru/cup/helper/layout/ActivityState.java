/*
 * Base activity that opens a writable SQLite database in onCreate and closes it in onDestroy,
 * exposing it to subclasses through db and getDb. On each resume it adds a FragmentMenu to
 * R.id.expanded_menu when the container is empty and the manifest asks for one, refreshes the
 * fragmentMenu reference and registers itself with CoffeeApplication as the open activity; onPause
 * clears that registration. It also offers an OK/Cancel dialog, an API-level check for runtime
 * permissions, and overridable hooks for network changes and refresh.
 */
package guru.cup.helper.layout;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import guru.cup.coffee.CoffeeApplication;
import guru.cup.coffee.FragmentMenu;
import guru.cup.coffee.R;
import guru.cup.coffee.promotion.PromotionService;
import guru.cup.db.DB;

public abstract class ActivityState extends AppCompatActivity {

    protected SQLiteDatabase db;

    protected FragmentMenu fragmentMenu;

    // LIFE CYCLE

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened once per activity instance; getDb returns null if it is called before onCreate
        // runs.
        db = new DB(this).getWritableDatabase();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A screen whose manifest entry sets the meta-data expanded_menu gets the bottom menu in
        // its R.id.expanded_menu container.
        if (getSupportFragmentManager().findFragmentById(R.id.expanded_menu) == null && hostsMenu()) {
            // commitNow adds the fragment synchronously, so the lookup on the next line already
            // finds it.
            getSupportFragmentManager().beginTransaction().add(R.id.expanded_menu, new FragmentMenu()).commitNow();
        }
        // Stays null when the activity hosts no menu fragment in that container.
        fragmentMenu = (FragmentMenu) getSupportFragmentManager().findFragmentById(R.id.expanded_menu);
        ((CoffeeApplication) getApplication()).setOpennedActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((CoffeeApplication) getApplication()).setOpennedActivity(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        db.close();
    }

    // HELPERS

    public SQLiteDatabase getDb() {
        return db;
    }

    private boolean hostsMenu() {
        try {
            Bundle metaData = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData;
            // A missing meta-data Bundle or a missing key both count as no menu.
            return metaData != null && metaData.getBoolean("expanded_menu");
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void showMessageOKCancel(int message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
    }

    public boolean shouldAskPermission() {
        // True from API 23 onward, where dangerous permissions are requested at run time.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    // NETWORK DEFAULT ACTIONS ON STATE CHANGES

    public void onNetworkConnected(boolean connected) {
        if (connected) {
            // On a connected state the promotion lookup runs with this activity; a disconnected
            // state does nothing by default.
            PromotionService.getPromotion(ActivityState.this);
        }
    }

    public void refresh() {

    }

}
