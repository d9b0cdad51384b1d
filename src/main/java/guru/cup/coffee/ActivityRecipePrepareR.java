/*
 * Walks the user through a recipe one step at a time. init takes the recipe from the saved state
 * or the launching intent, loads each step's template row from the local "steps" table, builds one
 * StepModel per recipe entry in recipe order, and converts ingredient amounts to the user's chosen
 * measures. A ViewPager of FragmentVideoR pages and a horizontal thumbnail list show the steps.
 * Step changes from the buttons, thumbnail taps, page swipes and the timer all pass through
 * LayoutStateChangeListener.changePage, which keeps selectedIndex and prevIndex in step. For a
 * step with a duration, run() starts a pausable countdown that fills the Next button and advances
 * when it ends; moving past the last step opens FinishActivity.
 */
package guru.cup.coffee;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import androidx.databinding.DataBindingUtil;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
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

import com.bumptech.glide.Glide;

import guru.cup.coffee.databinding.ActivityRecipePrepareRBinding;
import guru.cup.coffee.recipes.data.StepHelper;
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
import guru.cup.settings.Analitics;
import guru.cup.settings.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Make recipe screen
 */

public class ActivityRecipePrepareR extends ActivityState {

    /**
     * Tick interval in milliseconds for the step countdown; each tick redraws the progress fill
     * and the time text, so 100 gives ten redraws per second.
     */
    private static final Integer WAIT_TICK = 100;
    /**
     * Once fewer than this many milliseconds remain (5 s), the time text and icon start blinking;
     * start() also checks it to decide whether a resumed timer should blink.
     */
    private static final Integer ANIMATION_START_TIME = 5000;

    /**
     * Stays null when neither the saved state nor the intent carry a recipe; onResume then shows
     * an error and finishes.
     */
    private RecipeModel recipe;

    /**
     * One entry per recipe step in recipe order; its index is the same as the pager position, the
     * thumbnail position and selectedIndex.
     */
    private ArrayList<StepModel> stepsList = new ArrayList<>();
    /**
     * Template steps keyed by template id, one per distinct id; the entries of stepsList are
     * copies taken from it.
     */
    private HashMap<String, StepModel> stepsMap= new HashMap<>();

    /**
     * Current step. It can briefly equal stepsList.size() inside changePage, which treats that as
     * finishing and sets it back to the last index.
     */
    private int selectedIndex = 0;
    /**
     * Step shown before the latest change; run() refreshes its thumbnail and compares it with
     * selectedIndex to pick the scroll direction.
     */
    private int prevIndex = 0;
    /**
     * Step at which the second swipe callback last ran; a second such swipe while still on the
     * last step finishes the recipe.
     */
    private int swipeLeftPrevIndex = 0;
    /**
     * Only the first fragment the adapter creates is told to play straight away; later pages are
     * played or paused by the page listener.
     */
    private boolean firstCall = true;
    /**
     * Single instance shared by every step-changing path, so they all update the same indices.
     */
    private LayoutStateChangeListener layoutStateListener = new LayoutStateChangeListener();
    private GestureDetector detector;
    private LinearLayoutManagerScrollManager layoutManager;
    /**
     * Fragments the pager adapter currently holds: getItem adds them, destroyItem removes them,
     * and the scroll-state listener plays or pauses them.
     */
    private List<FragmentVideoR> visibleFragments = new ArrayList<>();
    /**
     * Non-null only while a timed step counts down, running or paused. The Next button uses null
     * to mean advance and non-null to mean pause or resume.
     */
    private CountDownTimerPausable timer;
    /**
     * One animation shared by the time text and the icon, so both blink together.
     */
    private AlphaAnimation blinkanimation;

    private ActivityRecipePrepareRBinding binding;

