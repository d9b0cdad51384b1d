/*
 * Shows a recipe's brewing steps in a ListView. onCreateView reads the recipe from saved state or
 * the arguments, then loads the step templates it references from the steps table of the hosting
 * activity's database. Each template is merged with the recipe's own step data, and the steps are
 * put back into recipe order. The recipe's ingredients are converted to the units chosen in
 * Settings and kept in a map by measure, which StepsAdapter hands to each step when building its
 * text.
 */
package guru.cup.coffee;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import androidx.core.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import guru.cup.coffee.recipes.data.StepHelper;
import guru.cup.db.StepTemplatesContract;
import guru.cup.db.model.IngredientModel;
import guru.cup.db.model.RecipeModel;
import guru.cup.db.model.StepModel;
import guru.cup.helper.layout.ActivityState;
import guru.cup.settings.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentRecipeList extends FragmentFont {


    public static final String KEY_RECIPE = "recipe";


    private RecipeModel recipe;
    /**
     * Keyed by measure, such as coffee or water; a later ingredient with the same measure replaces
     * the earlier one.
     */
    private HashMap<String, IngredientModel> ingredients = new HashMap<>();


    public FragmentRecipeList() {
        super();
    }


    public static FragmentRecipeList newInstance(RecipeModel recipe) {
        FragmentRecipeList f = new FragmentRecipeList();

        Bundle b = new Bundle();
        b.putParcelable(FragmentRecipeList.KEY_RECIPE, recipe);
        f.setArguments(b);

        return f;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.older_fragment_recipe_list, container, false);

        // Falls back to the arguments when there is no saved state or the saved state holds no
        // recipe.
        if (savedInstanceState == null || savedInstanceState.getParcelable(FragmentRecipeList.KEY_RECIPE) == null)
            this.recipe = getArguments().getParcelable(FragmentRecipeList.KEY_RECIPE);
        else
            this.recipe = savedInstanceState.getParcelable(FragmentRecipeList.KEY_RECIPE);


        try {
            List<String> stepsIDS = new ArrayList<>();
            JSONObject step;
            HashMap<String, Integer> mapSteps = new HashMap<>();
            // mapSteps records each template id's index in the recipe so a database row can be
            // matched back to its JSON entry; if an id appears twice, the last index wins.
            for (int i = 0; i < this.recipe.getSteps().length(); i++) {
                step = this.recipe.getSteps().getJSONObject(i);
                mapSteps.put(step.getString("templateId"), i);
                stepsIDS.add(step.getString("templateId"));
            }

            // One placeholder per id, so three steps give "_id in (?,?,?)" with the ids bound as
            // arguments.
            String mSelection = "_id in (" + Settings.makePlaceholders(stepsIDS.size()) + ")";
            String mArgs[] = stepsIDS.toArray(new String[0]);

            // Requires the host activity to be an ActivityState, which supplies the database.
            Cursor steps = ((ActivityState) getActivity()).getDb().query(
                    "steps",
                    StepTemplatesContract.StepTemplate.defaultProjections,
                    mSelection,
                    mArgs,
                    null,
                    null,
                    null
            );
            List<StepModel> stepsList = new ArrayList<>();
            HashMap<String, StepModel> map = new HashMap<>();
            if (steps != null) {
                // Each row is merged with its recipe entry and converted to the user's units; the
                // finally block closes the cursor even when a JSON error is thrown.
                try {
                    while (steps.moveToNext()) {
                        StepModel tempStep = new StepModel(steps);
                        tempStep.setAdditional(this.recipe.getSteps().getJSONObject(mapSteps.get(tempStep.getId())));
                        tempStep.convertValues(getActivity());
                        map.put(tempStep.getId(), tempStep);
                    }
                } finally {
                    steps.close();
                }
            }
            // keep the order in which the recipe lists its steps
            for (int i = 0; i < stepsIDS.size(); i++) {
                stepsList.add(map.get(stepsIDS.get(i)));
            }



            String userCoffeeMeasure = Settings.getCoffeeMeasure(getActivity());
            String userWaterMeasure = Settings.getWatterMeasure(getActivity());
            String userTemperatureMeasure = Settings.getTemperatureMeasure(getActivity());
            String userIceMeasure = Settings.getIceMeasure(getActivity());
            // Same unit conversion as the info screen; measures other than the four listed are
            // stored unchanged.
            for (int i = 0; i < this.recipe.getIngridients().length(); i++)
            {
                IngredientModel model = new IngredientModel(this.recipe.getIngridients().getJSONObject(i));

                switch (model.getMeasure())
                {
                    case "coffee":
                        model.convertValue(userCoffeeMeasure);
                        break;
                    case "water":
                        model.convertValue(userWaterMeasure);
                        break;
                    case "T":
                        model.convertValue(userTemperatureMeasure);
                        break;
                    case "ice":
                        model.convertValue(userIceMeasure);
                        break;
                    default:
                        break;
                }

                ingredients.put(model.getMeasure(), model);
            }


            // The adapter is attached only when every step above succeeded; after a JSON or null
            // error the list stays empty, though the view is still returned.
            ListView list = (ListView) v.findViewById(R.id.stepList);
            list.setAdapter(new StepsAdapter(getActivity(), stepsList));
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

        setTypefaceToAll(v);

        return v;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(FragmentRecipeList.KEY_RECIPE, recipe);
        super.onSaveInstanceState(outState);
    }


    /**
     * Caches a step row's views in the row tag for reuse.
     */
    private static class ViewHolder {
        public TextView numberTV;
        public ImageView iconIV;
        public TextView textTV;
        public TextView subTextTV;
        public RelativeLayout cellRL;
    }

    /**
     * Renders each step with its number, icon, text and an optional note.
     */
    private class StepsAdapter extends BaseAdapter {

        List<StepModel> steps;
        Context context;

        LayoutInflater mInflater;

        public StepsAdapter(Context context, List<StepModel> steps) {
            this.steps = steps;
            this.mInflater = LayoutInflater.from(context);
            this.context = context;
        }

        public int getCount() {
            return this.steps.size();
        }

        public Object getItem(int i) {
            return this.steps.get(i);
        }

        public long getItemId(int i) {
            return i;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.listview_recipe_detail_step, null);

                holder = new ViewHolder();
                holder.numberTV = (TextView) convertView.findViewById(R.id.number);
                holder.iconIV = (ImageView) convertView.findViewById(R.id.icon);
                holder.textTV = (TextView) convertView.findViewById(R.id.text);
                holder.subTextTV = (TextView) convertView.findViewById(R.id.subText);
                holder.cellRL = (RelativeLayout) convertView.findViewById(R.id.cellRL);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            // Odd positions, which are the second, fourth and later rows, get the darker
            // background.
            if (position % 2 == 1)
                holder.cellRL.setBackgroundColor(
                        ResourcesCompat.getColor(context.getResources(), R.color.darkBrownColor2, null)
                );

            StepModel model = steps.get(position);

            // Step numbers start at 1.
            holder.numberTV.setText(String.valueOf(position + 1));
            // The icon is resolved from the drawable name that the step carries.
            Glide.with(context)
                    .load(context.getResources().getIdentifier(model.getIconId(), "drawable", context.getPackageName()))
                    .into(holder.iconIV);
            // Text is built from the converted ingredients and the value
            // StepHelper.getRemainingWater returns for this position and step list.
            holder.textTV.setText(model.getPrettyText(ingredients, StepHelper.getRemainingWater(context, position, recipe, steps, 1f, 1.0)));

            // The note line is hidden when the note is empty and shown otherwise, so a recycled
            // row does not keep the previous step's visibility.
            if (model.getNote().length() > 0) {
                holder.subTextTV.setText(model.getNote());
                holder.subTextTV.setVisibility(View.VISIBLE);
            } else
                holder.subTextTV.setVisibility(View.GONE);

            return convertView;
        }
    }
}
