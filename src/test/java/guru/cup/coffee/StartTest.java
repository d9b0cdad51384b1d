/*
 * Drives the app from a cold start, several times within one test where needed, and checks what
 * each start leaves behind. It checks rows in the SQLite database, which it reads back through DB
 * on the application context. It also checks the screen reached and the main pager's page, title
 * and menu. Tests change stored data or preferences between starts to select the path a start
 * takes.
 */
package guru.cup.coffee;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import guru.cup.coffee.introduction.SplashActivity;
import guru.cup.coffee.introduction.WhatsNewActivity;
import guru.cup.db.DB;
import guru.cup.db.model.MethodModel;
import guru.cup.helper.SharedPreferencesHelper;
import guru.cup.settings.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The field is initialised per test instance, so each test sees the application Robolectric
     * set up for that test.
     */
    private final android.content.Context context = RuntimeEnvironment.getApplication();

    /**
     * Walks the view tree depth first and joins the text of every TextView, one per line. A
     * TextView (Button included) ends the descent, and any other leaf adds nothing. For example, a
     * group holding TextViews "A" and "B" gives "A\nB\n".
     */
    static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    @Test
    public void launcherSyncsDataAndOpensTheMethodsPage() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(launch, 0);
        // SplashActivity must be the manifest's launcher; the asserts below show that the start
        // moved past it to MainActivity.
        assertEquals(SplashActivity.class.getName(), launchers.get(0).activityInfo.name);

        Activity main = AppRun.<Activity>start();
        assertTrue(main instanceof MainActivity);
        SQLiteDatabase db = new DB(context).getReadableDatabase();
        // The seeded Chemex row and the ounce measure show that the start filled the methods table
        // and left the coffee measure as oz.
        assertEquals("Chemex", new MethodModel(db, "chemex").getName("en"));
        assertEquals("oz", Settings.getCoffeeMeasure(context));
        String shown = texts(main.findViewById(R.id.categories));
        // The collected text is the failure message, so a miss shows what the categories list did
        // hold.
        assertTrue(shown, shown.contains("AeroPress") && shown.contains("Chemex") && shown.contains("French Press"));
    }

    @Test
    public void secondStartUpdatesAChangedEntryAndKeepsTheRest() {
        AppRun.start();
        SQLiteDatabase db = new DB(context).getWritableDatabase();
        // lastUpdatedAt = 0 makes the chemex row look older than the data, while aeropress keeps
        // its timestamp. The next start is expected to overwrite chemex only and leave the edited
        // "Kept" name.
        db.execSQL("UPDATE methods SET json_name = '{\"en\":\"Old\"}', lastUpdatedAt = 0 WHERE _id = 'chemex'");
        db.execSQL("UPDATE methods SET json_name = '{\"en\":\"Kept\"}' WHERE _id = 'aeropress'");

        AppRun.start();
        assertEquals("Chemex", new MethodModel(db, "chemex").getName("en"));
        assertEquals("Kept", new MethodModel(db, "aeropress").getName("en"));
    }

    @Test
    public void startDeletesTheMethodsAndStepsThatDataJsonNoLongerHoldsAndKeepsOwnRecipes() {
        AppRun.start();
        SQLiteDatabase db = new DB(context).getWritableDatabase();
        for (String table : new String[]{"methods", "steps"}) {
            // Two 'public' rows per table that the bundled data does not hold, to be dropped on
            // the next start; the 'private' recipe below must survive it.
            db.execSQL("INSERT INTO " + table + " (_id, owner, lastUpdatedAt) VALUES ('gone_1', 'public', 0), ('gone_2', 'public', 0)");
        }
        db.execSQL("INSERT INTO recipes (_id, owner, methodId, name) VALUES ('mine_1', 'private', 'chemex', 'Mine')");

        assertTrue(AppRun.<Activity>start() instanceof MainActivity);
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "methods", "_id LIKE 'gone%'"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "steps", "_id LIKE 'gone%'"));
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "recipes", "_id = 'mine_1'"));
    }

    @Test
    public void changedStoredVersionShowsWhatsNewThenMain() {
        AppRun.start();
        assertTrue(AppRun.<Activity>start() instanceof MainActivity);

        // A stored currentVersion of 20 differs from the running one, so the next start shows
        // WhatsNew (three pages) before MainActivity.
        SharedPreferencesHelper.putInt(context, "currentVersion", 20);
        Activity whatsNew = AppRun.start();
        assertTrue(whatsNew instanceof WhatsNewActivity);
        ViewPager pages = whatsNew.findViewById(R.id.whatsNewPager);
        assertEquals(3, pages.getAdapter().getCount());
        shadowOf(whatsNew).clickMenuItem(R.id.cancel);
        assertTrue(AppRun.follow(whatsNew) instanceof MainActivity);
    }

    @Test
    public void menuSwitchesPagesTitleAndMenuAndBackReturnsToMethods() {
        MainActivity main = AppRun.start();
        ViewPager pager = main.findViewById(R.id.pager);
        // Each bottom-menu item selects a pager page; idling lets posted page, title and menu
        // updates run. Here Log is page 3 and Me is page 4.
        main.findViewById(R.id.log).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, pager.getCurrentItem());
        assertEquals(main.getString(R.string.menu_log), main.getSupportActionBar().getTitle());
        assertNotNull(shadowOf(main).getOptionsMenu().findItem(R.id.export));

        main.findViewById(R.id.me).performClick();
        assertEquals(4, pager.getCurrentItem());
        // Back from a page other than the first returns to page 0 with the recipes title and its
        // menu.
        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(main.getString(R.string.menu_recipes), main.getSupportActionBar().getTitle());
        assertNotNull(shadowOf(main).getOptionsMenu().findItem(R.id.edit_recipe));
    }

    @Test
    public void reviewPromptAnsweredNowDoesNotReturn() {
        AppRun.start();
        // The three FinishActivity creations between the two resetFinish calls lead MainActivity
        // to show the review prompt; resetting at both ends keeps them from other tests.
        FinishActivity.resetFinish();
        for (int i = 0; i < 3; i++) {
            Robolectric.buildActivity(FinishActivity.class).create();
        }
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MaterialDialog prompt = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The positive answer starts a market: view of the app's own package.
        prompt.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("market://details?id=guru.cup.coffee", shadowOf(main.get()).getNextStartedActivity().getDataString());

        // Clearing the latest-dialog record means a non-null result below could only come from a
        // dialog shown on resume.
        ShadowDialog.reset();
        main.pause().resume();
        assertNull(ShadowDialog.getLatestDialog());
        FinishActivity.resetFinish();
    }
}
