package guru.cup.coffee.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import guru.cup.coffee.R;
import guru.cup.settings.Settings;

/**
 * Chooses the coffee, water, temperature and ice units in the app's preferences file.
 */
public class MeasuresFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPreferenceManager().setSharedPreferencesName(Settings.SHARED_PREFERENCES_FILE);
        addPreferencesFromResource(R.xml.pref_measures);
    }
}
