/*
 * Settings screen with one switch for analytics, backed by the boolean preference
 * google_analitics_check. onResume sets the switch from the stored value and installs a click
 * listener. The listener flips the stored value and reports the change as a settings event. The
 * home button acts as back.
 */
package guru.cup.coffee.settings;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import guru.cup.coffee.R;
import guru.cup.helper.SharedPreferencesHelper;
import guru.cup.helper.layout.ActivityState;
import guru.cup.settings.Analytics;

public class DiagnosticAndUsageActivity extends ActivityState {

    private SwitchCompat switchItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostic_and_usage);
        // onResume uses this field, so it must be looked up here first.
        switchItem = (SwitchCompat) findViewById(R.id.ga_switch);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The stored flag is inverted: the switch is on when the flag is false.
        Boolean analiticsCheck = SharedPreferencesHelper.getBoolean(this, "google_analitics_check", false);
        switchItem.setChecked(!analiticsCheck);
        // The listener is set again on every resume, and the new one replaces the previous one.
        switchItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle reads the stored value, not the switch state; the two stay opposite
                // because the switch flips itself on each click.
                if (SharedPreferencesHelper.getBoolean(DiagnosticAndUsageActivity.this, "google_analitics_check", false)){
                    // A flag going from true to false means the switch was just turned on; value 0
                    // is reported before the preference is written.
                    Analytics.trackSettingsEvent(DiagnosticAndUsageActivity.this, Analytics.Event.APP_SETTINGS_UPDATED,
                            "analytics",
                            "0");
                    SharedPreferencesHelper.putBoolean(DiagnosticAndUsageActivity.this, "google_analitics_check", false);
                }else{
                    // A flag going from false to true means the switch was turned off; the
                    // preference is written first, then value 1 is reported.
                    SharedPreferencesHelper.putBoolean(DiagnosticAndUsageActivity.this, "google_analitics_check", true);
                    Analytics.trackSettingsEvent(DiagnosticAndUsageActivity.this, Analytics.Event.APP_SETTINGS_UPDATED,
                            "analytics",
                            "1");
                }

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // onBackPressed may throw IllegalStateException; finish the activity instead.
            try {
                onBackPressed();
            }catch(IllegalStateException e){
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
