/*
 * Hosts the time picker screen. createIntent packs a starting TimePoint, an optional estimate and
 * a flag for the estimate button into an Intent, and onCreate reads the same keys and passes them
 * to a TimePickerFragment. The save menu item returns the fragment's selected TimePoint as the
 * activity result under TIME_POINT_EXTRA_KEY. The fragment is added only on a fresh start; after
 * recreation it is looked up by its tag, so the field refers to the fragment the manager restored
 * and not to a second copy.
 */
package guru.cup.coffee.recipes.edit.timepicker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import guru.cup.coffee.R;

public class TimePickerActivity extends AppCompatActivity {


    /**
     * The same tag is used when adding and when looking up the fragment; if they differed, the
     * lookup after recreation would give null and save would fail.
     */
    private static final String FRAGMENT_TAG = TimePickerFragment.class.getName() + " tag";

    private TimePickerFragment fragment;

    public static final String SHOW_ESTIMATE_BUTTON = "SHOW_ESTIMATE_BUTTON";

    public static final String TIME_POINT_EXTRA_KEY = "TIME_POINT";

    public static final String ESTIMATED_TIME_POINT_EXTRA_KEY = "ESTIMATED_TIME_POINT";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_picker);

        ActionBar actionBar = getSupportActionBar();

        // Relies on the theme providing a support action bar; the close icon replaces the up
        // arrow, and home acts as cancel.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);

        TimePoint timePoint = getIntent().getParcelableExtra(TIME_POINT_EXTRA_KEY);
        TimePoint estimateTimePoint = null;

        if (getIntent().hasExtra(ESTIMATED_TIME_POINT_EXTRA_KEY)) {
            estimateTimePoint = getIntent().getParcelableExtra(ESTIMATED_TIME_POINT_EXTRA_KEY);
        }
        // Defaults to true, so callers that omit the extra still see the estimate button.
        boolean showEstimateButton = getIntent().getBooleanExtra(SHOW_ESTIMATE_BUTTON, true);

        // After a configuration change the fragment manager restores the old fragment with its
        // saved state, so adding another here would stack two pickers.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();

            fragment = TimePickerFragment.newInstance(timePoint, estimateTimePoint, showEstimateButton);
            ft.add(R.id.container, fragment, FRAGMENT_TAG);
            ft.commit();
        } else {
            fragment = (TimePickerFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_picker, menu);


        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() ==  android.R.id.home) {
            // No result is set on this path, so the caller receives RESULT_CANCELED.
            onBackPressed();
        }

        else if (item.getItemId() == R.id.save) {
            TimePoint timePoint = fragment.getSelectedTimePoint();

            Intent returnValue = new Intent();
            returnValue.putExtra(TIME_POINT_EXTRA_KEY, timePoint);

            setResult(RESULT_OK, returnValue);
            finish();
        }


        // Both menu branches still reach the superclass call, and its return value is passed back.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Splits a seconds count into minutes and remaining seconds, e.g. 135 becomes 2 min 15 s; null
     * gives 0:00, and the TimePoint constructor wraps minutes past 59, so 3700 becomes 1 min 40 s.
     */
    public static TimePoint convertSecondsToTimePoint(Integer seconds) {
        if (seconds == null) return new TimePoint(0, 0);

        int minutes = seconds / 60;
        seconds = seconds % 60;

        return new TimePoint(minutes, seconds);
    }


    /**
     * The estimate extra is added only when it is non-null; onCreate checks hasExtra, so a missing
     * extra means no estimate.
     */
    public static Intent createIntent(Context context,
                                      TimePoint origianlTimepoint,
                                      @Nullable TimePoint expectedTimePoint,
                                      boolean showEstimateButton
    ) {
        Intent intent = new Intent(context, TimePickerActivity.class);
        intent.putExtra(TIME_POINT_EXTRA_KEY, origianlTimepoint);

        if (expectedTimePoint != null) {
            intent.putExtra(ESTIMATED_TIME_POINT_EXTRA_KEY, expectedTimePoint);
        }

        intent.putExtra(SHOW_ESTIMATE_BUTTON, showEstimateButton);

        return intent;
    }
}
