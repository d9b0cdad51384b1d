/*
 * Walks the user through a coffee recipe one step at a time, pairing a swipeable pager of per-step
 * video fragments with a horizontal strip of step icons and a Next/Skip button bar. init loads the
 * recipe from the saved bundle or the launch intent. It reads the step templates from the database
 * in a single query, merges each template with its recipe parameters, converts ingredient units to
 * the user's settings, and attaches both adapters. Every way of moving between steps goes through
 * ButtonCallback with the shared selectedIndex: button presses, icon taps, page swipes and a
 * finished countdown. ButtonCallback starts a pausable countdown for timed steps, redraws the
 * strip and moves the pager. Play and pause requests for the videos run as background tasks that
 * wait for a fragment to finish loading; they are tracked per page in mediaTasks so that a newer
 * request cancels an older one.
 */
package guru.cup.coffee.recipes;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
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

import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;

import guru.cup.coffee.FinishActivity;
import guru.cup.coffee.R;
import guru.cup.coffee.video.VideoFragment;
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
import guru.cup.settings.Analytics;
import guru.cup.settings.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Prepare recipe activity: gather all information required
 * to do all steps for the recipe preparation.
 *
 */
public class RecipePrepareActivity extends ActivityState {
    private static final String TAG = "guru.cup.coffee.recipes.RecipePrepareActivity";

    /**
     * Milliseconds, used both as the countdown tick interval and as the sleep between readiness
     * polls in the media tasks.
     */
    private static final Integer WAIT_TICK = 100;

    /**
     * Maximum number of readiness polls: 100 polls of 100 ms each, so a media task waits at most
     * about 10 seconds before giving up on the video.
     */
    private static final Integer WAIT_ITERATIONS = WAIT_TICK;

    /**
     * Milliseconds of remaining time below which the timer label and icon start blinking, that is,
     * the last 5 seconds of a timed step.
     */
    private static final Integer ANIMATION_START_TIME = 5000;

    /** Recipe being prepared */
    private RecipeModel recipe;

    /** Ingredients list */
    private HashMap<String, IngredientModel> ingredients = new HashMap<String, IngredientModel>();
    /** Steps list */
    private List<StepModel> stepsList = new ArrayList<StepModel>();

    /** Layout manager for custom behaviour */
    private LinearLayoutManagerScrollManager layoutManager;

    /** Default timer for prep delay */
    private CountDownTimerPausable timer;

    /**
     * Strip of step icons; its layout manager keeps user scrolling off, and ButtonCallback enables
     * it only briefly to scroll programmatically.
     */
    private RecyclerView listImages;
    private ViewPager stepsViewPager;
    private StepsFragmentAdapter adapter;
    private CirclePageIndicator mIndicator;

    private TextView mCancel;
    private TextView mSkip;
    /**
     * Button container whose current width is the full length of the countdown progress fill.
     */
    private RelativeLayout mNext;
    /**
     * Progress fill inside the Next button; its width grows with elapsed time on timed steps.
     */
    private ImageView mNextImageActive;
    /**
     * Pause or play icon, shown only while a timed step is active.
     */
    private ImageView mIconButton;
    /**
     * Shows the remaining time during a timed step, or the Next or Finish label otherwise.
     */
    private TextView mTextView;
    /**
     * Loading view, hidden once init has built the steps and adapters without an exception.
     */
    private View mLoader;

    /**
     * Alert sound played when a countdown ends, if the sound preference is on; released in
     * onDestroy.
     */
    private MediaPlayer mp;
    /**
     * Shared blink effect, started on the timer text and icon and removed with clearAnimation.
     */
    private AlphaAnimation blinkanimation;
    private GestureDetectorCompat mLeftDetector;
    private GestureDetectorCompat mDownDetector;

    /**
     * Single navigation callback reused by every step change, so timer and highlight handling live
     * in one place.
     */
    private ButtonCallback buttonListener = new ButtonCallback();

    /**
     * Lets instantiateItem start playback only once, for the first creation of page 0; init sets
     * it back to true.
     */
    private boolean firstCall = true;

