/*
 * Robolectric tests that walk the older screens: the splash sync of bundled data into the methods,
 * steps and recipes tables, the what's-new pager, the method list and its review prompt, the
 * recipe list and its search, a recipe's amounts in ounces and °F, and both prepare screens with
 * their timers, turning and media players. The @Before step opens the writable database for each
 * test, and most tests open the splash first so the tables are filled before other screens read
 * them. The helpers build intents, count rows, read text views and click while draining the main
 * looper, so each assertion sees the state after the posted work has run.
 */
package guru.cup.coffee;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import guru.cup.coffee.introduction.SplashActivity;
import guru.cup.db.DB;
import guru.cup.db.model.MethodModel;
import guru.cup.db.model.RecipeModel;
import guru.cup.helper.SharedPreferencesHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 17: the older screens from the start to a recipe and its preparing (en-US: oz and °F). */
@RunWith(RobolectricTestRunner.class)
public class OlderRecipesTest {

    /**
     * Writable handle on the app database, reopened before every test; tests use it to count rows,
     * insert fixture rows and build models directly.
     */
    private SQLiteDatabase db;

    @Before
    public void open() {
        // Opening the database here gives each test a handle for direct queries and inserts next
        // to the screens under test.
        db = new DB(RuntimeEnvironment.getApplication()).getWritableDatabase();
        AppRun.countBackgroundWork();
        // Granted on install on a device; ActivityMethod asks for them otherwise.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE);
        // The device plays res/raw/alert when a timed step ends; Robolectric needs it registered.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://guru.cup.coffee/" + R.raw.alert), new ShadowMediaPlayer.MediaInfo());
    }

    /**
     * Builds an explicit intent on the application context, so a screen can be started without any
     * launching activity.
     */
    private static Intent intent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    /**
     * Joins the row counts of methods, steps and recipes with spaces, e.g. "3 41 6" after the
     * first sync, so one string comparison checks all three tables at once.
     */
    private String counts() {
        return DatabaseUtils.queryNumEntries(db, "methods") + " " + DatabaseUtils.queryNumEntries(db, "steps")
                + " " + DatabaseUtils.queryNumEntries(db, "recipes");
    }

    /**
     * Casts the found view to TextView, so an id that is missing or not a text view fails the test
     * with an exception instead of a false assertion.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * A list that is not VISIBLE counts as 0 even if it still holds rows, so a hidden recommended
     * list reads as empty; for a visible RecyclerView this is the number of laid-out children, not
     * the adapter's item count.
     */
    private static int shown(ViewGroup list) {
        return list.getVisibility() == View.VISIBLE ? list.getChildCount() : 0;
    }

