/*
 * Lists the brewing methods whose alive value is above zero in a two-column staggered grid sorted
 * by name, and opens ActivityRecipes for the tapped one. Creation queries the methods table into a
 * cursor that the adapter reads for the activity's whole life, until onDestroy closes it. Creation
 * may also request internet and network-state permissions, and it loads the background image
 * through Glide. Each resume switches the shared menu to recipes and may show a rating prompt once
 * the finish counter reaches 3. It then reports the screen to analytics.
 */
package guru.cup.coffee;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.request.target.ViewTarget;

import guru.cup.db.MethodsContract;
import guru.cup.helper.SharedPreferencesHelper;
import guru.cup.helper.adapter.CategoriesCursorAdapter;
import guru.cup.helper.layout.ActivityState;
import guru.cup.settings.Analitics;

public class ActivityMethod extends ActivityState {

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private StaggeredGridLayoutManager mLayoutManager;
    private View loader;
    /**
     * The cursor behind the grid adapter; it has to stay open while the adapter reads rows and is
     * closed only in onDestroy.
     */
    private Cursor data;

    /**
     * Passed with the permission request so that its result can be told apart from other requests.
     */
    static final int REQUEST_PERMISSION_CODE = 200;
    String[] perms = new String[]{Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_categories);

        mRecyclerView = (RecyclerView) findViewById(R.id.categories);
        loader = findViewById(R.id.loader);

        loader.setVisibility(View.VISIBLE);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // get all alive items ordered by name
        String mSelection = "alive > ?";
        String[] mArgs = {"0"};
        // With the string argument "0" the filter keeps rows whose alive column is above zero,
        // ordered by name ascending.
        data = db.query("methods", MethodsContract.Methods.defaultProjections, mSelection, mArgs, null, null, "name ASC ");
        // Screen height in pixels is handed to the adapter. The tap callback ignores the variant
        // and sends the method as the categoryId extra.
        mAdapter = new CategoriesCursorAdapter(this, data, getResources().getDisplayMetrics().heightPixels,
                (method, variant) -> startActivity(new Intent(this, ActivityRecipes.class).putExtra("categoryId", method)), false);
        mRecyclerView.swapAdapter(mAdapter, true);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.refreshDrawableState();

        loader.setVisibility(View.GONE);

        // A request is made only when neither permission is granted; if just one of them is
        // missing, nothing is asked.
        if (shouldAskPermission() && (checkSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) && (checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED)) {

            // When the system says either permission needs an explanation, a dialog is shown first
            // and the request is made only after OK is pressed.
            if (shouldShowRequestPermissionRationale(Manifest.permission.INTERNET) || shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_NETWORK_STATE)) {
                showMessageOKCancel(R.string.permissions_internet, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(perms, REQUEST_PERMISSION_CODE);
                    }
                });
            } else {
                requestPermissions(perms, REQUEST_PERMISSION_CODE);
            }
        }

        // Glide loads the drawable off the main thread into a custom target that sets it as the
        // container's background, not as an image source.
        Glide.with(this).load(R.drawable.ic_bg_categories).into(new ViewTarget<View, Drawable>(findViewById(R.id.container)) {
            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> anim) {
                this.view.setBackground(resource);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        fragmentMenu.setState(FragmentMenu.State.RECIPES);

        // The review flag defaults to true, so the prompt stays possible until the user picks rate
        // or never, which both store false.
        if (SharedPreferencesHelper.getBoolean(this, getResources().getString(R.string.pref_key_review), true)) {
            // if finished at least 3 times
            if (FinishActivity.getFinish() >= 3) {
                // The dialog has three buttons: rate now, later and never.
                new AlertDialog.Builder(this).setMessage(R.string.dialog_rate).setPositiveButton(R.string.dialog_now, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Uri uri = Uri.parse("market://details?id=" + getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        // Both sets open the store without keeping it in history and in a task of
                        // its own. From Lollipop on, NEW_DOCUMENT takes the place of
                        // CLEAR_WHEN_TASK_RESET.
                        int flags = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_MULTIPLE_TASK : Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;

                        goToMarket.addFlags(flags);
                        // Rated: as after "never", the prompt does not show again.
                        SharedPreferencesHelper.putBoolean(ActivityMethod.this, getResources().getString(R.string.pref_key_review), false);
                        try {
                            // The accepted event is sent before the store is opened, so it is also
                            // recorded when the web page has to be used instead.
                            Analitics.trackAppEvent(((CoffeeApplication) getApplication()).getDefaultTracker(), Analitics.Event.APP_REVIEW_ACCEPTED);
                            startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            // When no app handles the market scheme, the same listing is opened as
                            // a web page.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                        }
                    }
                }).setNeutralButton(R.string.dialog_later, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Later keeps the review flag on and only resets the finish counter, so
                        // the prompt waits for that counter to reach 3 again.
                        FinishActivity.resetFinish();
                        Analitics.trackAppEvent(((CoffeeApplication) getApplication()).getDefaultTracker(), Analitics.Event.APP_REVIEW_POSTPONED);
                    }
                }).setNegativeButton(R.string.dialog_never, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        FinishActivity.resetFinish();
                        // Never turns the review flag off, so the check above fails on every later
                        // resume.
                        SharedPreferencesHelper.putBoolean(ActivityMethod.this, getResources().getString(R.string.pref_key_review), false);
                        Analitics.trackAppEvent(((CoffeeApplication) getApplication()).getDefaultTracker(), Analitics.Event.APP_REVIEW_DECLINED);
                    }
                }).create().show();
            }
        }

        Analitics.trackAppScreen(((CoffeeApplication) getApplication()).getDefaultTracker(), ActivityMethod.class.getName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter no longer needs rows once the activity is destroyed, so its cursor is closed
        // here.
        data.close();
    }
}