    /** Selected Screen */
    private int selectedIndex = 0;

    /**
     * Page that was current when the most recent drag began.
     */
    private int prevIndex = 0;
    /**
     * Set while the pager moves between pages; the left-swipe detector reads it so that a swipe
     * that turned a page does not also finish the recipe.
     */
    private boolean slideMoved = false;

    /** Map of the video fragment */
    private HashMap<Integer, VideoFragment> videoFragments
            = new HashMap<Integer, VideoFragment>();

    /**
     * At most one pending play or pause task per page position; a new request cancels the old one,
     * tasks remove themselves when done, and onStop cancels whatever is left.
     */
    private HashMap<Integer, AsyncTask> mediaTasks
            = new HashMap<Integer, AsyncTask>();

    /**
     * Creates an intent for activity startup
     *
     * @param context Context activity is stated from
     * @param recipe Recipe activity needs to be started for
     * @return Intent A corresponding intent for activity ready to startup
     */
    public static Intent createIntent(Context context, final RecipeModel recipe) {
        // The whole recipe model goes into the extra named "recipeId", which init reads back as a
        // Parcelable.
        Intent intent = new Intent(context, RecipePrepareActivity.class);
        intent.putExtra("recipeId", recipe);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this comes before the layout
        // is inflated.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        // Hides the action bar; the exception is swallowed when there is no support action bar.
        try { getSupportActionBar().hide(); } catch (NullPointerException e) {}
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        setContentView(R.layout.activity_recipe_prepare);
        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        stepsViewPager = (ViewPager) findViewById(R.id.stepImagesViewPager);

        listImages = (RecyclerView) findViewById(R.id.stepImagesListView);

        mCancel = (TextView) findViewById(R.id.cancel);
        mSkip = (TextView) findViewById(R.id.skip);
        mNext = (RelativeLayout) findViewById(R.id.next);
        mNextImageActive = (ImageView) findViewById(R.id.nextActive);
        mIconButton = (ImageView) findViewById(R.id.icon);
        mTextView = (TextView) findViewById(R.id.buttonText);

        mLoader = findViewById(R.id.loader);

        // Prepared once here and reused for every finished countdown; onDestroy releases it only
        // if it is non-null.
        mp = MediaPlayer.create(this, R.raw.alert);

        // Fades from opaque to transparent over 500 ms, then reverses, and repeats until cleared.
        blinkanimation = new AlphaAnimation(1, 0);
        blinkanimation.setDuration(500);
        blinkanimation.setInterpolator(new LinearInterpolator());
        blinkanimation.setRepeatCount(Animation.INFINITE);
        blinkanimation.setRepeatMode(Animation.REVERSE);

        mCancel.setOnClickListener(new OnClickListener() {
            /** {@inheritDoc} */
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        OnClickListener buttonClickListener = new OnClickListener() {

            @Override
            public void onClick(View view) {
                // With a countdown present, Next toggles pause and resume instead of advancing;
                // the icon shows the action the next press will take.
                if (view.getId() == R.id.next) {
                    if (timer == null) {
                        // Java evaluates arguments left to right, so the old index is passed as
                        // oldPos before ++ moves selectedIndex to the next step.
                        buttonListener.run(selectedIndex, ++selectedIndex,
                                view.getId());
                        mIconButton.setVisibility(View.GONE);
                    } else if (!timer.isPaused()) {
                        timer.pause();

                        mIconButton.setImageResource(R.drawable.ic_play);
                    } else {
                        timer.start();

                        mIconButton.setImageResource(R.drawable.ic_pause);
                    }
                } else {
                    // Skip always advances, even while a countdown runs, because ButtonCallback
                    // cancels any existing timer before setting up the next step.
                    buttonListener.run(selectedIndex, ++selectedIndex,
                            view.getId());
                }
            }
        };

        mSkip.setOnClickListener(buttonClickListener);
        mNext.setOnClickListener(buttonClickListener);

        // Horizontal strip whose scrolling stays disabled except during the short window opened in
        // ButtonCallback.
        layoutManager = new LinearLayoutManagerScrollManager(this,
                LinearLayoutManager.HORIZONTAL, false);
        layoutManager.setScrollEnabled(false);
        listImages.setLayoutManager(layoutManager);

        // request garbage collection
        System.gc();

        // Swiping down leaves the screen the same way as the cancel button.
        mDownDetector = new GestureDetectorCompat(this,
                new SwipeDownDetector(new Runnable() {
                    @Override
                    public void run() {
                        onBackPressed();
                    }
                }));

        mLeftDetector = new GestureDetectorCompat(this,
                new SwipeLeftDetector(new Runnable() {
                    @Override
                    public void run() {
                        // On the last step, a left swipe that did not also turn a pager page opens
                        // FinishActivity; any other left swipe only clears the slide flag for the
                        // next gesture.
                        if (selectedIndex == stepsList.size()-1
                                && !slideMoved) {
                            Intent finishIntent = new Intent(RecipePrepareActivity.this,
                                    FinishActivity.class);
                            finishIntent.putExtra("recipeId", recipe);
                            startActivity(finishIntent);
                            Analytics.trackEvent(RecipePrepareActivity.this,
                                    Analytics.Event.RECIPE_FINISHED, recipe);
                        } else {
                            slideMoved = false;
                        }
                    }
                }));

        init(savedInstanceState);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Both detectors see every event, so a single gesture can register as a swipe down, a
        // swipe left, or neither.
        this.mDownDetector.onTouchEvent(e);
        this.mLeftDetector.onTouchEvent(e);
        return super.onTouchEvent(e);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Runs the gesture detectors before normal dispatch, so swipes made over the pager or the
        // icon strip still reach them.
        onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    /**
     * Restores the activity from the saved state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // onCreate has already run init with the same bundle, before the pager restores its page.
        // A second run would add its page listener again.
        if (recipe == null) init(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saved under the same keys that init reads, so a recreated activity returns to the same
        // recipe and step.
        savedInstanceState.putParcelable("recipeId", recipe);
        savedInstanceState.putInt("stepKey", selectedIndex);

        super.onSaveInstanceState(savedInstanceState);
    }

    /** {@inheritDoc} */
    @Override
    protected void onResume() {
        super.onResume();

        Analytics.setScreenName(this, RecipeActivity.class.getSimpleName());

        // Without a recipe, whether from a missing extra or bundle entry, the screen shows an
        // error and closes.
        if (recipe == null) {
            Toast.makeText(this, R.string.activity_recipe_error, Toast.LENGTH_LONG).show();

            finish();
        }

        Analytics.trackEvent(this, Analytics.Event.RECIPE_STARTED, recipe);
    }

    /**
     * Cancel the running timer.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Cancelling and dropping the timer means that, after returning, Next advances to the next
        // step instead of resuming the countdown.
        if (timer!=null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Release the alert player.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mp != null) mp.release();
    }

    /**
     * Cancel pending media tasks.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // cancel(true) interrupts the polling sleep in the background loops, so they stop early
        // and return false.
        if (mediaTasks != null && mediaTasks.size() > 0) {
            for (Map.Entry<Integer, AsyncTask> task
                    : mediaTasks.entrySet()) {
                task.getValue().cancel(true);
            }
        }
    }

    /**
     * @return Recipe being prepared.
     */
    public RecipeModel getRecipe() {
        return recipe;
    }

    /**
     * Initialize or restore activity.
     *
     * @param savedInstanceState State for the activity (usual {@link android.os.Bundle})
     */
    private void init(Bundle savedInstanceState) {
        // A saved bundle takes priority over the launch intent; the step index is restored only
        // from the bundle and otherwise stays 0.
        if (savedInstanceState != null) {
            recipe = savedInstanceState.getParcelable("recipeId");
            selectedIndex = savedInstanceState.getInt("stepKey");
        } else {
            recipe = getIntent().getParcelableExtra("recipeId");
        }

        if (recipe != null) {
            try {
                // prepare arguments and data
                List<String> templateIds = new ArrayList<String>();
                // provide shorter lookup to the parameters' json entries
                HashMap<String, Integer> templateExtIndices
                        = new HashMap<String, Integer>();

                // All collections and firstCall are built from scratch each time init runs.
                stepsList = new ArrayList<StepModel>();
                ingredients = new HashMap<String, IngredientModel>();
                firstCall = true;

                // Records each step's template id in recipe order; when an id repeats,
                // templateExtIndices keeps the index of its last occurrence.
                for (int i = 0; i < recipe.getSteps().length(); i++) {
                    JSONObject json = recipe.getSteps().getJSONObject(i);

                    templateExtIndices.put(json.getString("templateId"), i);
                    templateIds.add(json.getString("templateId"));
                }

                // Matches the template rows whose _id is among the collected ids, binding one
                // argument per id from orderArgs.
                String selection = "_id in ("
                        + Settings.makePlaceholders(templateIds.size()) + ")";

                String[] orderArgs = templateIds.toArray(new String[]{});
                // select data from db
                Cursor c = getDb().query("steps",
                        StepTemplatesContract.StepTemplate.defaultProjections,
                        selection, orderArgs, null, null, null);

                // One loaded template per distinct id; the rows come back in database order, not
                // recipe order.
                HashMap<String, StepModel> steps = new HashMap<String, StepModel>();

                if (c != null) {
                    try {
                        while (c.moveToNext()) {
                            StepModel model = new StepModel(c);
                            // Attaches the parameters of the recipe entry found through
                            // templateExtIndices; the loop below attaches parameters again for
                            // each position.
                            model.setAdditional(recipe.getSteps().getJSONObject(
                                    templateExtIndices.get(model.getId())));
                            model.convertValues(this);

                            steps.put(model.getId(), model);
                        }
                    } finally {
                        c.close();
                    }
                }

                // Restores the recipe's step order. Each entry gets its own copy of its template
                // with its own parameters, so a repeated id keeps each one's values.
                for (int i = 0; i < templateIds.size(); i++) {
                    // Template ids are looked up in recipe order, so stepsList has one entry per
                    // recipe step, duplicates included.
                    StepModel model = new StepModel(steps.get(templateIds.get(i)));
                    model.setAdditional(recipe.getSteps().getJSONObject(i));
                    model.convertValues(this);
                    stepsList.add(model);
                }

                // Current unit choices from settings, applied to ingredients by measure type.
                String coffeeMeasure = Settings.getCoffeeMeasure(this);
                String newWatterMeasure = Settings.getWatterMeasure(this);
                String newTempMeasure = Settings.getTemperatureMeasure(this);
                String newIceMeasure = Settings.getIceMeasure(this);

                for (int i = 0; i < recipe.getIngridients().length(); i++) {
                    IngredientModel ingridient =
                            new IngredientModel(recipe.getIngridients().getJSONObject(i));

                    // convert values
                    switch (ingridient.getMeasure()) {
                        case "water": ingridient.convertValue(newWatterMeasure);
                            break;
                        case "T": ingridient.convertValue(newTempMeasure);
                            break;
                        case "coffee": ingridient.convertValue(coffeeMeasure);
                            break;
                        case "ice": ingridient.convertValue(newIceMeasure);
                            break;
                    }

                    // Keyed by measure, so a later ingredient with the same measure replaces an
                    // earlier one.
                    ingredients.put(ingridient.getMeasure(), ingridient);
                }

                // Any JSONException or NullPointerException before or during this setup is only
                // printed, which leaves the loader visible and the adapters unset.
                adapter = new StepsFragmentAdapter(getSupportFragmentManager());

                stepsViewPager.setAdapter(adapter);
                mIndicator.setViewPager(stepsViewPager);
                stepsViewPager.addOnPageChangeListener(new SwipeEventViewPager());
                // Starts on page 0 even after a restore; the posted callback below then moves the
                // pager to the restored selectedIndex.
                stepsViewPager.setCurrentItem(0);
                stepsViewPager.setClipToPadding(false);
                stepsViewPager.setPadding(1, 0, 1, 0);

                mLoader.setVisibility(View.GONE);

                // Shares the same stepsList instance as the pager, so both show the same number of
                // steps.
                listImages.setAdapter(new StepsViewAdapter(this, stepsList));

                // Initial call: oldPos is the last index so that item is redrawn, and newPos is
                // the restored or default step, which sets up the timer and button for it. Posted
                // so the views get a layout pass before run() reads mNext's width.
                mNext.post(new Runnable() {
                    @Override
                    public void run() {
                        buttonListener.run(stepsList.size() - 1, selectedIndex, R.id.next);
                    }
                });
            } catch (JSONException ex) {
                ex.printStackTrace();
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        }
    }

    /** Swipe Events for Fragment ViewPager */
    private class SwipeEventViewPager implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
            // Any non-zero offset counts as a slide, including the partial drag of a swipe that
            // snaps back.
            if (positionOffset > 0)
                slideMoved = true;
        }

        @Override
        public void onPageSelected(int position) {
            // Runs the navigation only when the pager itself changed pages; when ButtonCallback
            // moved the pager, selectedIndex already equals position, so nothing runs twice. The
            // assignment inside the arguments passes the old index first and then stores the new
            // one.
            if (position != selectedIndex) {
                buttonListener.run(selectedIndex, selectedIndex = position,
                        stepsViewPager.getId());
            }

            // Replaces any pending task for the newly selected page with a play request; if no
            // live fragment is recorded for that position, the task receives null.
            cancelTask(selectedIndex);
            // play correct media
            mediaTasks.put(selectedIndex,
                    new AsyncPlayAction().execute(videoFragments.get(selectedIndex)));

            slideMoved = false;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            switch (state) {
                // When scrolling settles, every live page except the selected one gets a pause
                // request.
                case ViewPager.SCROLL_STATE_IDLE: {
                    Iterator<Map.Entry<Integer, VideoFragment>> it =
                            videoFragments.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<Integer, VideoFragment> entry = it.next();

                        if (entry.getKey() != selectedIndex) {
                            cancelTask(entry.getKey());
                            // pause all
                            mediaTasks.put(entry.getKey(),
                                    new AsyncPauseAction().execute(entry.getValue()));
                        }
                    }

                    break;
                }
                case ViewPager.SCROLL_STATE_DRAGGING: {
                    // All live pages get play requests while dragging, so the pages sliding into
                    // view are already moving.
                    prevIndex = stepsViewPager.getCurrentItem();
                    Iterator<Map.Entry<Integer, VideoFragment>> it =
                            videoFragments.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<Integer, VideoFragment> entry = it.next();

                        cancelTask(entry.getKey());
                        // play all
                        mediaTasks.put(entry.getKey(),
                                new AsyncPlayAction().execute(entry.getValue()));
                    }
                    break;
                }
                case ViewPager.SCROLL_STATE_SETTLING:
                    break;
            }
        }

        /**
         * Cancels the pending media task for the given position.
         *
         * @param position Position of the task being canceled
         */
        private void cancelTask(Integer position) {
            // Interrupts the task so that its polling loop ends at the next check or sleep.
            if (mediaTasks.get(position) != null) {
                mediaTasks.get(position).cancel(true);
            }
        }
    }

