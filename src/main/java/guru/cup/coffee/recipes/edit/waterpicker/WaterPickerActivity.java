/*
 * Hosts the water picker fragment and returns the chosen water amount to its caller. createIntent
 * packs the ingredient, the ice and coffee amounts and the second flag as extras, and onCreate
 * reads them back and hands them to the fragment through newInstance. Saving writes the fragment's
 * water value into the ingredient and sends it back under the key "WATER" with RESULT_OK, while
 * the home button just goes back.
 */
package guru.cup.coffee.recipes.edit.waterpicker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import guru.cup.coffee.R;
import guru.cup.db.model.IngredientModel;

public class WaterPickerActivity extends AppCompatActivity {
    static final String WATER_INGREDIENT_EXTRAS_KEY = "WATER_INGREDIENT";
    static final String ICE_EXTRAS_KEY = "ICE";
    static final String COFFEE_EXTRAS_KEY = "COFFEE";
    private static final String USE_SECOND_EXTRA_KEY = "USE_SECOND";
    private static final String FRAGMENT_TAG = "WaterPickerFragment";

    private WaterPickerFragment fragment;
    private IngredientModel waterIngredientModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_water_picker);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        }
        // Read again on every creation, including after a configuration change, so the model that
        // save writes into is always the one from the launching intent.
        waterIngredientModel = getIntent().getParcelableExtra(WATER_INGREDIENT_EXTRAS_KEY);
        final float coffeeValue = getIntent().getFloatExtra(COFFEE_EXTRAS_KEY, 0f);
        final float iceValue = getIntent().getFloatExtra(ICE_EXTRAS_KEY, 0f);
        final boolean useSecond = getIntent().getBooleanExtra(USE_SECOND_EXTRA_KEY, false);
        // The fragment is added only on a fresh start. After recreation the fragment manager has
        // already restored it, so it is found by its tag, and adding it again would stack a second
        // copy.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            fragment = WaterPickerFragment.newInstance(waterIngredientModel, useSecond, coffeeValue, iceValue);
            ft.add(R.id.container, fragment, FRAGMENT_TAG);
            ft.commit();
        } else {
            fragment = (WaterPickerFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_picker, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if(item.getItemId() == R.id.save) {
            // The ingredient parcel is changed in place and returned whole, so only its value
            // differs from what came in.
            waterIngredientModel.setValue((float) fragment.getWaterValue());
            Intent intent = new Intent();
            intent.putExtra("WATER", waterIngredientModel);
            setResult(RESULT_OK, intent);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The ice and coffee amounts come in the opposite order to the fragment's newInstance; each
     * goes under its own extra key, so they stay matched.
     */
    public static Intent createIntent(Context packageContext, IngredientModel ingredientModel, boolean useSecond, float iceValue,
                                      float coffeeValue) {
        Intent intent = new Intent(packageContext, WaterPickerActivity.class);
        intent.putExtra(WATER_INGREDIENT_EXTRAS_KEY, ingredientModel);
        intent.putExtra(ICE_EXTRAS_KEY, iceValue);
        intent.putExtra(COFFEE_EXTRAS_KEY, coffeeValue);
        intent.putExtra(USE_SECOND_EXTRA_KEY, useSecond);
        return intent;
    }
}
