/*
 * A settings screen with one analytics switch, backed by the preference google_analitics_check,
 * which holds the opposite of the switch: the switch is checked while the stored flag is false.
 * Each tap reads the flag, writes its negation and reports the change as an app settings event.
 */
package guru.cup.coffee;

import android.os.Bundle;
import androidx.appcompat.widget.SwitchCompat;
import android.view.View;

import guru.cup.helper.SharedPreferencesHelper;
import guru.cup.helper.layout.ActivityState;
import guru.cup.settings.Analitics;

public class ActivityDiagnosticAndUsage extends ActivityState {
    private SwitchCompat switchItem;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostic_and_usage);
        switchItem = (SwitchCompat)findViewById(R.id.ga_switch);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Boolean gaState = SharedPreferencesHelper.getBoolean(this, "google_analitics_check", false);
        // Read on every resume, so the switch follows the stored flag even if it changed
        // elsewhere.
        switchItem.setChecked(!gaState);
        switchItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new value comes from the stored flag, not from the switch: a stored false
                // becomes true. The event is sent before the write.
                boolean res = false;
                if(SharedPreferencesHelper.getBoolean(ActivityDiagnosticAndUsage.this, "google_analitics_check",false))
                    res = false;
                else
                    res = true;
                Analitics.trackAppEvent(
                        ((CoffeeApplication) getApplication()).getDefaultTracker(),
                        Analitics.Event.APP_SETTINGS_UPDATED,
                        " Ga state " + (res?" On ":" Off ")
                );
                SharedPreferencesHelper.putBoolean(ActivityDiagnosticAndUsage.this, "google_analitics_check", res);
            }
        });
    }
}
