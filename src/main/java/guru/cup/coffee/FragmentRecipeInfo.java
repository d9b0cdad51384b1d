/*
 * Shows a recipe's summary screen. It reads the recipe and brewing method from saved state or the
 * fragment arguments, and converts the coffee, water, temperature and ice amounts into the units
 * chosen in Settings. The remaining ingredients, brew time and author are listed in a ListView.
 * Five cup buttons handled by CupClickListener pick a portion count, and each pick reruns
 * setValues. setValues rescales the coffee and water labels, refreshes the list so ice rows scale
 * too, and reports the new amounts to the hosting activity through PortionChanger. The scale
 * factor proportionValue is computed once in onCreateView and shared by the labels, the adapter
 * and that callback.
 */
package guru.cup.coffee;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import guru.cup.db.model.IngredientModel;
import guru.cup.db.model.MethodModel;
import guru.cup.db.model.RecipeModel;
import guru.cup.helper.Convertor;
import guru.cup.helper.interfaces.PortionChanger;
import guru.cup.settings.Settings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentRecipeInfo extends FragmentFont {


    /**
     * Bundle keys used both for the arguments set in newInstance and for the state written in
     * onSaveInstanceState, so a restore reads the same entries either way.
     */
    public static final String KEY_RECIPE = "recipe";
    public static final String KEY_METHOD = "method";


    private RecipeModel recipe;
    private MethodModel method;
    private RecipeIndredientsAdapter adapter;
    /**
     * Number of cups picked, from 1 to 5; it starts at one to match the listener's initial
     * selection and is changed only by the cup callback.
     */
    private int countOfPortions = 1;
    private TextView coffeeAmount;
    private TextView waterAmount;
    private ListView additionalInfo;
    private CupClickListener listener;
    /**
     * Factor applied to recipe amounts before they are multiplied by the portion count; it is set
     * once in onCreateView and read by setValues and by the adapter's ice rows.
     */
    private float proportionValue;
    private TextView temperatureValue;
    /**
     * Kept outside the list because coffee and water get their own labels that scale with
     * portions, while temperature is shown once, unscaled.
     */
    private IngredientModel coffee,
            water, temperature;
    private String userCoffeeMeasure, userWaterMeasure, userTemperatureMeasure, userIceMeasure;



    public FragmentRecipeInfo()
    {
        super();
    }


    /**
     * Passes the recipe and method as arguments so the system can rebuild the fragment through the
     * empty constructor and still find them.
     */
    public static FragmentRecipeInfo newInstance(RecipeModel recipe, MethodModel method)
    {
        FragmentRecipeInfo f = new FragmentRecipeInfo();

        Bundle b = new Bundle();
        b.putParcelable(FragmentRecipeInfo.KEY_RECIPE, recipe);
        b.putParcelable(FragmentRecipeInfo.KEY_METHOD, method);
        f.setArguments(b);

        return f;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.older_fragment_recipe_info, container, false);

        ImageView recipeBG = (ImageView)v.findViewById(R.id.recipe_method_bg);
        TextView cup1 = (TextView)v.findViewById(R.id.first_cup);
        TextView cup2 = (TextView)v.findViewById(R.id.second_cup);
        TextView cup3 = (TextView)v.findViewById(R.id.third_cup);
        TextView cup4 = (TextView)v.findViewById(R.id.fourth_cup);
        TextView cup5 = (TextView)v.findViewById(R.id.fifth_cup);

        // Units are read once per view creation, so a change in Settings shows only after the view
        // is rebuilt.
        userCoffeeMeasure = Settings.getCoffeeMeasure(getActivity());
        userWaterMeasure = Settings.getWatterMeasure(getActivity());
        userTemperatureMeasure = Settings.getTemperatureMeasure(getActivity());
        userIceMeasure = Settings.getIceMeasure(getActivity());

        coffeeAmount = (TextView)v.findViewById(R.id.coffee_amount);
        waterAmount = (TextView)v.findViewById(R.id.water_amount);
        temperatureValue = (TextView)v.findViewById(R.id.temperature_value);
        additionalInfo = (ListView)v.findViewById(R.id.info);
        // Built before the recipe is loaded because it only wires the cup frames; its callback is
        // attached at the end, once the values it updates exist.
        listener = new CupClickListener(cup1, cup2, cup3, cup4, cup5);

        // Saved state takes precedence over the arguments, so a recreated fragment shows what
        // onSaveInstanceState stored.
        if (savedInstanceState != null)
        {
            this.recipe = savedInstanceState.getParcelable(FragmentRecipeInfo.KEY_RECIPE);
            this.method = savedInstanceState.getParcelable(FragmentRecipeInfo.KEY_METHOD);
        }
        else
        {
            this.recipe = getArguments().getParcelable(FragmentRecipeInfo.KEY_RECIPE);
            this.method = getArguments().getParcelable(FragmentRecipeInfo.KEY_METHOD);
        }

        // Recipes without cups hide the selector, use the cup padding as the main block's top
        // padding, and align the background's bottom to the main block so no space is left where
        // the cups were.
        if (this.recipe.hasNoCups())
        {
            v.findViewById(R.id.cups).setVisibility(View.GONE);

            View mainInfo = v.findViewById(R.id.mainInfo);
            mainInfo.setPadding(mainInfo.getPaddingLeft(),
                    (int) getResources().getDimension(R.dimen.recipe_detail_cup_padding_vertical),
                    mainInfo.getPaddingRight(),
                    mainInfo.getPaddingBottom());

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) recipeBG.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.mainInfo);
            recipeBG.setLayoutParams(params);
        }

        // The drawable name is built from the method, for example ic_recipe_detail_bg_aeropress;
        // getIdentifier returns 0 when no drawable has that name.
        Glide.with(getActivity())
                .load(getResources().getIdentifier(
                        "ic_recipe_detail_bg_" + recipe.getMethod(),
                        "drawable", getActivity().getPackageName()))
                .into(recipeBG);

        List<IngredientModel> items = new ArrayList<>();

        try
        {

            // With a variant, the first row joins the localized method name and the formatted
            // variant, so a variant "+milk" appends " + Milk"; the measure "method" makes the
            // adapter print the value as text.
            if (this.recipe.getMethodVariant() != null)
            {
                JSONObject data = new JSONObject();
                data.put("value", getString(
                                        getResources().getIdentifier(
                                                "method_" + recipe.getMethod(),
                                                "string",
                                                getActivity().getPackageName()
                                        )
                                    ) + capitalize(this.recipe.getMethodVariant()));
                data.put("measure", "method");

                IngredientModel method = new IngredientModel(data);
                items.add(method);
            }


            // Coffee, water and T move into fields after conversion to the user's units; every
            // other measure, ice included, becomes a row in recipe order. A second ingredient with
            // the same measure replaces the earlier field.
            for (int i = 0; i < this.recipe.getIngridients().length(); i++)
            {
                IngredientModel model = new IngredientModel(this.recipe.getIngridients().getJSONObject(i));

                switch (model.getMeasure()) {
                    case "coffee":
                        coffee = model;
                        coffee.convertValue(userCoffeeMeasure);
                        break;
                    case "water":
                        water = model;
                        water.convertValue(userWaterMeasure);
                        break;
                    case "T":
                        temperature = model;
                        temperature.convertValue(userTemperatureMeasure);
                        break;
                    case "ice":
                        // ice is converted and then listed like the other ingredients
                        model.convertValue(userIceMeasure);
                    default:
                        items.add(model);
                        break;
                }
            }

            // Brew time is always added as a row with measure t and unit s, which the adapter
            // formats through Convertor.sec2min.
            JSONObject time = new JSONObject();
            time.put("value", this.recipe.getTime());
            time.put("measure", "t");
            time.put("unit", "s");
            items.add(new IngredientModel(time));


            // The author row is added only when the recipe names one.
            if (this.recipe.getAuthor() != null)
            {
                JSONObject data = new JSONObject();
                data.put("value", this.recipe.getAuthor());
                data.put("measure", "author");

                IngredientModel author = new IngredientModel(data);
                items.add(author);
            }
        }
        catch (JSONException e)
        {
            // A JSON error stops row building at that point; rows added before it are still shown.
            e.printStackTrace();
        }

        // The recipe's water sets the scale: a cup size of 250 and recipe water of 500 give 0.5,
        // halving every amount per cup. Aeropress recipes keep factor 1. This step needs the
        // recipe to carry a water ingredient.
        float cupSize = Settings.getCupSize(getActivity());
        float recipeValue = water.getValue();
        proportionValue =
                recipe.getMethod().equals("aeropress") ? 1.f : cupSize / recipeValue;



        adapter = new RecipeIndredientsAdapter(items, getActivity());


        additionalInfo.setAdapter(adapter);
        // Fills the labels for the default single portion before any click.
        setValues();
        // Temperature is set once because it does not depend on portions.
        temperatureValue.setText(temperature.getPrettyValue());
        // Each cup click copies the listener's selection into countOfPortions and redraws with it.
        listener.setCallback(
                new Runnable() {
                    @Override
                    public void run() {
                        countOfPortions = listener.getSelectedCups();
                        setValues();
                    }
                }
        );

        setTypefaceToAll(v);

        return v;
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putParcelable(FragmentRecipeInfo.KEY_METHOD, this.method);
        outState.putParcelable(FragmentRecipeInfo.KEY_RECIPE, this.recipe);
        super.onSaveInstanceState(outState);
    }


    /**
     * Formats coffee and water with the shared factor and portion count, so factor 0.5 with three
     * cups gives 1.5 times the recipe. It then refreshes the list so ice rows use the same numbers
     * and passes the factor, count and coffee text to the activity. If the host is not a
     * PortionChanger, the cast throws, the trace is printed and only this fragment updates.
     */
    private void setValues()
    {
        coffeeAmount.setText(coffee.getPrettyValue(proportionValue, countOfPortions));
        waterAmount.setText(water.getPrettyValue(proportionValue, countOfPortions));

        adapter.notifyDataSetChanged();

        try
        {
            PortionChanger activity = (PortionChanger) getActivity();
            activity.onPortionChanged(
                    proportionValue,
                    countOfPortions,
                    coffee.getPrettyValue(proportionValue, countOfPortions)
            );
        }
        catch (ClassCastException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Formats a variant suffix. A leading + is kept between spaces and the next letter is
     * upper-cased, so "+milk" becomes " + Milk"; otherwise a dash is prefixed, so "iced" becomes "
     * - Iced". Needs at least one character, or two when it starts with +.
     */
    private String capitalize(String string)
    {
        return string.substring(0, 1).equals("+") ?
                " "+string.substring(0, 1)+" "+string.substring(1, 2).toUpperCase()+string.substring(2).toLowerCase()
                : " - "+string.substring(0, 1).toUpperCase()+string.substring(1).toLowerCase();
    }



    /**
     * Tracks which of the five cups is chosen. Clicks arrive on each cup's parent FrameLayout,
     * which must hold the cup as its first child for onClick to identify it.
     */
    private class CupClickListener implements View.OnClickListener
    {
        private List<TextView> cups = new ArrayList<>();
        private Runnable afterSetCup;
        int selectedCups = 1;

        CupClickListener(TextView cup1, TextView cup2, TextView cup3, TextView cup4, TextView cup5)
        {
            ((FrameLayout)cup1.getParent()).setOnClickListener(this);
            cups.add(cup1);

            ((FrameLayout)cup2.getParent()).setOnClickListener(this);
            cups.add(cup2);

            ((FrameLayout)cup3.getParent()).setOnClickListener(this);
            cups.add(cup3);

            ((FrameLayout)cup4.getParent()).setOnClickListener(this);
            cups.add(cup4);

            ((FrameLayout)cup5.getParent()).setOnClickListener(this);
            cups.add(cup5);
        }

        @Override
        public void onClick(View v) {
            // A frame whose first child matches no cup keeps the previous selection but still
            // repaints and runs the callback.
            switch (((ViewGroup)v).getChildAt(0).getId())
            {
                case R.id.first_cup:
                    selectedCups = 1;
                    break;
                case R.id.second_cup:
                    selectedCups = 2;
                    break;
                case R.id.third_cup:
                    selectedCups = 3;
                    break;
                case R.id.fourth_cup:
                    selectedCups = 4;
                    break;
                case R.id.fifth_cup:
                    selectedCups = 5;
                    break;
                default:
                    break;
            }


            // Cups up to the selection turn active with no label, and the rest turn inactive and
            // show their number; picking the third cup leaves 4 and 5 labelled.
            for (int i=0; i<selectedCups; i++)
            {
                TextView cup = cups.get(i);
                cup.setText("");
                cup.setBackground(Settings.getDrawable(getActivity(), R.drawable.ic_recipe_detail_cup_active));
            }

            for (int i=selectedCups; i<cups.size(); i++)
            {
                TextView cup = cups.get(i);
                cup.setText(String.valueOf(i+1));
                cup.setBackground(Settings.getDrawable(getActivity(), R.drawable.ic_recipe_detail_cup_inactive));
            }

            // Skipped while no callback is set, so the click only repaints the cups.
            if (afterSetCup != null) this.afterSetCup.run();
        }

        public void setCallback(Runnable runnable)
        {
            this.afterSetCup = runnable;
        }

        public int getSelectedCups()
        {
            return selectedCups;
        }
    }


    /**
     * Caches a row's views in the row tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        public TextView valueTV;
        public TextView nameTV;
        public ImageView helpIV;
    }

    /**
     * Rows over the shared items list. Ice rows read the fragment's current factor and portions
     * each time they are drawn, which is why setValues calls notifyDataSetChanged.
     */
    class RecipeIndredientsAdapter extends BaseAdapter {

        List<IngredientModel> items = new ArrayList<>();
        private LayoutInflater mInflater;
        private Context context;

        RecipeIndredientsAdapter(List<IngredientModel> ingredients, Context context) {
            items = ingredients;
            this.mInflater = LayoutInflater.from(context);
            this.context = context;
        }

        public int getCount() {
            return items.size();
        }


        public long getItemId(int position) {
            return position;
        }

        public IngredientModel getItem(int i) {
            return items.get(i);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.listview_recipe_detail_ingredient, null);

                holder = new ViewHolder();
                holder.nameTV = (TextView) convertView.findViewById(R.id.name);
                holder.valueTV = (TextView)convertView.findViewById(R.id.value);
                holder.helpIV = (ImageView) convertView.findViewById(R.id.help);
                convertView.setTag(holder);
            }
            else
                holder = (ViewHolder) convertView.getTag();

            final IngredientModel ingredient = items.get(position);
            holder.nameTV.setText(ingredient.getPreatyMeasure(context));

            // Each handled case sets the value text, sets or clears the left drawable and hides
            // help, since a recycled row may still carry another measure's drawable.
            switch (ingredient.getMeasure()) {
                case "t":
                    // The value is in seconds and is rounded before formatting.
                    holder.valueTV.setText(Convertor.sec2min(Math.round(ingredient.getValue())));
                    holder.valueTV.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_recipe_listing_time_padding, 0, 0, 0
                    );
                    holder.helpIV.setVisibility(View.GONE);
                    break;
                case "ice":
                    holder.valueTV.setText(ingredient.getPrettyValue(proportionValue, countOfPortions));
                    holder.valueTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    holder.helpIV.setVisibility(View.GONE);
                    break;
                case "grinder":
                case "method":
                case "author":
                    holder.valueTV.setText(ingredient.getStringValue());
                    holder.valueTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    holder.helpIV.setVisibility(View.GONE);
                    break;
                case "grind-size":
                    // The rounded value is the key used to look up the grind size label.
                    holder.valueTV.setText(Settings.JSON_KEY_INGREDIENT_GRIND_SIZE_VALUE.get(Math.round(ingredient.getValue())));
                    holder.valueTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    holder.helpIV.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }

            return convertView;
        }
    }
}
