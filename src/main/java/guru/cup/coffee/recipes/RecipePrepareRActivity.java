/*
 * Walks the user through a recipe one step at a time, with a pager of per-step video pages, a
 * strip of step thumbnails and a next/skip button that turns into a pausable countdown on timed
 * steps. init reads the recipe from the saved state or the launching intent, builds a StepModel
 * for each step from the local database, converts ingredient values into the user's units and
 * works out a scale factor shared by the pages and the water summary. Thumbnail taps, button
 * presses, pager moves to another page and finished timers all call
 * LayoutStateChangeListener.changePage. It updates the shared selectedIndex and prevIndex, then
 * either opens the finish screen or re-syncs the timer, button, pager and thumbnails.
 */
package guru.cup.coffee.recipes;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import guru.cup.coffee.FinishActivity;
import guru.cup.coffee.R;
import guru.cup.coffee.databinding.ActivityRecipePrepareRBinding;
import guru.cup.coffee.recipes.data.StepHelper;
import guru.cup.coffee.video.VideoRFragment;
import guru.cup.db.DB;
import guru.cup.db.StepTemplatesContract;
import guru.cup.db.model.IngredientModel;
import guru.cup.db.model.RecipeModel;
import guru.cup.db.model.StepModel;
import guru.cup.helper.Convertor;
import guru.cup.helper.CountDownTimerPausable;
import guru.cup.helper.LinearLayoutManagerScrollManager;
import guru.cup.helper.SharedPreferencesHelper;
import guru.cup.helper.SwipeDetector;
import guru.cup.helper.layout.ActivityState;
import guru.cup.settings.Analytics;
import guru.cup.settings.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecipePrepareRActivity extends ActivityState {

    /**
     * Countdown tick interval in milliseconds, so the progress fill on the next button is resized
     * about a hundred times a second.
     */
    private static final Integer WAIT_TICK = 10;
    /**
     * Milliseconds left below which the button text and icon start blinking, so the last five
     * seconds of a step flash.
     */
    private static final Integer ANIMATION_START_TIME = 5000;

    private RecipeModel recipe;
    private GestureDetector detector;
    /**
     * One entry per element of the recipe's steps array, in the same order, so a list index is
     * both the pager position and the thumbnail position.
     */
    private ArrayList<StepModel> stepsList = new ArrayList<>();
    private HashMap<String, StepModel> stepsMap = new HashMap<>();
    /**
     * Current step index, shared by the adapters and listeners; changePage may set it to
     * stepsList.size(), which means the last step is done.
     */
    private int selectedIndex = 0;
    private int prevIndex = 0;
    /**
     * Step index seen at the previous forward swipe; finishing by swipe needs it to equal the last
     * index, so a swipe that lands on the last step only records it.
     */
    private int swipeLeftPrevIndex = 0;
    /**
     * Lets only the first page the pager creates start playing at once; later pages are started by
     * pager scroll states.
     */
    private boolean firstCall = true;
    private LayoutStateChangeListener layoutStateListener = new LayoutStateChangeListener();
    private MediaPlayer mp;
    private AlphaAnimation blinkanimation;
    private CountDownTimerPausable timer;
    private LinearLayoutManagerScrollManager layoutManager;
    private List<VideoRFragment> visibleFragments = new ArrayList<>();
    /**
     * Scale factor for quantities: cup size divided by water plus ice mass, or 1 for the aeropress
     * and cupping methods.
     */
    private float proportionValue;
    private ActivityRecipePrepareRBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding must exist before init, because init attaches listeners and adapters to the
        // bound views.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_recipe_prepare_r);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        // When no recipe is found, init returns before creating anything, and onResume then closes
        // the screen.
        init(savedInstanceState);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The whole recipe is stored under the "recipeId" key, next to the step index, so a
        // restored screen resumes on the same step.
        outState.putParcelable("recipeId", recipe);
        outState.putInt("stepKey", selectedIndex);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // onCreate has already run init with this bundle, since the restored pages read the
        // recipe when their views are made. A second run would add its listeners and player again.
        if (recipe == null) init(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.setScreenName(this, RecipeActivity.class.getSimpleName());

        // The recipe is null when neither the intent nor the saved state held one, and init then
        // set up no views or listeners.
        if (recipe == null) {
            Toast.makeText(RecipePrepareRActivity.this, getResources().getString(R.string.activity_recipe_error), Toast.LENGTH_LONG).show();
            finish();
        }

        Analytics.trackEvent(this, Analytics.Event.RECIPE_STARTED, recipe);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Each event goes to the swipe detector before normal dispatch, so swipes are seen even
        // when a child such as the pager handles the touch.
        onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The countdown is cancelled here so its ticks stop updating views after the screen is
        // destroyed.
        clearTimer();
        if (mp != null) mp.release();
        Runtime.getRuntime().gc();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Cancelling the timer stops a running countdown from reaching onFinish, which would
        // advance the step or open the finish screen after the user left.
        clearTimer();
    }

    /**
     * Gives other components the recipe that init loaded.
     */
    public RecipeModel getRecipe() {
        return recipe;
    }

    /**
     * Returns the field itself, not a copy; init assigns a new list, so a reference taken earlier
     * keeps the old empty list.
     */
    public ArrayList<StepModel> getStepsList() {
        return stepsList;
    }

    @SuppressWarnings("Duplicates")
    private void init(Bundle savedInstanceState) {

        // A saved bundle takes priority over the intent; a missing "stepKey" gives step 0, and a
        // NullPointerException while reading the recipe leaves it null.
        if (savedInstanceState != null) {
            try {
                if (savedInstanceState.containsKey("recipeId"))
                    recipe = savedInstanceState.getParcelable("recipeId");
            } catch (NullPointerException e) {
                recipe = null;
            }
            selectedIndex = savedInstanceState.getInt("stepKey");
        } else {
            recipe = getIntent().getParcelableExtra("recipeId");
        }

        // Without a recipe nothing below runs, so the player, detector, adapters and button
        // listeners stay unset.
        if (recipe == null) {
            return;
        }

        setTitle(recipe.getName());

        mp = MediaPlayer.create(this, R.raw.alert);
        // Fades alpha from 1 to 0 in 500 ms and back, forever, so one full blink takes a second.
        blinkanimation = new AlphaAnimation(1, 0);
        blinkanimation.setDuration(500);
        blinkanimation.setInterpolator(new LinearInterpolator());
        blinkanimation.setRepeatCount(Animation.INFINITE);
        blinkanimation.setRepeatMode(Animation.REVERSE);

        // The first runnable goes back; the second is posted to the pager, so its check runs after
        // this touch event has also reached the pager and any page change has updated
        // selectedIndex.
        detector = new GestureDetector(this, new SwipeDetector(
                new Runnable() {
                    @Override
                    public void run() {
                        onBackPressed();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        binding.recipeVideos.post(new Runnable() {
                            @Override
                            public void run() {
                                // Example with 5 steps: a swipe from step 3 lands on 4 and only
                                // sets swipeLeftPrevIndex to 4; the next swipe on step 4 sees 4 ==
                                // 4 == size - 1 and opens the finish screen.
                                if (swipeLeftPrevIndex == selectedIndex && selectedIndex == stepsList.size() - 1) {
                                    clearTimer();

                                    Intent finishIntent = new Intent(RecipePrepareRActivity.this, FinishActivity.class);
                                    finishIntent.putExtra("recipeId", recipe);
                                    startActivity(finishIntent);
                                    Analytics.trackEvent(RecipePrepareRActivity.this, Analytics.Event.RECIPE_FINISHED, recipe);
                                    finish();
                                } else {
                                    swipeLeftPrevIndex = selectedIndex;
                                }
                            }
                        });
                    }
                }));

        binding.cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // prepare values
        try {
            List<String> allIndexes = new ArrayList<>();
            // Keyed by templateId, so a template used by several steps appears once in the query
            // arguments; the value kept is its last step index.
            HashMap<String, Integer> indexesMap = new HashMap<>();
            for (int i = 0; i < recipe.getSteps().length(); i++) {
                JSONObject stepJO = recipe.getSteps().getJSONObject(i);
                indexesMap.put(stepJO.getString("templateId"), i);
                allIndexes.add(stepJO.getString("templateId"));
            }

            // One placeholder for each distinct template id, matched by the array of the same
            // keys.
            String where = "_id in (" + Settings.makePlaceholders(indexesMap.keySet().size()) + ")";
            String[] whereArgs = indexesMap.keySet().toArray(new String[0]);

            DB dbHelper = new DB(RecipePrepareRActivity.this);
            SQLiteDatabase sql = dbHelper.getWritableDatabase();

            Cursor c = sql.query("steps", StepTemplatesContract.StepTemplate.defaultProjections, where, whereArgs, null, null, null);
            // A null cursor skips all the setup below, so no adapters or navigation listeners are
            // installed.
            if (c != null) {

                JSONArray stepsJO = recipe.getSteps();
                stepsList = new ArrayList<>();
                // Duplicate template ids each get their own StepModel here, so stepsList always
                // has as many entries as the steps array.
                for (int i = 0; i < stepsJO.length(); i++) {
                    JSONObject stepJO = stepsJO.getJSONObject(i);
                    String id = stepJO.getString("templateId");
                    StepModel step = new StepModel(sql, id);
                    step.setAdditional(stepJO);
                    step.convertValues(RecipePrepareRActivity.this);
                    stepsList.add(step);
                }

                String coffeeMeasure = Settings.getCoffeeMeasure(RecipePrepareRActivity.this);
                String waterMeasure = Settings.getWatterMeasure(RecipePrepareRActivity.this);
                String temperatureMeasure = Settings.getTemperatureMeasure(RecipePrepareRActivity.this);
                String iceMeasure = Settings.getIceMeasure(RecipePrepareRActivity.this);
                HashMap<String, IngredientModel> ingredients = new HashMap<>();
                float cupSize = Settings.getCupSize(RecipePrepareRActivity.this);

                IngredientModel waterOriginal = null;
                IngredientModel iceOriginal = null;
                // Ingredients are keyed by measure, so a later ingredient with the same measure
                // replaces an earlier one; measures other than the four listed are kept without
                // conversion.
                for (int i = 0; i < recipe.getIngridients().length(); i++) {
                    IngredientModel value = new IngredientModel(recipe.getIngridients().getJSONObject(i));
                    switch (value.getMeasure()) {
                        case "coffee":
                            value.convertValue(coffeeMeasure);
                            break;
                        case "water":
                            value.convertValue(waterMeasure);
                            waterOriginal = value;
                            break;
                        case "T":
                            value.convertValue(temperatureMeasure);
                            break;
                        case "ice":
                            value.convertValue(iceMeasure);
                            iceOriginal = value;
                            break;
                    }
                    ingredients.put(value.getMeasure(), value);
                }

                // Values are already in the user's units. Example: water 250 and no ice gives 250,
                // and a cup size of 200 gives a proportion of 0.8. With neither water nor ice the
                // mass is 0 and the float division gives Infinity rather than an exception.
                float totalMass = (waterOriginal == null ? 0 : waterOriginal.getValue()) + (iceOriginal == null ? 0 : iceOriginal.getValue());
                proportionValue = ((!recipe.getMethod().equals("aeropress") && !recipe.getMethod().equals("cupping")) ? cupSize / totalMass : 1);

                binding.recipeVideos.setAdapter(new VideosAdapter(getSupportFragmentManager(), ingredients));
                binding.recipeVideos.addOnPageChangeListener(new ViewpagerPageChangeListener());
                binding.recipeVideosIndicator.setViewPager(binding.recipeVideos);

                // The pager starts at page 0; when a saved index restores another step, the posted
                // changePage below moves the pager, and onPageSelected refreshes this strip.
                invalidateTopInfos(0);

                // Manual scrolling of the thumbnail strip stays off; run() turns it on only for
                // its own smooth scroll.
                layoutManager = new LinearLayoutManagerScrollManager(this, LinearLayoutManager.HORIZONTAL, false);
                layoutManager.setScrollEnabled(false);
                // Without an item animator, the notifyItemChanged calls in run() redraw the
                // selection at once, without a change animation.
                binding.recipeThumbnails.setItemAnimator(null);
                binding.recipeThumbnails.setLayoutManager(layoutManager);
                binding.recipeThumbnails.setAdapter(new ThumbsAdapter());

                // Shared by next and skip. Next with no timer advances; next with a timer toggles
                // pause and resume. Skip always advances, and run() then cancels any running timer
                // through clearTimer.
                View.OnClickListener navigationListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (v.getId() == R.id.next) {
                            if (timer == null) {
                                int prev = selectedIndex;
                                selectedIndex++;
                                layoutStateListener.changePage(prev, selectedIndex);
                                binding.nextIcon.setVisibility(View.GONE);
                            } else {

                                if (!timer.isPaused()) {
                                    timer.pause();
                                    binding.nextIcon.setImageResource(R.drawable.ic_play);
                                } else {
                                    timer.start();
                                    binding.nextIcon.setImageResource(R.drawable.ic_pause);
                                }
                            }
                        } else {
                            int prev = selectedIndex;
                            selectedIndex++;
                            layoutStateListener.changePage(prev, selectedIndex);
                        }

                    }
                };

                binding.next.setOnClickListener(navigationListener);
                binding.skip.setOnClickListener(navigationListener);

                // Posting runs this once the strip is attached and laid out. Passing the last
                // index as the previous one refreshes that thumbnail, and with selectedIndex 0 the
                // backward branch scrolls to max(-1, 0) = 0.
                binding.recipeThumbnails.post(new Runnable() {
                    public void run() {
                        layoutStateListener.changePage(stepsList.size() - 1, selectedIndex);
                    }
                });

                c.close();
            }
            sql.close();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Setting the field to null matters: the next button treats a null timer as "advance" and a
     * non-null one as "pause or resume".
     */
    private void clearTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Shows the water and temperature strip only on add-water steps. The temperature comes from
     * the step's own parameter when it has one, otherwise from the recipe's "T" ingredient.
     */
    private void invalidateTopInfos(int position) {

        StepModel step = stepsList.get(position);
        if (StepHelper.isAddWaterStep(recipe.getMethod(), step.getId()) || StepHelper.isAddWaterCascaraStep(recipe.getMethod(), step.getId())) {
            binding.waterTempHolder.setVisibility(View.VISIBLE);

            if (step.getParameterTypes().contains(StepModel.ParameterType.TEMPERATURE)) {
                JSONObject temperatureParameter = step.getAdditionalParameter(step.getTempParameterIndex());
                try {
                    String measure = temperatureParameter.getString("unit");
                    String value = temperatureParameter.getString("value");
                    IngredientModel temperature = new IngredientModel(measure, Float.parseFloat(value));
                    temperature.convertValue(Settings.getTemperatureMeasure(RecipePrepareRActivity.this));

                    binding.temp.setText(temperature.getPrettyValue());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Every "T" ingredient overwrites the text, so when there are several, the last
                // one shown wins.
                for (int i = 0; i < recipe.getIngridients().length(); i++) {
                    try {
                        IngredientModel value = new IngredientModel(recipe.getIngridients().getJSONObject(i));
                        if (value.getMeasure().equals("T")) {
                            value.convertValue(Settings.getTemperatureMeasure(RecipePrepareRActivity.this));
                            binding.temp.setText(value.getPrettyValue());
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The water text depends on the step position, the whole step list, the scale factor
            // and the cup count, so it changes from step to step.
            String water = StepHelper.getAllWaterToStep(this, position, recipe, stepsList, proportionValue, recipe.getCountOfCups());

            binding.water.setText(water);


        } else {
            binding.waterTempHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the same "recipeId" extra that init reads with getParcelableExtra.
     */
    public static Intent createIntent(Context context, RecipeModel recipe) {
        Intent intent = new Intent(context, RecipePrepareRActivity.class);
        intent.putExtra("recipeId", recipe);
        return intent;
    }

    /**
     * Creates a page fragment per step on demand and records live pages in visibleFragments, so
     * the scroll listener can play or pause them.
     */
    private class VideosAdapter extends FragmentStatePagerAdapter {
        HashMap<String, IngredientModel> ingredients;

        VideosAdapter(FragmentManager fm, HashMap<String, IngredientModel> ingredients) {
            super(fm);
            this.ingredients = ingredients;
        }

        @Override
        public VideoRFragment getItem(int position) {

            VideoRFragment video = new VideoRFragment();
            // Each page gets the scale factor, cup count, its step, the converted ingredients and
            // its own position, which the idle handler compares with selectedIndex.
            video.setParams(proportionValue, recipe.getCountOfCups(), stepsList.get(position), ingredients, position);

            if (firstCall) {
                video.play();
                firstCall = false;
            }
            visibleFragments.add(video);
            return video;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Dropping destroyed pages keeps the play and pause loops from reaching fragments the
            // pager has released.
            visibleFragments.remove((VideoRFragment) object);
        }

        @Override
        public int getCount() {
            return stepsList == null ? 0 : stepsList.size();
        }
    }

    private class ThumbsAdapter extends RecyclerView.Adapter<ThumbViewHolder> {

        ThumbsAdapter() {

        }

        @Override
        public ThumbViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            // The holder is stored as the view's tag so the click listener can recover it from the
            // clicked view.
            View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_step_item, null);
            ThumbViewHolder holder = new ThumbViewHolder(convertView);
            convertView.setTag(holder);
            return holder;
        }

        @Override
        public void onBindViewHolder(final ThumbViewHolder holder, final int position) {
            StepModel step = stepsList.get(position);
            try {
                // The icon is looked up by name among drawable resources. Glide errors, for
                // example when loading for an activity already destroyed, are ignored and the old
                // image stays.
                Glide.with(RecipePrepareRActivity.this).load(getResources().getIdentifier(step.getIconId(), "drawable", getPackageName())).into(holder.thumb);
            } catch (IllegalArgumentException | IllegalStateException ignored) {
            }

            // Only the current step's thumbnail is marked selected; run() rebinds the old and new
            // positions after each change.
            if (selectedIndex == position) {
                holder.itemView.setSelected(true);
            } else {
                holder.itemView.setSelected(false);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ThumbViewHolder holder = (ThumbViewHolder) v.getTag();
                    prevIndex = selectedIndex;
                    // The position is read at click time, not from the bound one, because an
                    // item's position can change after binding.
                    selectedIndex = holder.getAdapterPosition();
                    layoutStateListener.changePage(prevIndex, selectedIndex);
                }
            });
        }

        @Override
        public int getItemCount() {
            return stepsList == null ? 0 : stepsList.size();
        }
    }

    private class ThumbViewHolder extends RecyclerView.ViewHolder {
        ImageView thumb;

        ThumbViewHolder(View itemView) {
            super(itemView);
            thumb = itemView.findViewById(R.id.stepImage);
        }
    }

    /**
     * The two flags make each drag and each settle act once per page selection; onPageSelected
     * resets them.
     */
    private class ViewpagerPageChangeListener implements ViewPager.OnPageChangeListener {
        boolean draggingDispatched = false;
        boolean idleDispatched = false;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            Runtime.getRuntime().gc();
            // A swipe selects a new page, which is then synced through changePage. When run()
            // itself moved the pager, selectedIndex already equals the position, so changePage is
            // not called again.
            if (position != selectedIndex) {
                layoutStateListener.changePage(selectedIndex, position);
            }

            // Going back below the recorded index lowers it, so after returning to the last step
            // one more swipe is needed to finish. Example: at 4 with the record 4, going back to 3
            // sets it to 3.
            if (swipeLeftPrevIndex > selectedIndex) {
                swipeLeftPrevIndex = selectedIndex;
            }

            draggingDispatched = false;
            idleDispatched = false;

            invalidateTopInfos(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

            switch (state) {
                // While dragging, every live page plays, so the pages next to the current one move
                // during the slide.
                case ViewPager.SCROLL_STATE_DRAGGING:
                    if (!draggingDispatched) {
                        for (VideoRFragment fr : visibleFragments) {
                            fr.play();
                        }
                        draggingDispatched = true;
                    }
                    break;
                // Once settled, only the page at selectedIndex keeps playing; the others are
                // paused.
                case ViewPager.SCROLL_STATE_IDLE:
                    if (!idleDispatched) {
                        for (VideoRFragment fr : visibleFragments) {
                            if (fr.getPosition() != selectedIndex) {
                                fr.pause();
                            } else {
                                fr.play();
                            }
                        }
                        idleDispatched = true;
                    }
                    break;
            }
        }
    }

    /**
     * Holds the page-change logic: changePage checks the index bounds, and run() applies the
     * step's state to the button, timer, pager and thumbnails.
     */
    private class LayoutStateChangeListener implements Runnable {

        void changePage(int prevIndex, int newIndex) {
            RecipePrepareRActivity.this.prevIndex = prevIndex;
            selectedIndex = newIndex;

            // An index one past the last step ends the recipe. Example: with 4 steps, pressing
            // next on step 3 gives 4 == size, which cancels the timer and opens the finish screen.
            // A larger index is ignored.
            if (selectedIndex == stepsList.size()) {
                clearTimer();
                Intent finishIntent = new Intent(RecipePrepareRActivity.this, FinishActivity.class);
                finishIntent.putExtra("recipeId", recipe);
                startActivity(finishIntent);
                Analytics.trackEvent(RecipePrepareRActivity.this, Analytics.Event.RECIPE_FINISHED, recipe);
                finish();
                return;
            } else if (selectedIndex > stepsList.size()) {
                return;
            }

            run();
        }

        public void run() {
            final StepModel stepModel = stepsList.get(selectedIndex);
            // Any countdown from the previous step is cancelled before the new step's state is set
            // up.
            clearTimer();

            Integer waitTime = stepModel.getDuration();
            if (waitTime != null) {

                // A step with a duration, in seconds, keeps the screen on and turns the next
                // button into a countdown with a growing fill.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                binding.next.setBackgroundResource(R.drawable.border_animated_button_full);
                final int buttonWidth = binding.next.getWidth();
                final int timePrepare = waitTime * 1000;
                // Pixels of fill per millisecond. Example: a 600 px button and a 30 s step give
                // 600 / 30000 = 0.02 px/ms, so after 15000 ms the fill is 300 px wide.
                final float step = (float) buttonWidth / timePrepare;

                binding.nextIcon.setVisibility(View.VISIBLE);
                binding.nextIcon.setImageResource(R.drawable.ic_pause);

                // set active width
                ViewGroup.LayoutParams layoutParams = binding.nextActiveView.getLayoutParams();
                layoutParams.width = buttonWidth;
                binding.nextActiveView.setLayoutParams(layoutParams);

                timer = new CountDownTimerPausable(timePrepare, WAIT_TICK) {

                    boolean animating = false;

                    @Override
                    public void onTick(long millisUntilFinished) {

                        ViewGroup.LayoutParams layoutParams = binding.nextActive.getLayoutParams();
                        // The width is clamped to the current button width in case the button's
                        // width has changed since buttonWidth was read.
                        layoutParams.width = Math.min(Math.round(step * (timePrepare - millisUntilFinished)), binding.next.getWidth());

                        binding.nextActive.setVisibility(View.VISIBLE);
                        binding.nextIcon.setVisibility(View.VISIBLE);
                        binding.nextActive.setLayoutParams(layoutParams);

                        // Shows the remaining whole seconds; example: 65400 ms gives 65 seconds.
                        binding.nextText.setText(Convertor.sec2min((int) millisUntilFinished / 1000));

                        // The animating flag starts the blink only once, on the first tick under
                        // five seconds.
                        if (!animating && getMillisRemaining() < ANIMATION_START_TIME) {
                            binding.nextText.startAnimation(blinkanimation);
                            binding.nextIcon.startAnimation(blinkanimation);

                            animating = true;
                        }
                    }

                    @Override
                    public void onFinish() {
                        // Clearing the field first makes the clearTimer call in run() do nothing
                        // for this finished timer.
                        timer = null;

                        // set active width
                        ViewGroup.LayoutParams layoutParams = binding.nextActive.getLayoutParams();
                        layoutParams.width = binding.next.getWidth();

                        binding.nextActive.setVisibility(View.VISIBLE);
                        binding.nextIcon.setVisibility(View.VISIBLE);
                        binding.nextActive.setLayoutParams(layoutParams);

                        binding.nextText.setText("0:00");

                        if (SharedPreferencesHelper.getBoolean(RecipePrepareRActivity.this, getResources().getString(R.string.pref_key_measure_sound), true)) {
                            mp.start();
                        }

                        // Arguments are evaluated left to right, so with selectedIndex 2 this
                        // calls changePage(2, 3); on the last step it reaches size and finishes
                        // the recipe.
                        layoutStateListener.changePage(selectedIndex, ++selectedIndex);
                    }

                    @Override
                    public void pause() throws IllegalStateException {
                        super.pause();

                        // A paused countdown blinks, whatever time is left.
                        binding.nextText.startAnimation(blinkanimation);
                        binding.nextIcon.startAnimation(blinkanimation);
                        animating = true;
                    }

                    @Override
                    public synchronized CountDownTimerPausable start() {
                        // On resume the blink matches the time left. A new timer has its full time
                        // left, so it starts without blinking unless the step is shorter than five
                        // seconds.
                        if (getMillisRemaining() < ANIMATION_START_TIME) {
                            binding.nextText.startAnimation(blinkanimation);
                            binding.nextIcon.startAnimation(blinkanimation);
                            animating = true;
                        } else {
                            binding.nextText.clearAnimation();
                            binding.nextIcon.clearAnimation();
                            animating = false;
                        }

                        return super.start();
                    }
                }.start();

                // With the auto-start preference off, the countdown is paused at once and shows
                // the full time, an empty fill and a play icon until the user taps next.
                if (!SharedPreferencesHelper.getBoolean(RecipePrepareRActivity.this, getResources().getString(R.string.pref_key_measure_auto_anim), true)) {
                    timer.pause();

                    binding.nextText.setText(Convertor.sec2min(timePrepare / 1000));
                    binding.nextIcon.setImageResource(R.drawable.ic_play);

                    // set active width
                    ViewGroup.LayoutParams layoutParams1 = binding.nextActive.getLayoutParams();
                    layoutParams1.width = 0;
                    binding.nextActive.setLayoutParams(layoutParams1);
                }

            } else {
                // A step without a duration lets the screen sleep again and turns the button back
                // into a plain next or finish button.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                binding.nextText.clearAnimation();
                binding.nextIcon.clearAnimation();
                binding.nextIcon.setVisibility(View.GONE);
                binding.nextActive.setVisibility(View.GONE);
                binding.next.setBackgroundResource(R.drawable.border_button_full_selector);

                // The label reads "finish" only on the last step, and only when that step has no
                // time parameter.
                if (selectedIndex == binding.recipeThumbnails.getAdapter().getItemCount() - 1 && stepModel.getTimeParameterIndex() == null) {
                    binding.nextText.setText(R.string.recipe_prepare_finish);
                } else {
                    binding.nextText.setText(R.string.recipe_prepare_next);
                }
            }

            // The pager is moved only when it differs, so a swipe that started this change does
            // not set the same page again.
            if (binding.recipeVideos.getCurrentItem() != selectedIndex)
                binding.recipeVideos.setCurrentItem(selectedIndex);

            binding.recipeThumbnails.getAdapter().notifyItemChanged(prevIndex);
            binding.recipeThumbnails.getAdapter().notifyItemChanged(selectedIndex);

            // Scrolling is enabled only for this programmatic scroll and turned off again after
            // 500 ms.
            layoutManager.setScrollEnabled(true);

            // Moving forward scrolls one item ahead so the next thumbnail is visible. Example:
            // with 5 steps, moving to 2 targets 3, and moving to 4 targets min(5, 4) = 4. Moving
            // back targets one item behind, but never below 0.
            if (selectedIndex > prevIndex) {
                binding.recipeThumbnails.smoothScrollToPosition(Math.min(selectedIndex + 1, binding.recipeThumbnails.getAdapter().getItemCount() - 1));
            } else {
                binding.recipeThumbnails.smoothScrollToPosition(Math.max(selectedIndex - 1, 0));
            }

            binding.recipeThumbnails.postDelayed(new Runnable() {
                @Override
                public void run() {
                    layoutManager.setScrollEnabled(false);
                }
            }, 500);

        }
    }

}