    /** Start media after fragment is shown */
    private class AsyncPlayAction extends AsyncTask<VideoFragment, Void, Boolean> {
        /** Video fragment */
        VideoFragment fragment;
        /** Number of iterations to make sure video is loaded */
        private int iterations = 0;

        /**
         * Retrieves the video fragment that need to be worked with.
         *
         * @param fragments Fragment scheduled for media action
         * @return True if proceed for media action (all is clear), false otherwise
         */
        @Override
        protected Boolean doInBackground(VideoFragment... fragments) {
            // Polls every 100 ms while the fragment reports it is still in process, stopping on
            // cancellation or after 100 polls; an IllegalStateException from the fragment cancels
            // the task.
            fragment = fragments[0];
            try {
                while(fragment != null
                        && fragment.inProcess()
                        && !isCancelled()
                        && iterations < WAIT_ITERATIONS) {
                    ++iterations;

                    SystemClock.sleep(WAIT_TICK);
                }
            } catch (IllegalStateException e) {
                cancel(true);
            }

            if (fragment == null)
                cancel(true);

            // False whenever the task was cancelled, including for a missing fragment, so
            // onPostExecute then skips playback.
            return !isCancelled();
        }

        /**
         * Start video based on results of the action.
         *
         * @param aBoolean Result to proceed or interrupt action
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            if (aBoolean) {
                // If all 100 polls were used, the video was still loading, so playback is not
                // started.
                if (iterations < WAIT_ITERATIONS)
                    fragment.playVideo();
            }
            // Removes the tracking entry for this fragment's position, which lets the next request
            // start without a cancel.
            mediaTasks.remove(fragment.getPosition());
        }
    }

    /**
     * Pause media after fragment is covered
     */
    private class AsyncPauseAction extends AsyncTask<VideoFragment, Void, Boolean> {
        /** Video Fragment to be paused */
        VideoFragment fragment;
        /** Number of iterations to make sure that the video is loaded */
        private int iterations = 0;

