/*
 * Drives the two brew screens through Robolectric's paused main looper, where idling for a
 * duration advances the clock that the step countdowns read. RecipePrepareRActivity is reached
 * from RecipeActivity's save_log button, and RecipePrepareActivity is built from its own
 * createIntent. setUp registers the alert sound with ShadowMediaPlayer and records every player
 * created, so alertPlayed and liveAlertPlayers can inspect sound state. step() finds the visible
 * step text through whichever video fragment holds the pager's current position. Each test begins
 * from the main screen AppRun.start returns.
 */
package guru.cup.coffee.recipes;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import guru.cup.coffee.AppRun;
import guru.cup.coffee.CreateLogActivity;
import guru.cup.coffee.FinishActivity;
import guru.cup.coffee.R;
import guru.cup.coffee.video.VideoFragment;
import guru.cup.coffee.video.VideoRFragment;
import guru.cup.db.model.RecipeModel;
import guru.cup.helper.layout.ActivityState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7: preparing a recipe, from RecipeActivity's Brew button to FinishActivity and the brew log. */
@RunWith(RobolectricTestRunner.class)
public class PrepareRecipeTest {

    /**
     * Every ShadowMediaPlayer created during the test, in creation order, appended by the create
     * listener set in setUp.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Held as ActivityState for its getDb, which the RecipeModel constructors below need.
     */
    private ActivityState main;

    @Before
    public void setUp() {
        // The device plays res/raw/alert; the test registers it as Robolectric's stand-in.
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // ShadowMediaPlayer only accepts data sources that have registered media info, so the
        // alert resource URI is registered before any screen creates a player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + pkg + "/" + R.raw.alert), new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        main = (ActivityState) AppRun.start();
    }