    /**
     * Idling the main looper after the click runs the work the click posted, such as started
     * activities or page changes, before the caller asserts.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void splashSyncsLikeTheProgramThenWhatsNewLeadsToTheMethods() {
        // On a fresh install the splash is followed to the screen it starts, which is the
        // what's-new screen.
        Activity whatsNew = AppRun.follow(AppRun.open(intent(ActivitySplash.class)));
        assertEquals(ActivityWhatsNew.class, whatsNew.getClass());
        String synced = counts();
        // A first sync yields 3 methods, 41 steps and 6 recipes; this string is kept to check that
        // later starts add nothing.
        assertEquals("3 41 6", synced);
        ViewPager pages = whatsNew.findViewById(R.id.whatsNewPager);
        assertEquals(3, pages.getAdapter().getCount());
        assertEquals("Pick a brewing method and one of its recipes", text(whatsNew, R.id.whatsNewComment));
        // The cancel item in the menu leaves what's-new for the method list.
        shadowOf(whatsNew).clickMenuItem(R.id.cancel);
        assertEquals(ActivityMethod.class.getName(), shadowOf(whatsNew).getNextStartedActivity().getComponent().getClassName());

        // A second start adds nothing and, the version being stored, goes straight to the methods;
        // the program's own start finds the same rows.
        assertEquals(ActivityMethod.class, AppRun.follow(AppRun.open(intent(ActivitySplash.class))).getClass());
        assertEquals(synced, counts());
        // The splash in the introduction package runs too; unchanged counts show it finds the same
        // rows without adding duplicates.
        AppRun.follow(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertEquals(synced, counts());

        // With the stored version set to 10, the next splash routes to what's-new again.
        SharedPreferencesHelper.putInt(whatsNew, "currentVersion", 10);
        assertEquals(ActivityWhatsNew.class, AppRun.follow(AppRun.open(intent(ActivitySplash.class))).getClass());
    }

    @Test
    public void splashDeletesThePublicRowsThatDataJsonNoLongerHolds() {
        // The first open fills the tables, so the rows inserted next sit beside the synced ones.
        AppRun.open(intent(ActivitySplash.class));
        String[] tables = {"methods", "steps", "recipes"};
        for (String table : tables) {
            // Two rows per table with owner 'public', lastUpdatedAt 0 and ids that the bundled
            // data does not hold.
            db.execSQL("INSERT INTO " + table + " (_id, owner, lastUpdatedAt) VALUES ('gone_1', 'public', 0), ('gone_2', 'public', 0)");
        }
        // A private row that the bundled data does not hold either, which must survive the sync.
        db.execSQL("INSERT INTO recipes (_id, owner, methodId, name) VALUES ('mine_1', 'private', 'chemex', 'Mine')");
        AppRun.open(intent(ActivitySplash.class));
        for (String table : tables) {
            assertEquals(table, 0, DatabaseUtils.queryNumEntries(db, table, "_id LIKE 'gone%'"));
        }
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "recipes", "_id = 'mine_1'"));
    }

    @Test
    public void whatsNewPagesForwardToItsLastPage() {
        // Version 1 was stored long ago: the entries of versions 2 and 11 follow.
        SharedPreferencesHelper.putInt(RuntimeEnvironment.getApplication(), "currentVersion", 1);
        // Stored version 1 makes the splash lead to what's-new with six pages to page through.
        ActivityWhatsNew whatsNew = AppRun.follow(AppRun.open(intent(ActivitySplash.class)));
        ViewPager pages = whatsNew.findViewById(R.id.whatsNewPager);
        // The pager gets an exact 1080 by 1920 size and a layout before paging, as it would on a
        // phone screen.
        pages.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        pages.layout(0, 0, 1080, 1920);
        // Moves one page at a time without smooth scrolling, from page 1 up to page 5, the last of
        // the six.
        for (int page = 1; page < 6; page++) {
            pages.setCurrentItem(page, false);
        }
        assertEquals(6, pages.getAdapter().getCount());
        assertEquals(5, pages.getCurrentItem());
    }

    @Test
    public void methodsOpenTheirRecipesAndTheReviewPromptAnswers() {
        AppRun.open(intent(ActivitySplash.class));
        // Clears the static finish count so finishes from earlier tests cannot bring up the prompt
        // here.
        FinishActivity.resetFinish();
        ActivityMethod methods = AppRun.open(intent(ActivityMethod.class));
        RecyclerView list = methods.findViewById(R.id.categories);
        assertEquals(4, list.getAdapter().getItemCount());
        // The third row stands for Chemex: its click starts the recipe list with the MethodModel
        // under the "categoryId" extra.
        list.getChildAt(2).performClick();
        Intent recipes = shadowOf(methods).getNextStartedActivity();
        assertEquals(ActivityRecipes.class.getName(), recipes.getComponent().getClassName());
        assertEquals("chemex", ((MethodModel) recipes.getParcelableExtra("categoryId")).getId());
        // No recipe has been finished yet, so the first visit shows no review prompt.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The three answers are tried in this order: neutral, positive, then negative, which the
        // closing check treats as "never".
        int[] answers = {DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE};
        for (int answer : answers) {
            // Three finished recipes are created before each visit, enough for the next
            // method-list visit to show the prompt.
            for (int i = 0; i < 3; i++) {
                Robolectric.buildActivity(FinishActivity.class, intent(FinishActivity.class)).create();
            }
            ActivityMethod again = AppRun.open(intent(ActivityMethod.class));
            while (shadowOf(again).getNextStartedActivity() != null) ;
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(prompt.isShowing());
            prompt.getButton(answer).performClick();
            ShadowLooper.idleMainLooper();
            if (answer == DialogInterface.BUTTON_POSITIVE) {
                assertEquals("market://details?id=guru.cup.coffee", shadowOf(again).getNextStartedActivity().getDataString());
                // Rated: the next visit shows no prompt; the prompt is turned back on for the next answer.
                ShadowAlertDialog.reset();
                AppRun.open(intent(ActivityMethod.class));
                assertNull(ShadowAlertDialog.getLatestAlertDialog());
                SharedPreferencesHelper.putBoolean(again, again.getString(R.string.pref_key_review), true);
            } else {
                // Neutral and negative answers both set the finish count back to 0.
                assertEquals(0, FinishActivity.getFinish());
            }
            ShadowAlertDialog.reset();
        }
        // Never: the prompt stays away however often a recipe is finished.
        for (int i = 0; i < 3; i++) {
            Robolectric.buildActivity(FinishActivity.class, intent(FinishActivity.class)).create();
        }
        AppRun.open(intent(ActivityMethod.class));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The count is static: the next test's screens must not see it.
        FinishActivity.resetFinish();
    }

    @Test
    public void recipesListRecommendedAndAllAndTheSearchNarrowsThem() {
        AppRun.open(intent(ActivitySplash.class));
        // A brewing-log row for chemex_2 gives the recommended list its one entry.
        ContentValues log = new ContentValues();
        log.put("recipeId", "chemex_2");
        log.put("methodId", "chemex");
        db.insert("log", null, log);
        Intent chemex = intent(ActivityRecipes.class).putExtra("categoryId", new MethodModel(db, "chemex"));
        // setup() runs create, start and resume; AppRun.settle() is then called before the lists
        // are read.
        ActivityController<ActivityRecipes> controller = Robolectric.buildActivity(ActivityRecipes.class, chemex).setup();
        AppRun.settle();
        ActivityRecipes recipes = controller.get();
        assertEquals("Chemex", recipes.getTitle().toString());
        // Chemex has 2 recipes in the full list and 1, the logged one, in the recommended list.
        assertEquals(2, shown(recipes.findViewById(R.id.all)));
        assertEquals(1, shown(recipes.findViewById(R.id.recommended)));
        assertEquals(View.VISIBLE, recipes.findViewById(R.id.title_recommended).getVisibility());
        ((RecyclerView) recipes.findViewById(R.id.all)).getChildAt(1).findViewById(R.id.clicableHolder).performClick();
        Intent recipe = shadowOf(recipes).getNextStartedActivity();
        assertEquals(ActivityRecipe.class.getName(), recipe.getComponent().getClassName());
        assertEquals("chemex_2", recipe.getStringExtra("recipeId"));

        // A search reaches the running screen through newIntent with ACTION_SEARCH: "classic"
        // leaves one recipe and empties the recommended list.
        controller.newIntent(new Intent(chemex).setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "classic"));
        AppRun.settle();
        assertEquals(1, shown(recipes.findViewById(R.id.all)));
        assertEquals(0, shown(recipes.findViewById(R.id.recommended)));
        // "latte" matches no Chemex recipe, so the empty-search view is shown instead.
        controller.newIntent(new Intent(chemex).setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "latte"));
        AppRun.settle();
        assertEquals(View.VISIBLE, recipes.findViewById(R.id.search_empty_list).getVisibility());
    }

    @Test
    public void recipeFollowsPortionAndCupKeepsTheFavouriteAndStartsPreparing() {
        AppRun.open(intent(ActivitySplash.class));
        ActivityRecipe recipe = AppRun.open(intent(ActivityRecipe.class).putExtra("recipeId", "chemex_1"));
        // One cup of chemex_1 reads 0.51 oz of coffee and 8.5 oz of water under en-US units.
        assertEquals("0.51 oz", text(recipe, R.id.coffee_amount));
        assertEquals("8.5 oz", text(recipe, R.id.water_amount));
        ((View) recipe.findViewById(R.id.second_cup).getParent()).performClick();
        assertEquals("1.02 oz", text(recipe, R.id.coffee_amount));
        ListView steps = recipe.findViewById(R.id.stepList);
        assertEquals(5, steps.getAdapter().getCount());
        String pour = ((TextView) steps.getAdapter().getView(4, null, steps).findViewById(R.id.text)).getText().toString();
        // Step 5 names the remaining water in ounces and the temperature in °F; the digits are
        // left open because they follow the cup count.
        assertTrue(pour, pour.matches("Pour the remaining \\d.* oz of water at 201 °F"));
        // The pour has no timer, so its clock icon is GONE.
        assertEquals(View.GONE, steps.getAdapter().getView(4, null, steps).findViewById(R.id.time_icon).getVisibility());
        assertNotEquals(0, recipe.getResources().getIdentifier("ic_recipe_detail_bg_chemex", "drawable", recipe.getPackageName()));
        assertEquals(recipe.getColor(R.color.colorPrimary), ((CirclePageIndicator) recipe.findViewById(R.id.indicator)).getFillColor());

        // Each press of favorite toggles the flag in the database, checked through a fresh
        // RecipeModel read after each press.
        shadowOf(recipe).clickMenuItem(R.id.favorite);
        assertTrue(new RecipeModel(db, "chemex_1").isFavorite());
        shadowOf(recipe).clickMenuItem(R.id.favorite);
        assertFalse(new RecipeModel(db, "chemex_1").isFavorite());

        // The save-log button starts the prepare screen and passes the whole RecipeModel as a
        // parcel under "recipeId".
        click(recipe, R.id.save_log);
        Intent prepare = shadowOf(recipe).getNextStartedActivity();
        assertEquals(ActivityRecipePrepareR.class.getName(), prepare.getComponent().getClassName());
        assertEquals("chemex_1", ((RecipeModel) prepare.getParcelableExtra("recipeId")).getId());

        // A cup size of "500ml 17oz" makes a newly opened recipe screen show 17 oz of water.
        SharedPreferencesHelper.putString(recipe, recipe.getString(R.string.pref_key_measure_cup), "500ml 17oz");
        ActivityRecipe bigCup = AppRun.open(intent(ActivityRecipe.class).putExtra("recipeId", "chemex_1"));
        assertEquals("17 oz", text(bigCup, R.id.water_amount));
    }

    /** Skips the long brew, then the two untimed steps lead to the finish screen. */
    private static void skipToTheFinish(Activity prep) {
        click(prep, R.id.skip);
        click(prep, R.id.next);
        click(prep, R.id.next);
        Intent finish = shadowOf(prep).getNextStartedActivity();
        assertEquals(FinishActivity.class.getName(), finish.getComponent().getClassName());
        // The finish screen receives the same recipe model the prepare screen was opened with.
        assertEquals("frenchpress_1", ((RecipeModel) finish.getParcelableExtra("recipeId")).getId());
    }