        /**
         * Retrieves the fragment that is required to be paused.
         *
         * @param fragments Fragment need to be paused
         * @return boolean True if need to be paused, false otherwise.
         */
        @Override
        protected Boolean doInBackground(VideoFragment... fragments) {
            // Same wait as in the play task: poll every 100 ms while the fragment is in process,
            // for at most 100 polls, unless cancelled.
            fragment = fragments[0];
            try {
                while(fragment != null
                        && fragment.inProcess()
                        && !isCancelled()
                        && iterations < WAIT_ITERATIONS) {
                    ++iterations;

                    SystemClock.sleep(WAIT_TICK);
                }
            } catch (IllegalStateException e) {
                cancel(true);
            }

            if (fragment == null)
                cancel(true);

            return !isCancelled();
        }

        /**
         * Pause video based on results of the action.
         *
         * @param aBoolean Result to proceed or interrupt action
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            if (aBoolean) {
                // Pauses only if the fragment became ready within the poll limit.
                if (iterations < WAIT_ITERATIONS)
                    fragment.pauseVideo();
            }
            mediaTasks.remove(fragment.getPosition());
        }
    }

    /** Button Callback for Auto Run */
    private class ButtonCallback implements Runnable {

        /**
         * Set by the three-argument run and read by run(), so the posted Runnable form and direct
         * calls share the same logic.
         */
        int oldPos, newPos, clickId;

