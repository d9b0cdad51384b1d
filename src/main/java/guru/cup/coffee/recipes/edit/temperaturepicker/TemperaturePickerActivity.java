/*
 * Hosts the temperature picker screen. createIntent puts an IngredientModel into the launch
 * intent, and onCreate reads it back and hands it to a TemperaturePickerFragment. The save menu
 * item copies the fragment's chosen temperature into that same model and returns it as an OK
 * result. After recreation the fragment is looked up by its tag instead of being added again, so
 * save reads the fragment that is actually on screen.
 */
package guru.cup.coffee.recipes.edit.temperaturepicker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import guru.cup.coffee.R;
import guru.cup.db.model.IngredientModel;

public class TemperaturePickerActivity extends AppCompatActivity {

    /**
     * Tag used to find the fragment again after the activity is recreated.
     */
    private static final String FRAGMENT_TAG = TemperaturePickerFragment.class.getName() + " TAG";
    static final String TEMPERATURE_INGREDIENT_BUNDLE_KEY = "TEMPERATURE_INGREDIENT";

    private TemperaturePickerFragment fragment;
    private IngredientModel temperatureIngredientModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_temperature_picker);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);

        // Read on every creation, including recreation, because save writes into this model.
        temperatureIngredientModel = getIntent().getParcelableExtra(TEMPERATURE_INGREDIENT_BUNDLE_KEY);
        // Only a first creation adds the fragment; after recreation the fragment manager restores
        // it, and adding it here would stack a second copy.
        if (savedInstanceState == null) {
            final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragment = TemperaturePickerFragment.newInstance(temperatureIngredientModel);
            fragmentTransaction.add(R.id.container, fragment, FRAGMENT_TAG);
            fragmentTransaction.commit();
        } else {
            fragment = (TemperaturePickerFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_picker, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Closing with the home button sets no result, so the caller receives RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.save) {
            final int selectedTemperature = fragment.getTemperature();
            // The picker works in whole degrees, so the stored value is an integer cast to float.
            temperatureIngredientModel.setValue((float) selectedTemperature);
            Intent intent = new Intent();
            // The result uses the key "TEMPERATURE", not the launch key, so the caller must read
            // this extra.
            intent.putExtra("TEMPERATURE", temperatureIngredientModel);
            setResult(RESULT_OK, intent);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the launch intent under the same key that onCreate reads.
     */
    public static Intent createIntent(Context context, IngredientModel temperatureIngredientModel) {
        Intent intent = new Intent(context, TemperaturePickerActivity.class);
        intent.putExtra(TEMPERATURE_INGREDIENT_BUNDLE_KEY, temperatureIngredientModel);
        return intent;
    }
}
