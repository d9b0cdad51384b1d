/*
 * Runs a recipe one step at a time. It reads the recipe from saved state or the launch intent,
 * loads the step templates from the "steps" table, merges each with its per-step JSON, and
 * converts ingredient amounts into the user's units. A ViewPager of FragmentVideo pages and a
 * horizontal strip of step icons show the steps. Next, Skip, strip taps, page changes and a
 * finished countdown all go through ButtonCallback.run, which syncs both views, the button text
 * and the countdown. selectedIndex is the current step shared by all these paths, and background
 * tasks in mediaTasks wait for a busy page before playing or pausing its video.
 */
package guru.cup.coffee;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.core.view.GestureDetectorCompat;
import androidx.viewpager.widget.ViewPager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.viewpagerindicator.CirclePageIndicator;

import guru.cup.coffee.recipes.data.StepHelper;
import guru.cup.db.StepTemplatesContract;
import guru.cup.db.model.IngredientModel;
import guru.cup.db.model.RecipeModel;
import guru.cup.db.model.StepModel;
import guru.cup.helper.Convertor;
import guru.cup.helper.CountDownTimerPausable;
import guru.cup.helper.LinearLayoutManagerScrollManager;
import guru.cup.helper.SharedPreferencesHelper;
import guru.cup.helper.SwipeDownDetector;
import guru.cup.helper.SwipeLeftDetector;
import guru.cup.helper.layout.ActivityState;
import guru.cup.settings.Analitics;
import guru.cup.settings.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityRecipePrepare extends ActivityState {

    private static final String TAG                 = ActivityRecipePrepare.class.getName();
    /**
     * Milliseconds between checks in the media tasks, and also the interval passed to each step's
     * countdown, so the progress fill updates about ten times a second.
     */
    private static final Integer WAIT_TICK          = 100;
    /**
     * With WAIT_TICK, a media task waits at most 100 × 100 ms = 10 s for a busy page; if it is
     * still busy after that, the task gives up without playing or pausing.
     */
    private static final Integer WAIT_ITERATIONS    = 100;
    /**
     * Once fewer than 5000 ms remain on a step's countdown, the button text and icon start
     * blinking.
     */
    private static final Integer ANIMATION_START_TIME = 5000;

    /**
     * Keyed by the ingredient's measure name, so there is one entry per measure; a later
     * ingredient with the same measure replaces the earlier one.
     */
    private HashMap<String, IngredientModel> ingredients                = new HashMap<>();
    private List<StepModel> stepsList                                   = new ArrayList<>();
    private RecipeModel recipe;
    private TextView  mCancel;
    private TextView  mSkip;
    private CirclePageIndicator mIndicator;
    private RelativeLayout      mNext;
    private ImageView           mNextImageActive;
    private TextView            mTextView;
    private ImageView           mIconButton;
    private View                mLoader;
    private RecyclerView        listImages;
    private ViewPager           stepsViewPager;
    private StepsFragmentAdapter                adapter;
    private LinearLayoutManagerScrollManager    layoutManager;
    private CountDownTimerPausable  timer;
    private AlphaAnimation blinkanimation;
    private MediaPlayer                 mp;
    private ButtonCallback              buttonListener          = new ButtonCallback();
    /**
     * Lets page 0 start its video when the pager first creates it; init sets it back to true each
     * time it rebuilds the steps.
     */
    private boolean                     firstCall               = true;
    /**
     * Index of the current step, read by the strip binding and the page listener; every caller
     * sets it to the new position before calling ButtonCallback.run, and it is saved under
     * "stepKey".
     */
    private int                         selectedIndex           = 0;
    private int                         prevIndex               = 0;
    /**
     * True while the pager is partly scrolled, so the swipe-left detector ignores a swipe that was
     * really a page slide.
     */
    private boolean                     slideMoved              = false;
    /**
     * Pager fragments that currently exist, by position; the media loops in the page listener only
     * act on these.
     */
    private HashMap<Integer, FragmentVideo>         pages       = new HashMap<>();
    /**
     * At most one pending play or pause task per page position; queuing a new one first cancels
     * the old one through cancelTask.
     */
    private HashMap<Integer, AsyncTask>             mediaTasks  = new HashMap<>();
    private GestureDetectorCompat mDownDetector;
    private GestureDetectorCompat mLeftDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getSupportActionBar can return null here, so the exception is caught and the screen
        // opens without an action bar.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        try {
            getSupportActionBar().hide();
        } catch (NullPointerException ex){}

        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        setContentView(R.layout.activity_recipe_prepare);

        mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
        stepsViewPager = (ViewPager)findViewById(R.id.stepImagesViewPager);

        listImages  = (RecyclerView)findViewById(R.id.stepImagesListView);
        mCancel     = (TextView)findViewById(R.id.cancel);
        mSkip       = (TextView)findViewById(R.id.skip);
        mNext       = (RelativeLayout)findViewById(R.id.next);
        mNextImageActive       = (ImageView)findViewById(R.id.nextActive);
        mIconButton = (ImageView)findViewById(R.id.icon);
        mTextView   = (TextView)findViewById(R.id.buttonText);
        mLoader     = findViewById(R.id.loader);
        // MediaPlayer.create returns null if the sound cannot be loaded, which is why onDestroy
        // checks mp before releasing it.
        mp          = MediaPlayer.create(this, R.raw.alert);
        // The blink fades from opaque to transparent over 500 ms and back again, repeating until
        // clearAnimation is called.
        blinkanimation = new AlphaAnimation(1, 0);
        blinkanimation.setDuration(500);
        blinkanimation.setInterpolator(new LinearInterpolator());
        blinkanimation.setRepeatCount(Animation.INFINITE);
        blinkanimation.setRepeatMode(Animation.REVERSE);

        View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        };
        mCancel.setOnClickListener(cancelListener);


        // On an untimed step (timer null), Next advances one step. On a timed step it only toggles
        // pause and resume, so the step moves on when the countdown ends or through Skip. Skip
        // always advances, whether or not a timer is running.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (v.getId() == R.id.next) {
                    if (timer == null) {
                        int oldPos = selectedIndex;
                        selectedIndex++;
                        buttonListener.run(oldPos, selectedIndex, v.getId());
                        // run() has already handled the new step; if that step is timed, onTick
                        // makes the icon visible again on its first tick.
                        mIconButton.setVisibility(View.GONE);
                    } else if (!timer.isPaused()){
                        timer.pause();
                        mIconButton.setImageResource(R.drawable.ic_recipe_making_play);
                    } else {
                        // Resumes the paused countdown; the start override below decides whether
                        // to keep blinking from the time left.
                        timer.start();
                        mIconButton.setImageResource(R.drawable.ic_recipe_making_pause);
                    }
                } else {
                    int oldPos = selectedIndex;
                    selectedIndex++;
                    buttonListener.run(oldPos, selectedIndex, v.getId());
                }

            }
        };

        mSkip.setOnClickListener(listener);
        mNext.setOnClickListener(listener);

        // Manual scrolling of the strip stays off; run() turns it on only for its own smooth
        // scroll and turns it off again 500 ms later.
        layoutManager = new LinearLayoutManagerScrollManager(this, LinearLayoutManager.HORIZONTAL, false);
        layoutManager.setScrollEnabled(false);
        listImages.setLayoutManager(layoutManager);
        System.gc();
        // A downward swipe anywhere cancels the recipe in the same way as the Cancel button.
        mDownDetector = new GestureDetectorCompat(this, new SwipeDownDetector(new Runnable() {
            @Override
            public void run() {
                onBackPressed();
            }
        }));
        // A left swipe on the last step opens the finish screen directly, without going through
        // ButtonCallback, and leaves selectedIndex unchanged. If a page slide was in progress, the
        // flag is cleared and the swipe is ignored.
        mLeftDetector = new GestureDetectorCompat(this, new SwipeLeftDetector(new Runnable() {
            @Override
            public void run() {
                if (selectedIndex == stepsList.size() - 1 && !slideMoved) {
                    Intent finish = new Intent(ActivityRecipePrepare.this, FinishActivity.class);
                    finish.putExtra("recipeId", recipe);
                    startActivity(finish);

                    Analitics.trackRecipeEvent(((CoffeeApplication)getApplication()).getDefaultTracker(), Analitics.Event.RECIPE_FINISHED, recipe);
                } else {
                    slideMoved = false;
                }
            }
        }));

        init(savedInstanceState);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mDownDetector.onTouchEvent(event);
        mLeftDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each event goes to the gesture detectors before the window's views get it, so swipes
        // over the pager and the buttons still reach them.
        onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // onCreate has already run init with the same bundle, before the pager restores its page.
        // A second run would add its page listener again.
        if (recipe == null) init(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These are the same keys init reads back, so a recreated activity restores both the
        // recipe and the step.
        outState.putParcelable("recipeId", recipe);
        outState.putInt("stepKey", selectedIndex);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Analitics.trackAppScreen(((CoffeeApplication)getApplication()).getDefaultTracker(), ActivityRecipe.class.getName());

        // recipe is null only when neither the intent nor the saved state carried one; the screen
        // then closes with an error message instead of showing empty steps.
        if (recipe == null) {
            Toast.makeText(this, R.string.activity_recipe_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        Analitics.trackRecipeEvent(((CoffeeApplication)getApplication()).getDefaultTracker(), Analitics.Event.RECIPE_STARTED, recipe);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The cancel event is also logged when the Cancel button or a swipe-down calls this
        // method.
        Analitics.trackRecipeEvent(((CoffeeApplication)getApplication()).getDefaultTracker(), Analitics.Event.RECIPE_CANCELED, recipe);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The running countdown is dropped. After returning, timer is null, so Next advances
        // instead of pausing until run() starts a new countdown.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mp != null) mp.release();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pending play and pause tasks are cancelled with interruption, which also stops their
        // sleep loops. Cancelled tasks get onCancelled instead of onPostExecute, so they do not
        // remove their own entries.
        if (mediaTasks != null && mediaTasks.size() > 0) {
            for (Map.Entry<Integer, AsyncTask> entry : mediaTasks.entrySet()) {
                entry.getValue().cancel(true);
            }
        }
    }

    private void init(Bundle savedInstanceState) {

        // Saved state takes priority over the intent, so a recreated activity keeps its current
        // step. A fresh start leaves selectedIndex at its initial 0.
        if (savedInstanceState != null) {
            recipe = savedInstanceState.getParcelable("recipeId");
            selectedIndex = savedInstanceState.getInt("stepKey");
        } else {
            Intent intent = getIntent();
            recipe = intent.getParcelableExtra("recipeId");
        }

        if (recipe != null) {
            try {

                List<String> stepsIDS                = new ArrayList<>();
                HashMap<String, Integer> mapSteps    = new HashMap<>();
                // Each init starts the steps, the ingredients and the first page's play afresh.
                stepsList                            = new ArrayList<>();
                ingredients                          = new HashMap<>();
                firstCall                            = true;

                // Collects the template ids in recipe order. mapSteps maps each id to its index in
                // the recipe's steps so that database rows can be matched back to their JSON.
                for (int i = 0; i < recipe.getSteps().length(); i++) {
                    JSONObject step = recipe.getSteps().getJSONObject(i);
                    mapSteps.put(step.getString("templateId"), i);
                    stepsIDS.add(step.getString("templateId"));
                }

                // The ids are bound as query arguments, with one placeholder per id, instead of
                // being written into the SQL text.
                String mSelection = "_id in (" + Settings.makePlaceholders(stepsIDS.size()) + ")";
                String[] mArgs    = stepsIDS.toArray(new String[0]);

                // The query returns one row per distinct template and in table order, not recipe
                // order, which is why the loop after the cursor rebuilds the order.
                Cursor steps = getDb().query("steps", StepTemplatesContract.StepTemplate.defaultProjections, mSelection, mArgs, null, null, null);
                HashMap<String, StepModel> map = new HashMap<>();
                StepModel tempStep;

                if (steps != null) {
                    try {
                        while (steps.moveToNext()) {
                            tempStep = new StepModel(steps);
                            // The row's template id maps back to its place in the recipe's steps,
                            // which attaches that step's extra JSON. If one template id occurs
                            // twice, mapSteps keeps the later index; stepsList below gives each
                            // occurrence its own.
                            tempStep.setAdditional(recipe.getSteps().getJSONObject(mapSteps.get(tempStep.getId())));
                            tempStep.convertValues(this);
                            map.put(tempStep.getId(), tempStep);
                        }
                    } finally {
                        steps.close();
                    }
                }

                // Rebuilds the list in recipe order, not cursor order. Each entry gets its own copy of
                // its template with its own parameters, so a repeated id keeps each one's values.
                for (int i = 0; i < stepsIDS.size(); i++) {
                    // map.get returns null for a template id with no row in the table; the catch
                    // at the end of this method covers the NullPointerException case.
                    tempStep = new StepModel(map.get(stepsIDS.get(i)));
                    tempStep.setAdditional(recipe.getSteps().getJSONObject(i));
                    tempStep.convertValues(this);
                    stepsList.add(tempStep);
                }

                // Map ingredients
                String userCoffeeMeasure            = Settings.getCoffeeMeasure(this);
                String userWaterMeasure             = Settings.getWatterMeasure(this);
                String userTemperatureMeasure       = Settings.getTemperatureMeasure(this);
                String userIceMeasure               = Settings.getIceMeasure(this);

                // Each ingredient is converted to the unit the user chose for its measure ("T" is
                // temperature). Measures not listed in the switch keep their stored value and
                // unit.
                for (int i =  0; i < recipe.getIngridients().length(); i++) {
                    IngredientModel model = new IngredientModel(recipe.getIngridients().getJSONObject(i));

                    switch (model.getMeasure()) {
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

                    }

                    ingredients.put(model.getMeasure(), model);
                }

                adapter = new StepsFragmentAdapter(getSupportFragmentManager());
                stepsViewPager.setAdapter(adapter);
                mIndicator.setViewPager(stepsViewPager);
                // The listener drives selection sync and video play and pause for the pages that
                // this adapter creates.
                stepsViewPager.addOnPageChangeListener(new SwipeEventViewPager());
                stepsViewPager.setCurrentItem(0);
                stepsViewPager.setClipToPadding(false);
                stepsViewPager.setPadding(1,0,1,0);

                // The loader is hidden only after steps and ingredients are built; if the try
                // block throws, it stays visible.
                mLoader.setVisibility(View.GONE);
                listImages.setAdapter(new StepsViewAdapter(this, stepsList));

                // oldPos is the last index so that strip item is rebound too. newPos is the
                // restored step, or 0 on a fresh start. With no steps, newPos 0 equals the size 0
                // and the finish screen opens at once. Posted so the views get a layout pass before
                // run() reads mNext's width for a timed step.
                mNext.post(new Runnable() {
                    @Override
                    public void run() {
                        buttonListener.run(stepsList.size() - 1, selectedIndex, R.id.next);
                    }
                });

            } catch (JSONException | NullPointerException ex) {
                ex.printStackTrace();
            }
        }
    }

    public static Intent createIntent(Context context, RecipeModel recipeModel) {
        Intent intent = new Intent(context, ActivityRecipePrepare.class);
        intent.putExtra("recipeId", recipeModel);
        return intent;
    }

    private class SwipeEventViewPager implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Any nonzero offset means the pager is between pages; onPageSelected clears the flag
            // once a page settles.
            if (positionOffset > 0) {
                slideMoved = true;
            }
        }

        @Override
        public void onPageSelected(int position) {

            // When the change comes from run() itself, selectedIndex already equals position, so
            // ButtonCallback is not called again and no loop occurs.
            if (position != selectedIndex) {
                int oldPos = selectedIndex;
                selectedIndex = position;
                buttonListener.run(oldPos, selectedIndex, stepsViewPager.getId());
            }

            cancelTask(selectedIndex);

            // pages.get can return null if the page is not yet created; the task then cancels
            // itself and does nothing.
            mediaTasks.put(selectedIndex, new AsyncPlayAction().execute(pages.get(selectedIndex)));

            slideMoved = false;

        }

        @Override
        public void onPageScrollStateChanged(int state) {
            switch (state) {
                // When the pager settles, every loaded page except the selected one is paused.
                case ViewPager.SCROLL_STATE_IDLE:
                    // Pausing happens only after the pager settles, so neighbouring videos play
                    // during the drag and stop once it ends.
                    for (Map.Entry<Integer, FragmentVideo> item : pages.entrySet()) {
                        if (item.getKey() != selectedIndex) {
                            cancelTask(item.getKey());
                            mediaTasks.put(item.getKey(), new AsyncPauseAction().execute(item.getValue()));
                        }
                    }
                    break;
                // At the start of a drag every existing page is asked to play, so the incoming
                // page is already moving when it slides into view.
                case ViewPager.SCROLL_STATE_DRAGGING:
                    prevIndex = stepsViewPager.getCurrentItem();
                    for (Map.Entry<Integer, FragmentVideo> item : pages.entrySet()) {
                        cancelTask(item.getKey());
                        mediaTasks.put(item.getKey(), new AsyncPlayAction().execute(item.getValue()));
                    }
                    break;
                default:

            }
        }

        /**
         * Cancels with interruption, so a task that is sleeping in its wait loop stops early.
         */
        private void cancelTask(Integer index) {
            if (mediaTasks.get(index) != null) {
                mediaTasks.get(index).cancel(true);
            }
        }
    }

    /**
     * Waits on a background thread until the fragment is no longer in process, and then starts its
     * video on the main thread in onPostExecute.
     */
    private class AsyncPlayAction extends AsyncTask<FragmentVideo, Void, Boolean> {
        FragmentVideo fragment;
        private int iterations = 0;
        @Override
        protected Boolean doInBackground(FragmentVideo... params) {

            fragment = params[0];
            try {
                // Polls every 100 ms while the fragment is busy. If it is busy for 2.5 s, the loop
                // runs 25 times and then playback starts; if it is still busy at 100 iterations,
                // onPostExecute skips playback. An IllegalStateException from the fragment counts
                // as a cancel.
                while (fragment != null && fragment.inProcess() && !isCancelled() && iterations < WAIT_ITERATIONS) {
                    iterations++;
                    SystemClock.sleep(WAIT_TICK);
                }
            } catch (IllegalStateException ex) {
                cancel(true);
            }

            if (fragment == null) {
                cancel(true);
            }

            // A null fragment or any cancel gives false; a cancelled task gets onCancelled instead
            // of onPostExecute in any case.
            return !isCancelled();
        }

        @Override
        protected void onPostExecute(Boolean res) {
            super.onPostExecute(res);
            // The iteration check separates a timed-out wait from a finished one, because a
            // timeout still returns true.
            if (res && iterations < WAIT_ITERATIONS) {
                fragment.playVideo();
            }

            // Clears this page's entry by position, so the next play or pause request for the page
            // finds nothing to cancel.
            mediaTasks.remove(fragment.getPosition());
        }
    }

    /**
     * Follows the same wait-then-act pattern as AsyncPlayAction, with the same 10 s limit, but
     * pauses the video instead of playing it.
     */
    private class AsyncPauseAction extends AsyncTask<FragmentVideo, Void, Boolean> {
        FragmentVideo fragment;
        private int iterations = 0;
        @Override
        protected Boolean doInBackground(FragmentVideo... params) {
            fragment = params[0];
            try {
                while (fragment != null &&fragment.inProcess() && !isCancelled() && iterations < WAIT_ITERATIONS) {
                    iterations++;
                    SystemClock.sleep(WAIT_TICK);
                }
            } catch (IllegalStateException ex) {
                cancel(true);
            }

            if (fragment == null) {
                cancel(true);
            }

            return !isCancelled();
        }

        @Override
        protected void onPostExecute(Boolean res) {
            super.onPostExecute(res);

            // A true result after fewer than 100 waits means the page became idle in time, so
            // pausing is safe to do here.
            if (res && iterations < WAIT_ITERATIONS) {
                fragment.pauseVideo();
            }

            mediaTasks.remove(fragment.getPosition());
        }
    }

    /**
     * Applies a move from oldPos to newPos: it opens the finish screen past the last step, or it
     * sets up the button, countdown, strip and pager for the new step. The no-argument run uses
     * the values stored by the three-argument form.
     */
    private class ButtonCallback implements Runnable {
        int oldPos;
        int newPos;
        int clickId;

        public void run(int oldPos, int newPos, int clickId) {
            this.oldPos = oldPos;
            this.newPos = newPos;
            this.clickId = clickId;
            run();
        }

        @Override
        public void run() {

            // Stops any blinking left over from the previous step before the new step's state is
            // set.
            mTextView.clearAnimation();
            mIconButton.clearAnimation();

            // newPos equal to the step count means the last step was passed, so the finish screen
            // opens and the index goes back to the last step, where Next or a swipe finishes again
            // after returning. Larger values are ignored.
            if (newPos == stepsList.size()) {
                Intent finish = new Intent(ActivityRecipePrepare.this, FinishActivity.class);
                finish.putExtra("recipeId", recipe);
                startActivity(finish);

                Analitics.trackRecipeEvent(((CoffeeApplication)getApplication()).getDefaultTracker(), Analitics.Event.RECIPE_FINISHED, recipe);
                selectedIndex = stepsList.size() - 1;

                return;
            } else if (newPos > stepsList.size()) {
                return;
            }

            final StepModel stepModel = stepsList.get(newPos);

            // Each step shown is logged, including steps reached by going back.
            Analitics.trackRecipeEvent(((CoffeeApplication)getApplication()).getDefaultTracker(), Analitics.Event.RECIPE_STEP_DONE, recipe, " ( Step - " + stepModel.toString() + " ) ");

            // Only one countdown runs at a time; the previous step's countdown is cancelled before
            // a new one is created.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            if (stepModel.getDuration() != null) {
                // The screen stays on during timed steps; the untimed branch clears the flag
                // again.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


                mNext.setBackgroundResource(R.drawable.border_animated_button_full);

                // The step's duration is in seconds.
                int value = stepModel.getDuration();


                // The width is 0 before layout, which is why init posts its first call. step is
                // pixels per millisecond: a 600 px button with a 30 s step gives timePrepare 30000
                // and step 0.02. With 18000 ms left, the fill is round(0.02 × 12000) = 240 px.
                final int width = mNext.getWidth();
                final int timePrepare = value * 1000;
                final float step = (float)width / (timePrepare);

                mIconButton.setVisibility(View.VISIBLE);
                mIconButton.setImageResource(R.drawable.ic_recipe_making_pause);

                timer = new CountDownTimerPausable(timePrepare, WAIT_TICK) {
                    boolean animating = false;
                    @Override
                    public void onTick(long millisUntilFinished) {
                        ViewGroup.LayoutParams lp = mNextImageActive.getLayoutParams();
                        // The fill width follows elapsed time and is capped at the button's
                        // current width, so it never overflows the button.
                        lp.width = Math.min(Math.round(step * (timePrepare - millisUntilFinished)), mNext.getWidth());
                        mNextImageActive.setVisibility(View.VISIBLE);
                        mIconButton.setVisibility(View.VISIBLE);
                        mNextImageActive.setLayoutParams(lp);
                        // The cast applies to the milliseconds before the division, so 18500 ms
                        // left is shown as 18 whole seconds.
                        mTextView.setText(Convertor.sec2min((int)millisUntilFinished/1000));

                        // Blinking starts once, the first time fewer than 5 s remain; animating
                        // prevents restarting the animation on every tick.
                        if (!animating && getMillisRemaining() < ANIMATION_START_TIME) {
                            mTextView.startAnimation(blinkanimation);
                            mIconButton.startAnimation(blinkanimation);
                            animating = true;
                        }
                    }

                    @Override
                    public void onFinish() {
                        // timer is cleared first, so the run() call below and any later Next tap
                        // treat the step as untimed.
                        timer = null;
                        ViewGroup.LayoutParams lp = mNextImageActive.getLayoutParams();
                        lp.width = mNext.getWidth();

                        mNextImageActive.setVisibility(View.VISIBLE);
                        mIconButton.setVisibility(View.VISIBLE);
                        mNextImageActive.setLayoutParams(lp);
                        mTextView.setText("0:00");

                        // The alert sound plays unless the user turned off the sound preference,
                        // which defaults to on.
                        if (SharedPreferencesHelper.getBoolean(ActivityRecipePrepare.this,
                                getResources().getString(R.string.pref_key_measure_sound), true)) {
                            mp.start();
                        }
                        // Arguments are evaluated left to right, so oldPos is the current step and
                        // newPos is one more. On the last step newPos equals the step count, which
                        // opens the finish screen.
                        ButtonCallback.this.run(selectedIndex, ++selectedIndex, R.id.next);
                    }

                    @Override
                    public void pause() throws IllegalStateException {
                        super.pause();
                        mTextView.startAnimation(blinkanimation);
                        mIconButton.startAnimation(blinkanimation);
                        animating = true;
                    }

                    @Override
                    public synchronized CountDownTimerPausable start() {
                        if (getMillisRemaining() < ANIMATION_START_TIME) {
                            mTextView.startAnimation(blinkanimation);
                            mIconButton.startAnimation(blinkanimation);
                            animating = true;
                        } else {
                            mTextView.clearAnimation();
                            mIconButton.clearAnimation();
                            animating = false;
                        }
                        return super.start();
                    }
                }.start();
        } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mIconButton.setVisibility(View.GONE);
                mNextImageActive.setVisibility(View.GONE);
                mNext.setBackgroundResource(R.drawable.border_button_full);
                mNext.setBackgroundResource(R.drawable.border_button_full);

                // The button reads Finish only on the last strip item when that step has no time
                // parameter index; otherwise it reads Next.
                if (newPos == listImages.getAdapter().getItemCount() - 1 && stepModel.getTimeParameterIndex() == null) {
                    mTextView.setText(R.string.recipe_prepare_finish);
                } else {
                    mTextView.setText(R.string.recipe_prepare_next);
                }
            }
            // Clean states
            listImages.getAdapter().notifyItemChanged(oldPos);
            // Rebinding both items moves the selected highlight, because onBindViewHolder compares
            // each position with selectedIndex.
            listImages.getAdapter().notifyItemChanged(newPos);

            layoutManager.setScrollEnabled(true);

            // Scrolls one item past the target in the direction of travel so that the following
            // icon is visible. For example, going from 2 to 3 of 6 scrolls to 4, and going back to
            // 0 scrolls to 0.
            if (newPos > oldPos) {
                listImages.smoothScrollToPosition(Math.min(newPos + 1, listImages.getAdapter().getItemCount() - 1));
            } else {
                listImages.smoothScrollToPosition(Math.max(newPos - 1, 0));
            }

            listImages.postDelayed(new Runnable() {
                @Override
                public void run() {
                    layoutManager.setScrollEnabled(false);
                }
            }, 500);

            // If the page changes, onPageSelected runs, finds the position equal to selectedIndex
            // and only queues playback.
            stepsViewPager.setCurrentItem(newPos);
        }

    }

    /**
     * Holds the single icon view of a strip item.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView mStepImage;

        public ViewHolder(View v) {
            super(v);

            mStepImage = (ImageView)v.findViewById(R.id.stepImage);
        }
    }

    public class StepsViewAdapter extends RecyclerView.Adapter<ViewHolder> {
        private List<StepModel> steps;
        private Context context;

        public StepsViewAdapter(Context context, List<StepModel> steps) {
            this.steps = steps;
            this.context = context;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            StepModel step = steps.get(position);

            // The icon is looked up by the name returned from getIconId among the app's drawable
            // resources.
            holder.mStepImage.setImageResource(context.getResources().getIdentifier(step.getIconId(), "drawable", context.getPackageName()));

            if (position == selectedIndex) {
                holder.mStepImage.setSelected(true);
            } else {
                holder.mStepImage.setSelected(false);
            }

            // position is captured at bind time; the notifyItemChanged calls in run() rebind
            // items, so each listener keeps its correct index.
            holder.mStepImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int oldPos = selectedIndex;
                    selectedIndex = position;
                    buttonListener.run(oldPos, selectedIndex, v.getId());
                }
            });
        }

        @Override
        public int getItemCount() {
            return steps.size();
        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listview_step_item, parent, false);

            ViewHolder vh = new ViewHolder(v);
            return vh;
        }
    }

    /**
     * Holds one FragmentVideo per step. Instantiated pages are tracked in pages.
     */
    public class StepsFragmentAdapter extends FragmentPagerAdapter {

        public StepsFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Each page gets the whole step list, the converted ingredients, and the remaining water
         * that StepHelper computes for its position.
         */
        @Override
        public Fragment getItem(int position) {
            return FragmentVideo.init(position, stepsList, ingredients,
                    StepHelper.getRemainingWater(ActivityRecipePrepare.this, position, recipe, stepsList, 1f, 1.0));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super can return a fragment that the FragmentManager already holds, for example
            // after recreation; either way it is recorded in pages.
            FragmentVideo item = (FragmentVideo) super.instantiateItem(container, position);
            pages.put(position, item);

            // Page 0 plays once for each init; this task is not stored in mediaTasks, so
            // cancelTask and onStop do not reach it.
            if (firstCall && position == 0) {
                new AsyncPlayAction().execute(item);
                firstCall = false;
            }

            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Removing the page keeps the scroll-state loops from queuing tasks for a fragment the
            // pager has dropped.
            if (pages.get(position) != null) {
                pages.remove(position);
            }

            ((Fragment)object).onDestroy();
        }

        @Override
        public int getCount() {
            // The page count follows stepsList, so an empty recipe gives no pages and init's
            // posted call opens the finish screen.
            return stepsList.size();
        }

    }
}
