/*
 * Hosts the coffee-amount picker screen. Callers build the launch intent with createIntent,
 * passing the coffee ingredient and the water amount, and this activity shows a
 * CoffeePickerFragment seeded with that ingredient. The fragment reads the water amount straight
 * from this activity's intent. The save action writes the fragment's current coffee value into the
 * ingredient and returns it under the "COFFEE" extra with RESULT_OK. The close (home) action goes
 * through back handling without calling setResult.
 */
package guru.cup.coffee.recipes.edit.coffeepicker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import guru.cup.coffee.R;
import guru.cup.db.model.IngredientModel;

public class CoffeePickerActivity extends AppCompatActivity {

    static final String COFFEE_INGREDIENT_EXTRAS_KEY = "COFFEE_INGREDIENT";
    static final String WATTER_EXTRAS_KEY = "WATTER_EXTRAS_KEY";

    /**
     * Lets the restored fragment be found again after the activity is recreated.
     */
    private static final String FRAGMENT_TAG = CoffeePickerFragment.class.getName() + " TAG";

    private CoffeePickerFragment fragment;
    /**
     * Re-read from the launch intent on every onCreate, including recreation; the save action
     * mutates it and sends it back.
     */
    private IngredientModel coffeeIngredientModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coffee_picker);
        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        }

        coffeeIngredientModel = getIntent().getParcelableExtra(COFFEE_INGREDIENT_EXTRAS_KEY);

        // A new fragment is added only on first creation. After recreation the fragment manager
        // has already restored it, so it is looked up by tag rather than added twice.
        if(savedInstanceState == null){
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            fragment = CoffeePickerFragment.newInstance(coffeeIngredientModel);
            transaction.add(R.id.container, fragment, FRAGMENT_TAG );
            transaction.commit();
        }
        else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragment  = (CoffeePickerFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        }
    }

    public static Intent createIntent(Context context, IngredientModel ingredientModel, float watter) {
        Intent intent = new Intent(context, CoffeePickerActivity.class);
        intent.putExtra(COFFEE_INGREDIENT_EXTRAS_KEY, ingredientModel);
        intent.putExtra(WATTER_EXTRAS_KEY, watter);
        return intent;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_picker, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
        }
        else if (item.getItemId() == R.id.save){
            // onCreate assigns fragment on both paths; the double is narrowed to float for the
            // model.
            coffeeIngredientModel.setValue((float) fragment.getCoffeeValue());
            Intent intent = new Intent();
            intent.putExtra("COFFEE", coffeeIngredientModel);
            setResult(RESULT_OK, intent);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
