/*
 * Lets the user choose a brewing method and returns it to the caller as an activity result. A
 * methods list fragment is added once on first creation under a fixed tag, and found again by that
 * tag after the activity is recreated. Picking an item finishes with RESULT_OK and the chosen
 * model and variant as extras. Back or up finishes with RESULT_CANCELED and no data.
 */
package guru.cup.coffee.recipes.edit.methodpicker;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

import guru.cup.coffee.R;
import guru.cup.coffee.recipes.MethodsFragment;
import guru.cup.db.model.MethodModel;
import guru.cup.helper.interfaces.OnMethodItemClickListener;
import guru.cup.helper.layout.ActivityState;

public class MethodPickerActivity extends ActivityState implements OnMethodItemClickListener {

    private static final String FRAGMENT_TAG = "MethodsFragmentTag";

    private MethodsFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_activty_layout);
        // Only a fresh start adds the fragment; after recreation the fragment manager has already
        // restored it, so adding again would stack a second copy.
        if (savedInstanceState == null) {
            final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.container, fragment = MethodsFragment.newInstance(true), FRAGMENT_TAG);
            fragmentTransaction.commit();
        } else {
            fragment = (MethodsFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onItemClick(MethodModel methodModel, String methodVariant) {
        final Intent intent = new Intent();
        // The result is read back under these two extra keys.
        intent.putExtra("METHOD_MODEL", methodModel);
        intent.putExtra("METHOD_VARIANT", methodVariant);
        setResult(RESULT_OK, intent);
        finish();
    }
}