    @Test
    public void prepareRWalksTheStepsWithTheirTimersToFinish() {
        AppRun.open(intent(ActivitySplash.class));
        // The prepare screen is opened with the frenchpress_1 model; page 0 is its first step.
        ActivityRecipePrepareR prep = AppRun.open(ActivityRecipePrepareR.createIntent(RuntimeEnvironment.getApplication(), new RecipeModel(db, "frenchpress_1")));
        ViewPager pages = prep.findViewById(R.id.recipe_videos);
        assertEquals(0, pages.getCurrentItem());
        // The first press moves to page 1, whose step counts down 20 seconds.
        click(prep, R.id.next);
        assertEquals(1, pages.getCurrentItem());
        // The label drops the part second: 20 s less the few ms the page change takes shows 0:19.
        assertEquals("0:19", text(prep, R.id.next_text));

        // After the second press the label stays at 0:19 over ten seconds of looper time, so the
        // countdown is held.
        click(prep, R.id.next);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals("0:19", text(prep, R.id.next_text));
        // The third press lets the countdown run out within twenty seconds, moving to page 2,
        // whose four-minute step reads 3:59.
        click(prep, R.id.next);
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertEquals(2, pages.getCurrentItem());
        assertEquals("3:59", text(prep, R.id.next_text));

        skipToTheFinish(prep);
    }

