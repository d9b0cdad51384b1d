package guru.cup.coffee.recipes.edit.process.steppicker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import guru.cup.coffee.recipes.data.StepHelper;
import guru.cup.coffee.recipes.edit.process.detail.StepDetailActivity;
import guru.cup.db.model.MethodModel;
import guru.cup.db.model.RecipeModel;
import guru.cup.db.model.StepModel;
import guru.cup.helper.layout.ActivityState;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the step templates of the recipe's method; the picked one opens in StepDetailActivity,
 * whose save appends it to the recipe's steps, and its result (recipe and step) is returned.
 */
public class StepPickerActivity extends ActivityState {

    private static final String RECIPE_EXTRA_KEY = "RECIPE_EXTRA_KEY";

    private RecipeModel recipeModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        recipeModel = getIntent().getParcelableExtra(RECIPE_EXTRA_KEY);

        // Only templates stored in the database are offered.
        final List<StepModel> steps = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String id : StepHelper.getSteps(MethodModel.MethodType.get(recipeModel.getMethod()))) {
            StepModel step = new StepModel(db, id);
            if (step.getId() != null) {
                steps.add(step);
                names.add(getString(StepHelper.getStepDetailDataForId(id)));
            }
        }

        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener((parent, view, position, id) -> onStepPicked(steps.get(position)));
        setContentView(listView);
    }

    private void onStepPicked(StepModel step) {
        // The position after the last step: StepDetailFragment's save appends the step there, so
        // the recipe's steps stay parallel to StepFragment's list.
        startActivityForResult(StepDetailActivity.createIntent(this, recipeModel, step, recipeModel.getSteps().length()), 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The detail's result carries the recipe and the step under this screen's keys.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up sets no result, so the caller keeps its recipe.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    public static Intent createIntent(Context context, RecipeModel recipeModel) {
        Intent intent = new Intent(context, StepPickerActivity.class);
        intent.putExtra(RECIPE_EXTRA_KEY, recipeModel);
        return intent;
    }
}