    private static ActivityController<RecipePrepareRActivity> brew(String recipeId) {
        // The prepare screen is built by the test from the recorded intent rather than started for
        // it, so the returned controller can recreate, pause and destroy it.
        Activity recipe = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), RecipeActivity.class).putExtra("recipeId", recipeId));
        recipe.findViewById(R.id.save_log).performClick();
        Intent next = shadowOf(recipe).getNextStartedActivity();
        assertEquals(RecipePrepareRActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<RecipePrepareRActivity> run = Robolectric.buildActivity(RecipePrepareRActivity.class, next).setup();
        ShadowLooper.idleMainLooper();
        return run;
    }

    private static void idle(int seconds) {
        // Runs every main-looper task due within the given seconds while moving the clock forward,
        // so countdowns tick as if that much time had passed.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The text of the step page the pager shows. */
    private static String step(FragmentActivity a, int pager) {
        // Matches fragments of either video class by position against the pager's current item and
        // returns "index text", for example "1 Add the ground coffee…", or "index none" if no
        // fragment matches.
        int shown = ((ViewPager) a.findViewById(pager)).getCurrentItem();
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof VideoRFragment && ((VideoRFragment) f).getPosition() == shown
                    || f instanceof VideoFragment && ((VideoFragment) f).getPosition() == shown) {
                return shown + " " + ((TextView) f.getView().findViewById(R.id.stepInfo)).getText();
            }
        }
        return shown + " none";
    }

    private static void swipe(Activity a, float dx, float dy) {
        // A down, a halfway move and an up over 20 ms, sent through the activity so its gesture
        // handling sees them. Negative dx swipes left and positive dy swipes down.
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 400, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 400 + dx / 2, 400 + dy / 2, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 400 + dx, 400 + dy, 0));
        ShadowLooper.idleMainLooper();
    }

    private static String recipeOf(Intent intent) {
        // The Finish and log intents carry a RecipeModel parcel under "recipeId", not the string
        // RecipeActivity takes, so the id is read from the model.
        return ((RecipeModel) intent.getParcelableExtra("recipeId")).getId();
    }

    private boolean alertPlayed() {
        for (ShadowMediaPlayer p : players) {
            // Counts only a player still in STARTED; one that completed or was stopped does not
            // count.
            if (p.getSourceResId() == R.raw.alert && p.getState() == ShadowMediaPlayer.State.STARTED) return true;
        }
        return false;
    }

    @Test
    public void brewWalksTheStepsToFinishAndTheLog() {
        ActivityController<RecipePrepareRActivity> run = brew("frenchpress_1");
        RecipePrepareRActivity prep = run.get();
        // frenchpress_1 has five steps; the first, Grind, uses no water, so the water and
        // temperature holder is hidden.
        assertTrue(step(prep, R.id.recipe_videos).startsWith("0 Grind"));
        RecyclerView strip = prep.findViewById(R.id.recipe_thumbnails);
        assertEquals(5, strip.getAdapter().getItemCount());
        assertNotNull(((ImageView) strip.getChildAt(0).findViewById(R.id.stepImage)).getDrawable());
        assertEquals(View.GONE, prep.findViewById(R.id.waterTempHolder).getVisibility());

        click(prep, R.id.next);
        assertTrue(step(prep, R.id.recipe_videos).startsWith("1 Add the ground coffee and pour"));
        assertTrue(strip.findViewHolderForAdapterPosition(1).itemView.isSelected());
        assertEquals(View.VISIBLE, prep.findViewById(R.id.waterTempHolder).getVisibility());
        // Step 1 shows its water and temperature and a 0:20 countdown; idling 20 s runs it out
        // into step 2's 4:00, and skip leaves the label as Next.
        assertEquals("8.50 oz", text(prep, R.id.water));
        assertEquals("201 °F", text(prep, R.id.temp));
        assertEquals("0:20", text(prep, R.id.next_text));

        idle(20);
        assertTrue(step(prep, R.id.recipe_videos).startsWith("2 Let the coffee brew for 4"));
        assertEquals("4:00", text(prep, R.id.next_text));
        click(prep, R.id.skip);
        assertEquals("Next", text(prep, R.id.next_text));
        // Turning the phone re-creates the screen on the same step, with the recipe's 5 steps once.
        prep = run.recreate().get();
        ShadowLooper.idleMainLooper();
        assertEquals(3, ((ViewPager) prep.findViewById(R.id.recipe_videos)).getCurrentItem());
        assertEquals(5, ((ViewPager) prep.findViewById(R.id.recipe_videos)).getAdapter().getCount());
        click(prep, R.id.next);
        assertTrue(step(prep, R.id.recipe_videos).startsWith("4 Press the plunger"));
        assertEquals("Finish", text(prep, R.id.next_text));
        // Next on the last step finishes the screen and starts FinishActivity; eight idle seconds
        // later FinishActivity starts CreateLogActivity for the same recipe.
        click(prep, R.id.next);

        assertTrue(prep.isFinishing());
        Intent finish = shadowOf(prep).getNextStartedActivity();
        assertEquals(FinishActivity.class.getName(), finish.getComponent().getClassName());
        Activity done = AppRun.open(finish);
        idle(8);
        Intent log = shadowOf(done).getNextStartedActivity();
        assertEquals(CreateLogActivity.class.getName(), log.getComponent().getClassName());
        assertEquals("frenchpress_1", recipeOf(log));
    }

    @Test
    public void timerPausesResumesSoundsAndStopsOnLeaving() {
        RecipePrepareRActivity prep = brew("frenchpress_1").get();
        click(prep, R.id.next);
        idle(5);
        // 20 s less the 5 idled gives 0:15.
        assertEquals("0:15", text(prep, R.id.next_text));

        // A second Next on a running step pauses it: 10 s later the label still reads 0:15 with no
        // alert. The third Next resumes it, and 15 s later the countdown ends, the alert plays and
        // step 2 shows.
        click(prep, R.id.next);
        idle(10);
        assertEquals("0:15", text(prep, R.id.next_text));
        assertTrue(step(prep, R.id.recipe_videos).startsWith("1 "));
        assertFalse(alertPlayed());

        click(prep, R.id.next);
        idle(15);
        assertTrue(step(prep, R.id.recipe_videos).startsWith("2 "));
        assertTrue(alertPlayed());

        // A 600 px downward swipe closes the screen; 240 s later the label still reads 4:00, so
        // step 2's countdown never ran after leaving.
        swipe(prep, 0, 600);
        assertTrue(prep.isFinishing());
        idle(240);
        assertEquals("4:00", text(prep, R.id.next_text));
    }

    @Test
    public void swipesLeaveTheLastStepAndTheFinishScreen() {
        RecipePrepareRActivity prep = brew("aeropress_1").get();
        // Four skips from step 0 reach step 4, the last of aeropress_1's five.
        for (int i = 0; i < 4; i++) click(prep, R.id.skip);
        assertTrue(step(prep, R.id.recipe_videos).startsWith("4 Press the plunger"));

        // The first left swipe on the last step starts nothing, and only the second starts the
        // Finish screen for this recipe.
        swipe(prep, -600, 0);
        assertNull(shadowOf(prep).getNextStartedActivity());
        swipe(prep, -600, 0);
        Intent finish = shadowOf(prep).getNextStartedActivity();
        assertEquals("aeropress_1", recipeOf(finish));

        Activity done = AppRun.open(finish);
        // A left swipe on the Finish screen moves straight on to the brew log for the same recipe.
        swipe(done, -600, 0);
        Intent log = shadowOf(done).getNextStartedActivity();
        assertEquals(CreateLogActivity.class.getName(), log.getComponent().getClassName());
        assertEquals("aeropress_1", recipeOf(log));
    }

    @Test
    public void prepareScreenWalksAndDropsItsTimerOnLeaving() {
        // No video surface gets ready on the host, so each play/pause task would poll for 10 s,
        // and Robolectric's SystemClock.sleep moves the clock the timers read: hold the tasks back.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // Built from createIntent with the chemex_1 model, so this screen gets its recipe as an
        // object rather than an id.
        ActivityController<RecipePrepareActivity> run = Robolectric.buildActivity(RecipePrepareActivity.class,
                RecipePrepareActivity.createIntent(main, new RecipeModel(main.getDb(), "chemex_1"))).setup();
        RecipePrepareActivity prep = run.get();
        ShadowLooper.idleMainLooper();
        assertTrue(step(prep, R.id.stepImagesViewPager).startsWith("0 Grind"));

        click(prep, R.id.next);
        click(prep, R.id.next);
        assertTrue(step(prep, R.id.stepImagesViewPager).startsWith("2 Add the ground coffee"));
        // The label drops the part second: 15 s less the few ms the page change takes shows 0:14.
        assertTrue(text(prep, R.id.buttonText).startsWith("0:1"));
        idle(15);
        assertTrue(step(prep, R.id.stepImagesViewPager).startsWith("3 Let the coffee bloom"));
        assertTrue(alertPlayed());

        // While paused for 45 s the step must not advance: after resume the screen is still on
        // step 3.
        run.pause();
        idle(45);
        run.resume();
        assertTrue(step(prep, R.id.stepImagesViewPager).startsWith("3 "));

        click(prep, R.id.next);
        assertTrue(text(prep, R.id.buttonText).startsWith("2:"));
        // 150 s covers the remaining countdowns, so the screen reaches FinishActivity for chemex_1
        // on its own.
        idle(150);
        Intent finish = shadowOf(prep).getNextStartedActivity();
        assertEquals(FinishActivity.class.getName(), finish.getComponent().getClassName());
        assertEquals("chemex_1", recipeOf(finish));
    }

    private int liveAlertPlayers() {
        int live = 0;
        for (ShadowMediaPlayer p : players) {
            // A player not yet in END has not been released, so the count shows how many alert
            // players are still held.
            if (p.getSourceResId() == R.raw.alert && p.getState() != ShadowMediaPlayer.State.END) live++;
        }
        return live;
    }

    @Test
    public void turningMidStepKeepsTheStepOnePlayerAndNoOldTimer() {
        ActivityController<RecipePrepareRActivity> run = brew("frenchpress_1");
        click(run.get(), R.id.next);
        String shown = step(run.get(), R.id.recipe_videos);
        assertTrue(shown.startsWith("1 Add the ground coffee and pour "));
        RecipePrepareRActivity prep = run.recreate().get();
        ShadowLooper.idleMainLooper();
        assertEquals(shown, step(prep, R.id.recipe_videos));
        // After recreation exactly one alert player is live: the old screen's player was released
        // and the new one created.
        assertEquals(1, liveAlertPlayers());

        // Closed by the system mid-countdown, not by Back: nothing sounds or moves on later.
        run.pause().stop().destroy();
        // Twenty seconds is the step's full countdown; with the screen destroyed, no player stays
        // live and no next screen starts.
        idle(20);
        assertEquals(0, liveAlertPlayers());
        assertNull(shadowOf(prep).getNextStartedActivity());
    }

    /** RecipePrepareActivity opened through its own intent and skipped on to its third step. */
    private ActivityController<RecipePrepareActivity> prepareOnThirdStep(RecipeModel recipe) {
        // Drops play/pause tasks as at the chemex test; the two skips leave the screen on index 2.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        ActivityController<RecipePrepareActivity> run = Robolectric.buildActivity(RecipePrepareActivity.class,
                RecipePrepareActivity.createIntent(main, recipe)).setup();
        ShadowLooper.idleMainLooper();
        click(run.get(), R.id.skip);
        click(run.get(), R.id.skip);
        return run;
    }

    @Test
    public void prepareScreenGivesARepeatedStepItsOwnTime() throws Exception {
        RecipeModel recipe = new RecipeModel(main.getDb(), "frenchpress_1");
        // Appends a sixth step that reuses the frenchpress_brew template with a 30 s duration, to
        // check that the copy does not change the original step's time.
        recipe.getSteps().put(new JSONObject().put("templateId", "frenchpress_brew").put("duration", 30));
        RecipePrepareActivity prep = prepareOnThirdStep(recipe).get();
        // Index 2 is the four-minute brew step, so the label reads 3:5x, not the appended copy's
        // 0:30; then four skips pass indexes 3, 4 and 5 and reach Finish.
        assertTrue(text(prep, R.id.buttonText).startsWith("3:5"));
        for (int i = 0; i < 4; i++) click(prep, R.id.skip);
        assertEquals(FinishActivity.class.getName(), shadowOf(prep).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void prepareScreenTurnedMidStepShowsTheStepAgain() {
        ActivityController<RecipePrepareActivity> run = prepareOnThirdStep(new RecipeModel(main.getDb(), "chemex_1"));
        String shown = step(run.get(), R.id.stepImagesViewPager);
        assertTrue(shown.startsWith("2 Add the ground coffee"));
        RecipePrepareActivity prep = run.recreate().get();
        ShadowLooper.idleMainLooper();
        assertEquals(shown, step(prep, R.id.stepImagesViewPager));
    }

    @Test
    public void prepareScreensWithoutRecipeCloseWithMessage() {
        // Opened with no recipe extras, both screens must finish at once and toast the recipe
        // error.
        for (Class<? extends Activity> screen : new Class[]{RecipePrepareRActivity.class, RecipePrepareActivity.class}) {
            Activity prep = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), screen));
            assertTrue(prep.isFinishing());
            assertEquals(prep.getString(R.string.activity_recipe_error), ShadowToast.getTextOfLatestToast());
        }
    }
}