        /** Moves to new fragment and updates the navigation buttons */
        public void run(int oldPos, int newPos, int clickId) {
            this.oldPos = oldPos;
            this.newPos = newPos;
            this.clickId = clickId;

            run();
        }

        @Override
        public void run() {
            // Removes any blinking left over from the previous step before the new step's state is
            // applied.
            mTextView.clearAnimation();
            mIconButton.clearAnimation();

            // An index one past the last step means the recipe is complete, so FinishActivity is
            // started and the index goes back to the last step, where Next or a swipe finishes
            // again after returning. Larger indexes are ignored.
            if (newPos == stepsList.size()) {
                Intent finishIntent = new Intent(RecipePrepareActivity.this,
                        FinishActivity.class);
                finishIntent.putExtra("recipeId", recipe);
                startActivity(finishIntent);
                Analytics.trackEvent(RecipePrepareActivity.this,
                        Analytics.Event.RECIPE_FINISHED, recipe);
                selectedIndex = stepsList.size() - 1;
                return;
            } else if (newPos > stepsList.size()) {
                return;
            }

            // Any timer from the previous step is cancelled first, so only one countdown updates
            // the button at a time.
            final StepModel model = stepsList.get(newPos);
            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            if (model.getDuration() != null) {
                // Keeps the screen awake while a timed step counts down; untimed steps clear the
                // flag again.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                mNext.setBackgroundResource(R.drawable.border_animated_button_full);

                // The step's duration is in seconds.
                final int timePrepare = model.getDuration();

                // The width is read when run() is called, so it is zero before the first layout
                // pass; that is why init posts its first call.
                final int width = mNext.getWidth();
                // Pixels of fill per millisecond. Example: a 600 px button and a 30 s step give
                // 600 / 30000 = 0.02 px/ms, so with 12000 ms left the fill is 0.02 × 18000 = 360
                // px.
                final float step = (float) width / (timePrepare * 1000);

                mIconButton.setVisibility(View.VISIBLE);
                mIconButton.setImageResource(R.drawable.ic_pause);

                // Ticks every 100 ms over the step's full duration, and starts immediately.
                timer = new CountDownTimerPausable(timePrepare * 1000, WAIT_TICK) {
                    boolean animating = false;

                        @Override
                        public void onTick(long millisUntilFinished) {
                            ViewGroup.LayoutParams lp
                                    = mNextImageActive.getLayoutParams();

                            // Clamped to the button's current width, so rounding or a resize
                            // cannot overflow the container.
                            lp.width = Math.min(Math.round(step * (timePrepare*1000 - millisUntilFinished)),
                                    mNext.getWidth());

                            mNextImageActive.setVisibility(View.VISIBLE);
                            mIconButton.setVisibility(View.VISIBLE);
                            mNextImageActive.setLayoutParams(lp);

                            // The cast applies to the milliseconds before the division, so 12345
                            // ms becomes 12 seconds before formatting.
                            mTextView.setText(
                                    Convertor.sec2min((int) millisUntilFinished / 1000));

                            // Starts the blink once, the first time less than 5 seconds remain;
                            // animating keeps later ticks from restarting it.
                            if (!animating && getMillisRemaining() < ANIMATION_START_TIME) {
                                mTextView.startAnimation(blinkanimation);
                                mIconButton.startAnimation(blinkanimation);
                                animating = true;
                            }
                        }

                        @Override
                        public void onFinish() {
                            // Cleared first, so that the run call below does not cancel this
                            // finished timer and a later Next press advances instead of toggling.
                            timer = null;

                            ViewGroup.LayoutParams lp
                                    = mNextImageActive.getLayoutParams();

                            lp.width = mNext.getWidth();

                            mNextImageActive.setVisibility(View.VISIBLE);
                            mIconButton.setVisibility(View.VISIBLE);
                            mNextImageActive.setLayoutParams(lp);

                            mTextView.setText("0:00");

                            // notify when done
                            if (SharedPreferencesHelper.getBoolean(RecipePrepareActivity.this,
                                    getResources().getString(R.string.pref_key_measure_sound), true)) {
                                mp.start();
                            }

                            // Auto-advances to the next step; on the last step newPos equals the
                            // step count, so FinishActivity opens.
                            buttonListener.run(selectedIndex,
                                    ++selectedIndex, R.id.next);
                        }

                        @Override
                        public void pause() throws IllegalStateException {
                            // Pausing always blinks the text and icon, to show that the countdown
                            // is on hold.
                            super.pause();

                            mTextView.startAnimation(blinkanimation);
                            mIconButton.startAnimation(blinkanimation);
                            animating = true;
                        }

                        @Override
                        public synchronized CountDownTimerPausable start() {
                            // Also runs on the first start; on resume, blinking continues only if
                            // less than 5 seconds remain, and is otherwise cleared.
                            if (getMillisRemaining() < ANIMATION_START_TIME) {
                                mTextView.startAnimation(blinkanimation);
                                mIconButton.startAnimation(blinkanimation);
                                animating = true;
                            } else {
                                // clear animations of the icon & text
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

                // Shows the Finish label only on the last step when the step has no time parameter
                // index; every other untimed step shows Next.
                if (newPos == listImages.getAdapter().getItemCount()-1
                        && model.getTimeParameterIndex() == null) {
                    mTextView.setText(R.string.recipe_prepare_finish);
                } else {
                    mTextView.setText(R.string.recipe_prepare_next);
                }
            }

            // Both items are redrawn so that the highlight, which is read from selectedIndex at
            // bind time, moves from the old icon to the new one.
            listImages.getAdapter().notifyItemChanged(oldPos);
            listImages.getAdapter().notifyItemChanged(newPos);

            // Scrolls one item past the target in the direction of travel so a neighbour stays
            // visible. Example: with 6 icons, moving from 2 to 3 scrolls to 4, and moving from 3
            // to 2 scrolls to 1. Scrolling is disabled again after 500 ms.
            layoutManager.setScrollEnabled(true);
            if (newPos > oldPos) {
                listImages.smoothScrollToPosition(Math.min(newPos+1,
                        listImages.getAdapter().getItemCount()-1));
            } else {
                listImages.smoothScrollToPosition(Math.max(newPos-1, 0));
            }
            listImages.postDelayed(new Runnable() {
                @Override
                public void run() {
                    layoutManager.setScrollEnabled(false);
                }
            }, 500);

            // The pager follows the new step; onPageSelected then finds selectedIndex already
            // equal and only schedules playback.
            stepsViewPager.setCurrentItem(newPos);
        }

    }

    /** Holder for the recycler list */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView mStepImage;

        public ViewHolder(View itemView) {
            super(itemView);

            // Icon view in each strip item; its selected state marks the current step.
            mStepImage = (ImageView) itemView.findViewById(R.id.stepImage);
        }
    }

    /** Adapter for the list */
    public class StepsViewAdapter extends RecyclerView.Adapter<ViewHolder> {

        private List<StepModel> steps;
        private Context context;

        public StepsViewAdapter(Context context, List<StepModel> steps) {
            this.steps = steps;
            this.context = context;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, final int position) {
            final StepModel step = steps.get(position);

            // Resolves the icon by drawable name at runtime; an unknown name resolves to resource
            // id 0.
            viewHolder.mStepImage.setImageResource(context.getResources()
                    .getIdentifier(step.getIconId(), "drawable", context.getPackageName()));

            // highlight the selected step
            if (position == selectedIndex) {
                viewHolder.mStepImage.setSelected(true);
            } else {
                viewHolder.mStepImage.setSelected(false);
            }

            viewHolder.mStepImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping an icon jumps straight to that step; the old index is passed first
                    // and then selectedIndex is set to the tapped position.
                    buttonListener.run(selectedIndex, selectedIndex = position, v.getId());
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
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.listview_step_item, viewGroup, false);

            return new ViewHolder(v);
        }

    }

    /** Adapter to handle video fragment list */
    public class StepsFragmentAdapter extends FragmentPagerAdapter {

        public StepsFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Builds the page's fragment from its position and the shared steps and ingredients;
            // FragmentPagerAdapter calls this only when no fragment exists yet for that position.
            return VideoFragment.init(position, stepsList, ingredients);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            VideoFragment fragment = (VideoFragment)
                    super.instantiateItem(container, position);
            // videoFragments holds the live fragments by position. destroyItem removes them, so media
            // actions only target pages that still exist.
            videoFragments.put(position, fragment);

            // Page 0 gets one direct play request on its first creation; unlike other play
            // requests, it is not stored in mediaTasks.
            if (firstCall && position == 0) {
                new AsyncPlayAction().execute(fragment);
                firstCall = false;
            }

            return fragment;
        }

        /** Removes VideoFragment */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);

            if (videoFragments.get(position) != null) {
                videoFragments.remove(position);
            }

            Fragment f = (Fragment) object;
            // After the base class detaches the fragment, its onDestroy is also invoked directly.
            f.onDestroy();
        }

        @Override
        public int getCount() {
            // Page count matches the icon strip, since both read the same stepsList.
            return stepsList.size();
        }
    }
}