    @Test
    public void prepareWalksTheStepsWithTheirTimersToFinish() {
        // No video surface gets ready on the host: hold back the play/pause tasks that poll for it.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        AppRun.open(intent(ActivitySplash.class));
        ActivityRecipePrepare prep = AppRun.open(ActivityRecipePrepare.createIntent(RuntimeEnvironment.getApplication(), new RecipeModel(db, "frenchpress_1")));
        ViewPager pages = prep.findViewById(R.id.stepImagesViewPager);
        // As on the other prepare screen, the first press moves to page 1, and its label shows the
        // countdown in minutes and seconds.
        click(prep, R.id.next);
        assertEquals(1, pages.getCurrentItem());
        assertTrue(text(prep, R.id.buttonText).startsWith("0:"));

        click(prep, R.id.next);
        // After the second press the icon is the play drawable and thirty seconds pass without
        // leaving page 1.
        assertEquals(R.drawable.ic_recipe_making_play, shadowOf(((ImageView) prep.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals(1, pages.getCurrentItem());
        // The third press lets the countdown end within twenty seconds, which moves the pager to
        // page 2.
        click(prep, R.id.next);
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertEquals(2, pages.getCurrentItem());

        skipToTheFinish(prep);
    }

    /** The pager is on page 4, and one of the pages that it holds reads the remaining water. */
    private static void assertRemainingWaterPage(ViewPager pages) {
        assertEquals(4, pages.getCurrentItem());
        // Layout gives the pager its child pages, the ones it holds around the current item, so
        // their texts can be read.
        pages.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        pages.layout(0, 0, 1080, 1920);
        String texts = "";
        for (int i = 0; i < pages.getChildCount(); i++) {
            // Each page's text ends with a newline, so the check below matches a whole step text
            // and not a prefix of a longer one.
            texts += ((TextView) pages.getChildAt(i).findViewById(R.id.stepInfo)).getText() + "\n";
        }
        assertTrue(texts, texts.contains("Pour the remaining 14.11 oz of water at 201 °F\n"));
    }

    @Test
    public void prepareScreensFillInTheRemainingWaterKeepItWhenTurnedAndCloseWithoutARecipe() {
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        AppRun.open(intent(ActivitySplash.class));
        RecipeModel chemex = new RecipeModel(db, "chemex_1");
        // Both prepare screens are built over the same chemex_1 model and checked the same way,
        // each against its own pager id.
        ActivityController<?>[] screens = {Robolectric.buildActivity(ActivityRecipePrepare.class, ActivityRecipePrepare.createIntent(RuntimeEnvironment.getApplication(), chemex)).setup(),
                Robolectric.buildActivity(ActivityRecipePrepareR.class, ActivityRecipePrepareR.createIntent(RuntimeEnvironment.getApplication(), chemex)).setup()};
        int[] pagers = {R.id.stepImagesViewPager, R.id.recipe_videos};
        for (int i = 0; i < screens.length; i++) {
            ShadowLooper.idleMainLooper();
            // Next, next, skip, skip bring each screen to page 4, the pour of the remaining water.
            for (int button : new int[]{R.id.next, R.id.next, R.id.skip, R.id.skip}) {
                click(screens[i].get(), button);
            }
            assertRemainingWaterPage(screens[i].get().findViewById(pagers[i]));
        }
        // Turning the phone re-creates ActivityRecipePrepareR on the same page, which reads as before,
        // and still holds the recipe's 5 steps once.
        screens[1].recreate();
        ShadowLooper.idleMainLooper();
        assertRemainingWaterPage(screens[1].get().findViewById(R.id.recipe_videos));
        // After the screen is re-created the pager still holds 5 pages, so the steps are not added
        // a second time.
        assertEquals(5, ((ViewPager) screens[1].get().findViewById(R.id.recipe_videos)).getAdapter().getCount());
        // Opened without a recipe extra, both prepare screens finish at once.
        assertTrue(AppRun.open(intent(ActivityRecipePrepare.class)).isFinishing());
        assertTrue(AppRun.open(intent(ActivityRecipePrepareR.class)).isFinishing());
    }

    @Test
    public void prepareRTurnedMidStepKeepsOnePlayerAndItsCountdownEndsWithIt() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records the shadow of every MediaPlayer created from here on, so the count of live
        // players can be checked later.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        AppRun.open(intent(ActivitySplash.class));
        ActivityController<ActivityRecipePrepareR> run = Robolectric.buildActivity(ActivityRecipePrepareR.class,
                ActivityRecipePrepareR.createIntent(RuntimeEnvironment.getApplication(), new RecipeModel(db, "frenchpress_1"))).setup();
        ShadowLooper.idleMainLooper();
        // The press starts the step on page 1 before the screen is turned.
        click(run.get(), R.id.next);
        run.recreate();
        ShadowLooper.idleMainLooper();
        assertEquals(1, ((ViewPager) run.get().findViewById(R.id.recipe_videos)).getCurrentItem());
        // Players in the END state are released; exactly one other player must remain after the
        // turn.
        int live = 0;
        for (ShadowMediaPlayer p : players) {
            if (p.getState() != ShadowMediaPlayer.State.END) live++;
        }
        assertEquals(1, live);
        // Closed by the system mid-countdown, not by Back: the countdown and its sound end with it.
        run.pause().stop().destroy();
        // Twenty seconds cover the rest of the countdown; every recorded player must be released
        // by then.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        for (ShadowMediaPlayer p : players) {
            assertEquals(ShadowMediaPlayer.State.END, p.getState());
        }
    }

    @Test
    public void prepareScreensGiveARepeatedStepItsOwnTime() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        AppRun.open(intent(ActivitySplash.class));
        RecipeModel twice = new RecipeModel(db, "frenchpress_1");
        // Appends a second brew step of 30 seconds to the model's step array, sharing its template
        // with the four-minute brew.
        twice.getSteps().put(new JSONObject().put("templateId", "frenchpress_brew").put("duration", 30));
        Activity[] screens = {AppRun.open(ActivityRecipePrepare.createIntent(RuntimeEnvironment.getApplication(), twice)),
                AppRun.open(ActivityRecipePrepareR.createIntent(RuntimeEnvironment.getApplication(), twice))};
        int[] labels = {R.id.buttonText, R.id.next_text};
        for (int i = 0; i < screens.length; i++) {
            click(screens[i], R.id.skip);
            click(screens[i], R.id.skip);
            // After two skips the first brew still reads 3:5x, its own four minutes, not the 30
            // seconds of the appended step.
            assertTrue(text(screens[i], labels[i]).startsWith("3:5"));
            // Four more skips pass the remaining pages, the appended brew included, and reach the
            // finish screen.
            for (int k = 0; k < 4; k++) click(screens[i], R.id.skip);
            assertEquals(FinishActivity.class.getName(), shadowOf(screens[i]).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void prepareScreenReleasesItsAlertPlayerWhenClosed() {
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        AppRun.open(intent(ActivitySplash.class));
        Robolectric.buildActivity(ActivityRecipePrepare.class, ActivityRecipePrepare.createIntent(RuntimeEnvironment.getApplication(),
                new RecipeModel(db, "frenchpress_1"))).setup().pause().stop().destroy();
        // Exactly one player is created for this screen, and after destroy it is in the END state.
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void prepareScreenTurnedMidStepShowsTheStepAgain() {
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        AppRun.open(intent(ActivitySplash.class));
        ActivityController<ActivityRecipePrepare> run = Robolectric.buildActivity(ActivityRecipePrepare.class,
                ActivityRecipePrepare.createIntent(RuntimeEnvironment.getApplication(), new RecipeModel(db, "frenchpress_1"))).setup();
        ShadowLooper.idleMainLooper();
        // Two skips bring the pager to page 2, the four-minute brew.
        click(run.get(), R.id.skip);
        click(run.get(), R.id.skip);
        run.recreate();
        ShadowLooper.idleMainLooper();
        assertEquals(2, ((ViewPager) run.get().findViewById(R.id.stepImagesViewPager)).getCurrentItem());
        String shown = "none";
        for (Fragment f : run.get().getSupportFragmentManager().getFragments()) {
            // Picks the video fragment for position 2 among the re-created fragments and reads its
            // step text.
            if (f instanceof FragmentVideo && ((FragmentVideo) f).getPosition() == 2) {
                shown = ((TextView) f.getView().findViewById(R.id.stepInfo)).getText().toString();
            }
        }
        assertEquals("Let the coffee brew for 4 min", shown);
    }
}
