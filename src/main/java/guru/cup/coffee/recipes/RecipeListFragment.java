/*
 * Shows the ordered brewing steps of one recipe as rows in a vertical layout, with amounts scaled
 * to the user's cup size. The recipe comes from the fragment arguments set by newInstance, or from
 * saved state. onCreateView then runs showData, which builds a StepModel per JSON step, converts
 * each ingredient into the user's units, derives the scale factor and inflates one row per step
 * through addItems. The step list, ingredient map and proportion computed there are shared by
 * setItemData and by refresh, which later rewrites only each row's text for a changed recipe.
 */
package guru.cup.coffee.recipes;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import guru.cup.coffee.R;
import guru.cup.coffee.recipes.data.StepHelper;
import guru.cup.db.StepTemplatesContract;
import guru.cup.db.model.IngredientModel;
import guru.cup.db.model.RecipeModel;
import guru.cup.db.model.StepModel;
import guru.cup.helper.Formatter;
import guru.cup.helper.layout.ActivityState;
import guru.cup.settings.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecipeListFragment extends Fragment {
    /**
     * Bundle key used both for the fragment arguments and for saved state, so a restored fragment
     * finds the recipe under one name in either place.
     */
    public static final String KEY_RECIPE = "recipe";

    LinearLayout mHolder;
    /**
     * Steps in recipe order; row i in mHolder is built from element i, which refresh relies on.
     * Stays null if showData fails before assigning it.
     */
    List<StepModel> stepsList;
    /**
     * Factor applied to ingredient amounts in step text: cup size divided by total water plus ice,
     * or 1 for cupping and aeropress.
     */
    private float proportionValue;
    /**
     * Converted ingredients keyed by measure name, so each measure keeps only the last ingredient
     * that used it.
     */
    private HashMap<String, IngredientModel> ingredients = new HashMap<String, IngredientModel>();
    private RecipeModel recipe;

    public static RecipeListFragment newInstance(RecipeModel recipe) {
        RecipeListFragment detailFragment = new RecipeListFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable(KEY_RECIPE, recipe);
        detailFragment.setArguments(arguments);
        return detailFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recipe_list, container, false);

        // Saved state wins over arguments, so a recipe changed through refresh survives
        // recreation, because onSaveInstanceState stores the current field.
        if (savedInstanceState != null && savedInstanceState.getParcelable(KEY_RECIPE) != null) {
            recipe = savedInstanceState.getParcelable(KEY_RECIPE);
        } else {
            recipe = getArguments().getParcelable(KEY_RECIPE);
        }

        mHolder = (LinearLayout) view.findViewById(R.id.stepList);

        // Must follow the findViewById above, because showData inflates rows into mHolder.
        showData();

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(KEY_RECIPE, recipe);
        super.onSaveInstanceState(outState);
    }

    /**
     * Rewrites the text of existing rows only; ingredients and proportionValue from showData are
     * kept, so only values read from the new recipe, such as cup count and remaining water,
     * change. Child count matches stepsList size because addItems adds one row per step, and with
     * no rows nothing happens.
     */
    public void refresh(RecipeModel recipe) {
        this.recipe = recipe;
        int childCount = mHolder.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = mHolder.getChildAt(i);
            updateItem(child, stepsList.get(i), i);
        }
    }

    private void showData() {
        try {
            //Load StepModels
            List<String> stepIdList = new ArrayList<>();
            HashMap<String, Integer> stepIndexMap = new HashMap<>();

            for (int i = 0; i < recipe.getSteps().length(); i++) {
                JSONObject step = recipe.getSteps().getJSONObject(i);
                stepIndexMap.put(step.getString("templateId"), i);
                stepIdList.add(step.getString("templateId"));
            }

            // Builds an IN selection with one placeholder per collected template id, in step
            // order.
            String selection = "_id in (" + Settings.makePlaceholders(stepIdList.size()) + ")";
            String[] selectionArgs = stepIdList.toArray(new String[0]);

            ((ActivityState) getActivity()).getDb().query(
                    "steps",
                    StepTemplatesContract.StepTemplate.defaultProjections,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    null
            ).close();

            List<StepModel> steps = new ArrayList<>();

            // Each StepModel is loaded by its template id from the activity's database, then the
            // recipe's own step JSON is merged in and its values converted for the current
            // activity.
            SQLiteDatabase db = ((ActivityState) getActivity()).getDb();
            JSONArray recipeSteps = recipe.getSteps();
            for (int i = 0; i < recipeSteps.length(); i++) {
                JSONObject step = recipeSteps.getJSONObject(i);
                String stepId = step.getString("templateId");
                StepModel stepModel = new StepModel(db, stepId);
                stepModel.setAdditional(step);
                stepModel.convertValues(getActivity());
                steps.add(stepModel);
            }

            String coffeeMeasure = Settings.getCoffeeMeasure(getActivity());
            String watterMeasure = Settings.getWatterMeasure(getActivity());
            String temperatureMeasure = Settings.getTemperatureMeasure(getActivity());
            String iceMeasure = Settings.getIceMeasure(getActivity());

            // Running total of converted water and ice amounts; it becomes the divisor of the
            // cup-size proportion below.
            float sumWatter = 0;
            //Load Ingredients
            for (int i = 0; i < recipe.getIngridients().length(); i++) {
                IngredientModel ingredient = new IngredientModel(recipe.getIngridients().getJSONObject(i));

                // Each known measure is converted to the user's chosen unit; any other measure is
                // stored unconverted. Only water and ice add to the total.
                switch (ingredient.getMeasure()) {
                    case "coffee":
                        ingredient.convertValue(coffeeMeasure);
                        break;
                    case "water":
                        ingredient.convertValue(watterMeasure);
                        sumWatter += ingredient.getValue();
                        break;
                    case "T":
                        ingredient.convertValue(temperatureMeasure);
                        break;
                    case "ice":
                        ingredient.convertValue(iceMeasure);
                        sumWatter += ingredient.getValue();
                        break;
                }

                ingredients.put(ingredient.getMeasure(), ingredient);
            }
            float cupSize = Settings.getCupSize(getActivity());
            // Example: a cup size of 300 with 200 water and 100 ice gives 300 / 300 = 1; with 150
            // water and no ice it gives 2, doubling amounts. Cupping and aeropress recipes are
            // never scaled.
            if ("cupping".equals(recipe.getMethod()) || "aeropress".equals(recipe.getMethod())) {
                proportionValue = 1;
            } else {
                proportionValue = cupSize / sumWatter;
            }
            stepsList = steps;
            addItems();
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void addItems() {
        // Clearing first keeps row index equal to step index when the list is rebuilt.
        mHolder.removeAllViews();
        for (int i = 0; i < stepsList.size(); i++) {
            StepModel step = stepsList.get(i);
            addView(step, i);
        }
    }

    private void addView(StepModel step, int index) {
        // Inflated with a null parent and attached afterwards, so layout params from the row's
        // root element are not applied.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.listview_recipe_detail_step, null);
        setItemData(view, step, index);
        mHolder.addView(view);
    }

    private void setItemData(View listItem, StepModel step, int index) {
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.numberTV = (TextView) listItem.findViewById(R.id.number);
        viewHolder.iconIV = (ImageView) listItem.findViewById(R.id.icon);
        viewHolder.textTV = (TextView) listItem.findViewById(R.id.text);
        viewHolder.subTextTV = (TextView) listItem.findViewById(R.id.subText);
        viewHolder.timeIcon = (ImageView) listItem.findViewById(R.id.time_icon);
        // Rows are numbered from 1.
        viewHolder.numberTV.setText(String.valueOf(index + 1));
        // The step's icon id is a drawable name, resolved at run time in this app's package.
        Glide.with(getActivity())
                .load(getResources().getIdentifier(step.getIconId(), "drawable", getActivity().getPackageName()))
                .into(viewHolder.iconIV);
        // Step text is filled from the shared ingredient map, the proportion, the cup count and
        // the water still to pour at this step index.
        viewHolder.textTV.setText(step.getPrettyText(this.ingredients, this.proportionValue, this.recipe.getCountOfCups(), StepHelper.getRemainingWater(getContext(), index, recipe, stepsList, proportionValue, recipe.getCountOfCups())));

        String subText;
        Integer duration = step.getDuration();
        // A timed step shows the clock icon and its formatted duration; an untimed step hides the
        // icon and shows its note instead. Either text, when empty, hides the sub-text view.
        if (duration == null) {
            viewHolder.timeIcon.setVisibility(View.GONE);
            subText = step.getNote();
        } else {
            viewHolder.timeIcon.setVisibility(View.VISIBLE);
            subText = Formatter.formatDuration(duration);
        }

        if (subText.length() > 0) {
            viewHolder.subTextTV.setText(subText);
            viewHolder.subTextTV.setVisibility(View.VISIBLE);
        } else {
            viewHolder.subTextTV.setVisibility(View.GONE);
        }
    }

    /**
     * Same text computation as setItemData, so refreshed rows match the first render.
     */
    private void updateItem(View listItem, StepModel step, int index) {
        TextView v = (TextView) listItem.findViewById(R.id.text);
        v.setText(step.getPrettyText(this.ingredients, this.proportionValue, this.recipe.getCountOfCups(), StepHelper.getRemainingWater(getContext(), index, recipe, stepsList, proportionValue, recipe.getCountOfCups())));

    }

    private static class ViewHolder {
        private TextView numberTV;
        private ImageView iconIV;
        private TextView textTV;
        private TextView subTextTV;
        private ImageView timeIcon;
    }
}