    /**
     * Created in init only when a recipe is present and released in onDestroy.
     */
    private MediaPlayer mp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_recipe_prepare_r);

        this.getWindow().setFormat(PixelFormat.TRANSLUCENT);

        init(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored under the same "recipeId" key the launching intent uses, together with the
        // current step, so a recreated screen reopens at the same step.
        outState.putParcelable("recipeId", recipe);
        outState.putInt("stepKey", selectedIndex);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // onCreate has already run init with the same bundle. A second run would add its page
        // listener and alert player again.
        if (recipe == null) init(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home behaves like Back; any other item goes to the superclass.
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen is reported under ActivityRecipe's class name. It is reported before the null
        // check, so a screen that closes at once is still counted.
        Analitics.trackAppScreen(((CoffeeApplication) getApplication()).getDefaultTracker(), ActivityRecipe.class.getName());

        if (recipe == null) {
            Toast.makeText(this, R.string.activity_recipe_error, Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }

        // Sent on every resume, not only when the recipe is first opened.
        Analitics.trackRecipeEvent(((CoffeeApplication) getApplication()).getDefaultTracker(), Analitics.Event.RECIPE_STARTED, recipe);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Feeds the touch to the swipe detector before normal handling.
        detector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Routes every touch to onTouchEvent before dispatch, so swipes are seen even when the
        // pager or thumbnails consume the event.
        onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so no tick updates views after destruction, then frees the alert
        // player.
        clearTimer();
        if (mp != null) mp.release();
        Runtime.getRuntime().gc();
    }

    @Override
    public void onBackPressed() {
        // The cancel event and timer stop also run for the swipe-back gesture and the Cancel
        // button, since both call this method.
        super.onBackPressed();
        Analitics.trackRecipeEvent(((CoffeeApplication) getApplication()).getDefaultTracker(), Analitics.Event.RECIPE_CANCELED, recipe);

        clearTimer();
    }

    /**
     * Init params of activity
     * @param savedInstanceState
     */
    private void init(Bundle savedInstanceState) {
        // Saved state wins over the intent. A NullPointerException while reading it leaves recipe
        // null, and a missing "stepKey" gives step 0.
        if(savedInstanceState != null){
            try {
                if(savedInstanceState.containsKey("recipeId")) {
                    recipe = savedInstanceState.getParcelable("recipeId");
                }
            } catch (NullPointerException npe) {
                recipe = null;
            }
            selectedIndex = savedInstanceState.getInt("stepKey");
        } else {
            // A fresh start reads the Parcelable extra that createIntent puts.
            recipe = getIntent().getParcelableExtra("recipeId");
        }

        // Without a recipe nothing else is set up: no player, detector or adapters, and onResume
        // then finishes the screen.
        if (recipe != null) {

            setTitle(recipe.getName());

            mp = MediaPlayer.create(this, R.raw.alert);

            // Fades from opaque to clear over 500 ms and back, repeating forever, so one full
            // blink takes 1 s.
            blinkanimation = new AlphaAnimation(1, 0);
            blinkanimation.setDuration(500);
            blinkanimation.setInterpolator(new LinearInterpolator());
            blinkanimation.setRepeatCount(Animation.INFINITE);
            blinkanimation.setRepeatMode(Animation.REVERSE);

            // The first callback leaves the recipe. The second is posted so it reads selectedIndex
            // after the current touch event has been handled.
            detector = new GestureDetector(this, new SwipeDetector(new Runnable() {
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
                            // With 4 steps, the first such swipe that lands on step 3 only records
                            // 3; a second swipe on step 3 finds both values equal to 3 and opens
                            // FinishActivity.
                            if (swipeLeftPrevIndex == selectedIndex && selectedIndex == stepsList.size() - 1) {
                                clearTimer();
                                Intent intent = new Intent(ActivityRecipePrepareR.this, FinishActivity.class);
                                intent.putExtra("recipeId", recipe);
                                ActivityRecipePrepareR.this.startActivity(intent);

                                Analitics.trackRecipeEvent(((CoffeeApplication) getApplication()).getDefaultTracker(), Analitics.Event.RECIPE_FINISHED, recipe);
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

            try {
                List<String> stepsIDS = new ArrayList<>();
                HashMap<String, Integer> mapSteps = new HashMap<>();
                // stepsIDS keeps the recipe order, including repeats. mapSteps maps each
                // templateId to its last position, for the query below.
                for (int i = 0; i < recipe.getSteps().length(); i++) {
                    JSONObject step = recipe.getSteps().getJSONObject(i);
                    // Example: template ids [a, b, a] give stepsIDS [a, b, a] and mapSteps {a: 2,
                    // b: 1}, so the query asks for a and b once each.
                    mapSteps.put(step.getString("templateId"), i);
                    stepsIDS.add(step.getString("templateId"));
                }

                // Placeholder count and argument array both come from the same key set, so each
                // distinct id gets exactly one bound argument.
                String mSelection = "_id in (" + Settings.makePlaceholders(mapSteps.keySet().size()) + ")";
                String[] mArgs = mapSteps.keySet().toArray(new String[0]);

                // Opened for this one query and closed once the cursor has been read and the
                // screens are built.
                SQLiteDatabase db = new DB(this).getWritableDatabase();
                Cursor steps = db.query(
                        "steps",
                        StepTemplatesContract.StepTemplate.defaultProjections,
                        mSelection,
                        mArgs,
                        null,
                        null,
                        null
                );

                // A null cursor leaves stepsList empty and the pager and thumbnails without
                // adapters.
                if (steps != null) {
                    try {
                        while (steps.moveToNext()) {
                            StepModel tempStep = new StepModel(steps);
                            // Each template row gets the recipe parameters of that id's last
                            // occurrence; these map entries only serve as sources for the per-step
                            // copies below.
                            tempStep.setAdditional(recipe.getSteps().getJSONObject(mapSteps.get(tempStep.getId())));
                            tempStep.convertValues(this);
                            stepsMap.put(tempStep.getId(), tempStep);
                        }
                    } finally {
                        steps.close();
                    }

                    // normalize steps: each entry gets its own copy of its template with its own
                    // parameters, so a repeated template keeps each occurrence's values.
                    stepsList = new ArrayList<>();
                    for(int i = 0; i < stepsIDS.size(); i++){
                        // A copy is made so that parameters set on one occurrence of a repeated
                        // template do not change the others.
                        StepModel step = new StepModel(stepsMap.get(stepsIDS.get(i)));
                        step.setAdditional(recipe.getSteps().getJSONObject(i));
                        step.convertValues(this);
                        stepsList.add(step);
                    }

                    // Each measure preference is read once, before the ingredient loop.
                    String userCoffeeMeasure = Settings.getCoffeeMeasure(this);
                    String userWaterMeasure = Settings.getWatterMeasure(this);
                    String userTemperatureMeasure = Settings.getTemperatureMeasure(this);
                    String userIceMeasure = Settings.getIceMeasure(this);

                    HashMap<String, IngredientModel> ingredients = new HashMap<>();
                    IngredientModel model;

                    for(int i = 0; i < recipe.getIngridients().length(); i++){
                        model = new IngredientModel(recipe.getIngridients().getJSONObject(i));

                        // Measures "coffee", "water", "T" and "ice" are converted to the user's
                        // unit; any other measure keeps its recipe value. The map is keyed by
                        // measure, so a later ingredient with the same measure replaces an earlier
                        // one.
                        switch (model.getMeasure()){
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
                        }

                        ingredients.put(model.getMeasure(), model);
                    }

                    // Every page gets the same ingredient map; the page listener keeps
                    // selectedIndex and the thumbnails in line with swipes.
                    binding.recipeVideos.setAdapter(new VideosAdapter(getSupportFragmentManager(), ingredients));
                    binding.recipeVideos.addOnPageChangeListener(new ViewpagerPageChangeListener());
                    binding.recipeVideosIndicator.setViewPager(binding.recipeVideos);

                    // Manual scrolling of the thumbnail strip stays off; run() turns it on for 500
                    // ms around its own smooth scroll.
                    layoutManager = new LinearLayoutManagerScrollManager(this, LinearLayoutManager.HORIZONTAL, false);
                    layoutManager.setScrollEnabled(false);
                    binding.recipeThumbnails.setLayoutManager(layoutManager);
                    binding.recipeThumbnails.setAdapter(new ThumbsAdapter());

                    // Shared by Next and Skip. Next with no timer advances; with a running timer
                    // it pauses, and with a paused one it resumes. Skip always advances, and run()
                    // then clears any timer.
                    View.OnClickListener clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (v.getId() == R.id.next) {
                                if (timer == null) {
                                    int oldPos = selectedIndex;
                                    // Advancing from the last step makes selectedIndex equal
                                    // stepsList.size(), which changePage treats as finishing.
                                    selectedIndex++;
                                    layoutStateListener.changePage(oldPos, selectedIndex);

                                    binding.nextIcon.setVisibility(View.GONE);
                                } else if (!timer.isPaused()) {
                                    // While the timer is paused the icon shows play; while it runs
                                    // it shows pause.
                                    timer.pause();

                                    binding.nextIcon.setImageResource(R.drawable.ic_recipe_making_play);
                                } else {
                                    timer.start();

                                    binding.nextIcon.setImageResource(R.drawable.ic_recipe_making_pause);
                                }

                            } else {
                                int oldPos = selectedIndex;
                                selectedIndex++;
                                layoutStateListener.changePage(oldPos, selectedIndex);
                            }
                        }
                    };

                    binding.next.setOnClickListener(clickListener);
                    binding.skip.setOnClickListener(clickListener);

                    // Posted so the first page setup runs after the current setup pass. Passing
                    // the last index as the previous one also refreshes that thumbnail: with 5
                    // steps on a fresh start this is changePage(4, 0), which scrolls back toward
                    // position 0.
                    binding.recipeThumbnails.post(new Runnable() {
                        @Override
                        public void run() {
                            layoutStateListener.changePage(stepsList.size() - 1, selectedIndex);
                        }
                    });
                }

                db.close();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clear and delete timer
     */
    private void clearTimer(){
        // Cancelled and then set to null, so Next goes back to advancing and repeated calls do
        // nothing.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Fragment adapter
     */
    private class VideosAdapter extends FragmentStatePagerAdapter {

        /**
         * Converted ingredients, keyed by measure, passed to every page.
         */
        HashMap<String, IngredientModel> ingredients;

        VideosAdapter(FragmentManager fm, HashMap<String, IngredientModel> ingredients) {
            super(fm);
            this.ingredients = ingredients;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page receives its step, the ingredients, its position and the water remaining
            // at that position, as computed by StepHelper.getRemainingWater.
            FragmentVideoR item = new FragmentVideoR();
            item.setParams(stepsList.get(position), ingredients, position,
                    StepHelper.getRemainingWater(ActivityRecipePrepareR.this, position, recipe, stepsList, 1f, 1.0));

            // Only the first page ever created plays on creation; after that, play and pause come
            // from the scroll-state listener.
            if(firstCall) {
                item.play();
                firstCall = false;
            }

            // Kept so the scroll-state listener can reach every page the adapter holds.
            visibleFragments.add(item);
            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Removed here so a destroyed page is no longer played or paused.
            visibleFragments.remove(object);
        }

        @Override
        public int getCount() {
            // The page count and the thumbnail count both follow stepsList, so pager positions and
            // thumbnail positions match.
            return stepsList == null ? 0 : stepsList.size();
        }
    }

    /**
     * Step holder adapter
     */
    private class ThumbsAdapter extends RecyclerView.Adapter<ThumbViewHolder> {

        ThumbsAdapter() {
            super();
        }

        @Override
        public ThumbViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent; the holder is stored as the view's tag so the click
            // listener can get it back.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_step_item, null);
            ThumbViewHolder holder = new ThumbViewHolder(view);

            view.setTag(holder);

            return holder;
        }

        @Override
        public void onBindViewHolder(ThumbViewHolder holder, int position) {
            StepModel stepModel = stepsList.get(position);

            // The icon is found by drawable name from the step's icon id. Glide errors, for
            // example after the activity is destroyed, are ignored and leave the image as it was.
            try {
                Glide.with(ActivityRecipePrepareR.this)
                        .load(getResources().getIdentifier(stepModel.getIconId(), "drawable", getPackageName()))
                        .into(holder.thumb);
            } catch (IllegalArgumentException | IllegalStateException e) {
            }

            // Only the current step is marked selected; run() rebinds both the old and new
            // positions so the highlight moves.
            if (selectedIndex == position) {
                holder.itemView.setSelected(true);
            } else {
                holder.itemView.setSelected(false);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition gives the holder's current position, not the one it was
                    // bound at. Tapping the current step's thumbnail runs it again, which restarts
                    // its timer.
                    ThumbViewHolder holder = (ThumbViewHolder) v.getTag();

                    prevIndex = selectedIndex;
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

    /**
     * Step holder
     */
    private class ThumbViewHolder extends RecyclerView.ViewHolder{
        ImageView thumb;

        ThumbViewHolder(View itemView) {
            super(itemView);
            thumb = (ImageView) itemView.findViewById(R.id.stepImage);
        }
    }

    /**
     * Scroll videos listener
     */
    private class ViewpagerPageChangeListener implements ViewPager.OnPageChangeListener{

        /**
         * Let each scroll state act once per page change; onPageSelected resets both flags.
         */
        boolean draggingDispatched = false;
        boolean idleDispatched = false;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int position) {
            Runtime.getRuntime().gc();

            // Only swipes reach changePage here. When run() moved the pager itself, position
            // already equals selectedIndex, so no second change is started.
            if(position != selectedIndex){
                layoutStateListener.changePage(selectedIndex, position);
            }

            // Going back below the recorded swipe step lowers the record, so finishing again takes
            // two swipes on the last step.
            if(swipeLeftPrevIndex > selectedIndex){
                swipeLeftPrevIndex = selectedIndex;
            }

            draggingDispatched = false;
            idleDispatched = false;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            switch (state)
            {
                // When scrolling settles, only the current step's page plays and every other held
                // page pauses.
                case ViewPager.SCROLL_STATE_IDLE:
                    if(!idleDispatched) {
                        for (FragmentVideoR fr : visibleFragments) {
                            if (fr.getPosition() != selectedIndex) {
                                fr.pause();
                            } else {
                                fr.play();
                            }
                        }

                        idleDispatched = true;
                    }
                    break;
                // While a drag is under way, every held page plays, so the pages moving into view
                // are already in motion.
                case ViewPager.SCROLL_STATE_DRAGGING:
                    if(!draggingDispatched) {
                        for (FragmentVideoR fr : visibleFragments) {
                            fr.play();
                        }

                        draggingDispatched = true;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Layout change listener
     */
    private class LayoutStateChangeListener implements Runnable {

        /**
         * An index equal to size finishes the recipe and goes back to the last step, so Next or a
         * swipe there finishes again after returning. Only indices below size reach run().
         */
        void changePage(int prevIndex, int currentIndex) {
            // Writes straight into the activity's fields; callers may pass values they have just
            // set.
            ActivityRecipePrepareR.this.prevIndex = prevIndex;
            ActivityRecipePrepareR.this.selectedIndex = currentIndex;

            // An index one past the last step means the recipe is done.
            if (selectedIndex == stepsList.size()) {
                clearTimer();
                Intent intent = new Intent(ActivityRecipePrepareR.this, FinishActivity.class);
                intent.putExtra("recipeId", recipe);
                ActivityRecipePrepareR.this.startActivity(intent);

                Analitics.trackRecipeEvent(((CoffeeApplication) getApplication()).getDefaultTracker(), Analitics.Event.RECIPE_FINISHED, recipe);
                // Back on the last step, so this screen shows it again when the user returns.
                selectedIndex = stepsList.size() - 1;
            } else if (selectedIndex <= stepsList.size()) {
                run();
            }
        }

        @Override
        public void run() {
            // Logs a step event carrying the description of the step that has just become current.
            final StepModel stepModel = stepsList.get(selectedIndex);
            Analitics.trackRecipeEvent(((CoffeeApplication) getApplication()).getDefaultTracker(),
                    Analitics.Event.RECIPE_STEP_DONE, recipe, " ( Step - " + stepModel.toString() + " ) ");

            // Stops the previous step's countdown first, so at most one timer exists at a time.
            clearTimer();

            if (stepModel.getDuration() != null) {

                // The screen stays on for timed steps; the untimed branch clears this flag again.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                binding.next.setBackgroundResource(R.drawable.border_animated_button_full);

                // The step's duration is in seconds.
                int value = stepModel.getDuration();

                // koef is pixels of fill per millisecond. Example: a 600 px button and a 30 s step
                // give timePrepare 30000 and koef 0.02; with 12000 ms left the fill is round(0.02
                // × 18000) = 360 px, capped at the button's current width.
                final int width = binding.next.getWidth();
                final int timePrepare = value * 1000;
                final float koef = (float) width / timePrepare;

                binding.nextIcon.setVisibility(View.VISIBLE);
                binding.nextIcon.setImageResource(R.drawable.ic_recipe_making_pause);

                timer = new CountDownTimerPausable(timePrepare, WAIT_TICK) {

                    // Stops onTick from restarting the blink on every tick once it has begun.
                    boolean animating = false;

                    @Override
                    public void onTick(long millisUntilFinished) {

                        ViewGroup.LayoutParams lp = binding.nextActive.getLayoutParams();
                        lp.width = Math.min(Math.round(koef * (timePrepare - millisUntilFinished)), binding.next.getWidth());

                        binding.nextActive.setVisibility(View.VISIBLE);
                        binding.nextIcon.setVisibility(View.VISIBLE);

                        binding.nextActive.setLayoutParams(lp);
                        // The cast applies before the division, so whole seconds are truncated:
                        // 12999 ms shows as 12 s.
                        binding.nextText.setText(Convertor.sec2min((int) millisUntilFinished / 1000));

                        if (!animating && getMillisRemaining() < ANIMATION_START_TIME) {
                            binding.nextText.startAnimation(blinkanimation);
                            binding.nextIcon.startAnimation(blinkanimation);

                            animating = true;
                        }
                    }

                    @Override
                    public void onFinish() {
                        // Cleared first so that the clearTimer call in the run() that follows does
                        // not cancel this finished timer, and so Next advances again.
                        timer = null;
                        ViewGroup.LayoutParams lp = binding.nextActive.getLayoutParams();
                        lp.width = binding.next.getWidth();

                        binding.nextActive.setVisibility(View.VISIBLE);
                        binding.nextIcon.setVisibility(View.VISIBLE);
                        binding.nextActive.setLayoutParams(lp);
                        binding.nextText.setText("0:00");

                        // The sound plays unless the sound preference is off; the preference
                        // defaults to on.
                        if (SharedPreferencesHelper.getBoolean(ActivityRecipePrepareR.this, getResources().getString(R.string.pref_key_measure_sound), true)) {
                            mp.start();
                        }

                        // Arguments are evaluated left to right: on step 2 this calls
                        // changePage(2, 3) after selectedIndex is already 3. On the last step it
                        // reaches the finishing case.
                        layoutStateListener.changePage(selectedIndex, ++selectedIndex);
                    }

                    @Override
                    public void pause() throws IllegalStateException {
                        // A paused timer always blinks, so the pause can be seen.
                        super.pause();

                        binding.nextText.startAnimation(blinkanimation);
                        binding.nextIcon.startAnimation(blinkanimation);

                        animating = true;
                    }

                    @Override
                    public synchronized CountDownTimerPausable start() {
                        // Also runs on the first start: a step longer than 5 s clears any blink
                        // left from the previous step and resets the flag so onTick can start it
                        // later.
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
        } else {
                // An untimed step has no countdown display: screen-on is released, the blink is
                // stopped, the fill and icon are hidden, and the plain background is restored.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                binding.nextText.clearAnimation();
                binding.nextIcon.clearAnimation();

                binding.nextIcon.setVisibility(View.GONE);
                binding.nextActive.setVisibility(View.GONE);
                binding.next.setBackgroundResource(R.drawable.border_button_full);
                binding.next.setBackgroundResource(R.drawable.border_button_full);

                // The last step shows "finish" only when it has no time parameter index; every
                // other step shows "next".
                if (selectedIndex == binding.recipeThumbnails.getAdapter().getItemCount() - 1 && stepModel.getTimeParameterIndex() == null) {
                    binding.nextText.setText(R.string.recipe_prepare_finish);
                } else {
                    binding.nextText.setText(R.string.recipe_prepare_next);
                }
            }
            // The pager is moved only when a button, thumbnail or timer caused the change; after a
            // swipe it is already on the right page.
            if(binding.recipeVideos.getCurrentItem() != selectedIndex) {
                binding.recipeVideos.setCurrentItem(selectedIndex);
            }

            // Both the old and new thumbnails are rebound so their selected state is updated.
            binding.recipeThumbnails.getAdapter().notifyItemChanged(prevIndex);
            binding.recipeThumbnails.getAdapter().notifyItemChanged(selectedIndex);
            layoutManager.setScrollEnabled(true);

            // Scrolls one thumbnail past the new step so the neighbour stays visible. With 6
            // steps, 2→3 scrolls to 4 and 3→2 scrolls to 1; both ends are clamped to 0 and 5.
            if (selectedIndex > prevIndex) {
                binding.recipeThumbnails.smoothScrollToPosition(Math.min(selectedIndex + 1, binding.recipeThumbnails.getAdapter().getItemCount() - 1));
            } else {
                binding.recipeThumbnails.smoothScrollToPosition(Math.max(selectedIndex - 1, 0));
            }

            // Manual scrolling is switched off again after 500 ms, once the smooth scroll has had
            // time to run.
            binding.recipeThumbnails.postDelayed(new Runnable() {
                @Override
                public void run() {
                    layoutManager.setScrollEnabled(false);
                }
            }, 500);
        }
    }

    /**
     * Builds the launch intent with the recipe under "recipeId", the key init reads when there is
     * no saved state.
     */
    public static Intent createIntent(Context context, RecipeModel recipeModel){
        Intent intent = new Intent(context, ActivityRecipePrepareR.class);
        intent.putExtra("recipeId", recipeModel);

        return intent;
    }

}
