package guru.cup.coffee.recipes.edit.process.detail;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.afollestad.materialdialogs.MaterialDialog;

import guru.cup.coffee.R;
import guru.cup.coffee.recipes.edit.BaseActivity;
import guru.cup.db.model.RecipeModel;
import guru.cup.db.model.StepModel;

/**
 * Edits one step of the recipe in StepDetailFragment and returns the changed recipe and step.
 */
public class StepDetailActivity extends BaseActivity<StepDetailFragment> {

    private static final String RECIPE_EXTRA_KEY = "RECIPE_EXTRA_KEY";
    private static final String STEP_EXTRA_KEY = "STEP";
    private static final String POSITION_EXTRA_KEY = "POSITION";

    private RecipeModel recipeModel;
    private StepModel step;
    private int position;

    @Override
    protected void loadParameters() {
        recipeModel = getIntent().getParcelableExtra(RECIPE_EXTRA_KEY);
        step = getIntent().getParcelableExtra(STEP_EXTRA_KEY);
        position = getIntent().getIntExtra(POSITION_EXTRA_KEY, 0);
    }

    @Override
    protected StepDetailFragment createMainFragment() {
        return StepDetailFragment.createInstance(step, recipeModel, position);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_picker, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up sets no result, so the caller keeps its recipe.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.save) {
            if (fragment.shouldShowAlertDialog()) {
                new MaterialDialog.Builder(this)
                        .title(R.string.edit_recipe_recipe_can_not_be_saved)
                        .content(R.string.edit_recipe_some_steps_are_not_selected)
                        .positiveText(R.string.common_ok)
                        .autoDismiss(true)
                        .show();
            } else {
                fragment.save();
                Intent intent = new Intent();
                intent.putExtra(RECIPE_EXTRA_KEY, fragment.getRecipeModel());
                intent.putExtra(STEP_EXTRA_KEY, fragment.getStep());
                setResult(RESULT_OK, intent);
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public static Intent createIntent(Context context, RecipeModel recipeModel, StepModel step, int position) {
        Intent intent = new Intent(context, StepDetailActivity.class);
        intent.putExtra(RECIPE_EXTRA_KEY, recipeModel);
        intent.putExtra(STEP_EXTRA_KEY, step);
        intent.putExtra(POSITION_EXTRA_KEY, position);
        return intent;
    }
}
