/*
 * Runs the main screen's settings list row by row, as a user would. The tests cover units, cup
 * size, the sound and auto-animation switches, the link rows, the analytics opt-out and the
 * promotion code. The helpers lay out the ListView at a fixed size so child views exist for the
 * rows clicked, idle the main looper after each click, and reopen MainActivity to check that a
 * value was stored, not just shown. enterPromotionCode is public so other test classes can reuse
 * it.
 */
package guru.cup.coffee.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import guru.cup.coffee.AppRun;
import guru.cup.coffee.MainActivity;
import guru.cup.coffee.R;
import guru.cup.coffee.promotion.PromotionService;
import guru.cup.coffee.recipes.RecipeActivity;
import guru.cup.helper.SharedPreferencesHelper;
import guru.cup.settings.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 10: the settings page (FragmentMenu's "me" tab) as a user runs it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    /**
     * A ListView makes child views only when laid out. Measuring and laying it out at exactly 1080
     * × 4000 pixels gives children for every row up to index 13.
     */
    static ListView laidOut(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /** Opens the settings page of MainActivity through its tab. */
    static ListView settingsPage(Activity main) {
        // The tab click shows the settings page, and the idle lets it build its list before
        // layout.
        main.findViewById(R.id.me).performClick();
        ShadowLooper.idleMainLooper();
        return laidOut(main.findViewById(R.id.settings_list));
    }

    static void click(ListView list, int row) {
        // The child index doubles as the adapter position, which holds only while the list is
        // unscrolled. The id is passed as 0.
        list.performItemClick(list.getChildAt(row), row, 0);
        ShadowLooper.idleMainLooper();
    }

    static String sub(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.subTextTV)).getText().toString();
    }

    static SwitchCompat switchOf(ListView list, int row) {
        return list.getChildAt(row).findViewById(R.id.subSwitchV);
    }

    /** Types a code into the promotion row's dialog and saves it. */
    public static void enterPromotionCode(Activity main, String code) {
        // Row 13 opens a dialog whose first content child is the code field.
        click(settingsPage(main), 13);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static String waterOf(Activity from, String recipeId) {
        // Opens a recipe screen and reads its water amount text, so a unit change can be seen
        // outside the settings page.
        Activity recipe = AppRun.open(new Intent(from, RecipeActivity.class).putExtra("recipeId", recipeId));
        return ((TextView) recipe.findViewById(R.id.water_amount)).getText().toString();
    }

    @Test
    public void aUnitChosenInMeasuresIsShownOnThePageAndInARecipe() {
        Activity main = AppRun.start();
        // Before any change, 220 g of water shows as 220 / 28.35 ≈ 7.76 oz.
        assertEquals("7.76 oz", waterOf(main, "aeropress_1"));
        click(settingsPage(main), 1);
        Activity measures = AppRun.follow(main);
        ListView prefs = laidOut(measures.findViewById(android.R.id.list));
        // Row 1 of the measures screen opens a choice dialog, and item 0 switches that measure to
        // ml.
        click(prefs, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The subtitle on a fresh main screen lists the four chosen units, now with ml second.
        assertEquals("oz, ml, oz, °F", sub(settingsPage(AppRun.open(new Intent(main, MainActivity.class))), 1));
        assertEquals("220 ml", waterOf(main, "aeropress_1"));
    }

    /** Opens the cup picker from the settings page, swipes it up if asked, saves it and returns the amount it showed. */
    static String pickCup(Activity main, boolean swipe) {
        click(settingsPage(main), 2);
        Intent pick = shadowOf(main).getNextStartedActivity();
        Activity picker = AppRun.open(pick);
        View surface = ((ViewGroup) picker.findViewById(R.id.container)).getChildAt(0);
        // All events share down time t. Each move's event time is t + 1000 − y, rising 10 ms per
        // move, from 10 at y 990 to 300 at y 700.
        long t = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 1000, 0));
        // With swipe false only the ACTION_DOWN is sent, so the picker keeps its starting amount.
        for (int y = 990; swipe && y >= 700; y -= 10) {
            surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000 - y, MotionEvent.ACTION_MOVE, 500, y, 0));
        }
        String shown = ((TextView) picker.findViewById(R.id.water_amount)).getText().toString();
        shadowOf(picker).clickMenuItem(R.id.save);
        // The result is delivered with the same intent the settings page started, so the page can
        // match it to its request.
        shadowOf(main).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return shown;
    }

    @Test
    public void aCupSizePickedIsKeptAndShownAgain() {
        Activity main = AppRun.start();
        // The default cup is 250 ml, shown with its ounce value.
        assertEquals("250ml 8,5oz", sub(settingsPage(main), 2));
        assertEquals("10.0 oz", pickCup(main, true));
        // Saved untouched, the picker keeps the cup it opened with.
        assertEquals("10.0 oz", pickCup(main, false));
        assertEquals(10f, Settings.getCupSize(main), 0.01f);
        // 10 oz × 28.35 ≈ 283 ml.
        assertEquals("283ml 10oz", sub(settingsPage(AppRun.open(new Intent(main, MainActivity.class))), 2));
    }

    @Test
    public void soundAndAutoAnimationRowsFlipTheirOwnSetting() {
        Activity main = AppRun.start();
        ListView list = settingsPage(main);
        // Clicking row 4 flips auto-animation, while row 3's switch is clicked on its own view.
        // Both preferences are read with a default of true, so false means they were written.
        click(list, 4);
        assertFalse(SharedPreferencesHelper.getBoolean(main, main.getString(R.string.pref_key_measure_auto_anim), true));
        assertFalse(switchOf(list, 4).isChecked());
        switchOf(list, 3).performClick();
        assertFalse(SharedPreferencesHelper.getBoolean(main, main.getString(R.string.pref_key_measure_sound), true));
        // A fresh main screen reads both switches back from preferences.
        list = settingsPage(AppRun.open(new Intent(main, MainActivity.class)));
        assertFalse(switchOf(list, 3).isChecked());
        assertFalse(switchOf(list, 4).isChecked());
    }

    @Test
    public void otherRowsOpenTheirScreensAndIntents() {
        Activity main = AppRun.start();
        ListView list = settingsPage(main);
        click(list, 6);
        // Row 6 opens the analytics screen with reports switched on by default.
        assertTrue(((SwitchCompat) AppRun.follow(main).findViewById(R.id.ga_switch)).isChecked());
        click(list, 8);
        assertEquals(Uri.parse("http://coffee.example"), shadowOf(main).getNextStartedActivity().getData());
        click(list, 10);
        assertEquals(AboutUsActivity.class, AppRun.follow(main).getClass());
        click(list, 11);
        // Row 11 starts a chooser, and the mail intent is wrapped in its EXTRA_INTENT.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("mailto:contact@coffee.example"), mail.getData());
        click(list, 12);
        // Row 12 shares the site address as plain text.
        assertEquals("http://coffee.example", shadowOf(main).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void noReportGoesOutAfterTheOptOut() {
        Activity main = AppRun.start();
        // Reports are logged from the start, so the empty log later comes from the opt-out.
        assertFalse(ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty());
        click(settingsPage(main), 6);
        SwitchCompat reports = AppRun.follow(main).findViewById(R.id.ga_switch);
        reports.performClick();
        assertFalse(reports.isChecked());
        // Clearing the log means only events after the opt-out, such as the favorite click, are
        // counted.
        ShadowLog.clear();
        Activity recipe = AppRun.open(new Intent(main, RecipeActivity.class).putExtra("recipeId", "chemex_1"));
        shadowOf(recipe).clickMenuItem(R.id.favorite);
        assertEquals(0, ShadowLog.getLogsForTag("FirebaseAnalytics").size());
    }

    @Test
    public void aPromotionCodeIsStoredAndStartsAFetch() {
        MainActivity main = (MainActivity) AppRun.start();
        Application app = RuntimeEnvironment.getApplication();
        // Clears earlier services so the next started service is the one this code entry
        // triggered.
        shadowOf(app).clearStartedServices();
        enterPromotionCode(main, "demo-DE");
        // A code of the form name-country is split at the hyphen into the promotion file name and
        // the country code.
        assertEquals("demo", Settings.getPromotionFileName(main));
        assertEquals("DE", Settings.getCountryCode(main));
        assertEquals(PromotionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(main.showResultFromPromotionLoad);
        enterPromotionCode(main, "");
        // An empty code restores the defaults, "shops" and "US", and still starts a fetch.
        assertEquals("shops", Settings.getPromotionFileName(main));
        assertEquals("US", Settings.getCountryCode(main));
        assertEquals(PromotionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
