/*
 * Tests the older screens (ActivityCreateLog, ActivityLog, ActivityFavorite, ActivityMe,
 * ActivitySettings and the screens that settings opens) by building each one from its intent after
 * AppRun.start has run the splash. newEntry and save make log entries: they rate, note, save and
 * follow to the ActivityLog. rows() then reads the table, and row() waits through AppRun.settle
 * for the list's background loading. allowCamera has to run before any photo step, because it
 * registers a capture activity and grants the permissions. A photo is made by writing a PNG into
 * the empty file that the screen created in its pictures directory.
 */
package guru.cup.coffee;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import guru.cup.coffee.settings.AboutUsActivity;
import guru.cup.db.model.RecipeModel;
import guru.cup.helper.layout.ActivityState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 18: the older brew log, favourites, me and settings screens, each opened by its intent. */
@RunWith(RobolectricTestRunner.class)
public class OlderLogAndSettingsTest {

    /**
     * Held as ActivityState, which supplies getDb; AppRun.start's generic return fits this type.
     */
    private ActivityState main;

    @Before
    public void startApp() {
        // Drops FileProvider's cached path strategies so they are read again for this test's
        // application and directories.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        main = AppRun.start();
    }

    /**
     * Measures and lays out the view at an exact 1080x4000 so its child views exist. The height
     * lets several rows fit at once.
     */
    private static <T extends View> T laidOut(T list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private ActivityCreateLog newEntry(String recipeId) {
        RecipeModel recipe = new RecipeModel(main.getDb(), recipeId);
        // Every entry uses 30 g, and meOpensTheLogAndTheSettings relies on this for its "1.058oz"
        // total.
        recipe.setCountOfCoffee("30 g");
        return AppRun.open(new Intent(main, ActivityCreateLog.class).putExtra("recipeId", recipe));
    }

    /** Rates and notes an entry, saves it and returns the ActivityLog it opens. */
    private ActivityLog save(ActivityCreateLog log, int rating, String note) {
        if (rating > 0) {
            // The smile id is looked up by name, so ratings 1 to 5 map to smile_1 to smile_5 and 0
            // leaves the rating unset. Any other number gives id 0, findViewById returns null and
            // the click throws.
            log.findViewById(main.getResources().getIdentifier("smile_" + rating, "id", main.getPackageName())).performClick();
        }
        ((EditText) log.findViewById(R.id.coffee_comment)).setText(note);
        log.findViewById(R.id.save_log).performClick();
        // Saving finishes the screen, and follow returns the ActivityLog that it starts.
        return AppRun.follow(log);
    }

    private Cursor rows() {
        // Columns are read by index: 0 recipeId, 1 message, 2 rating, 3 image, oldest row first.
        Cursor c = main.getDb().rawQuery("SELECT recipeId, message, rating, image FROM log ORDER BY _id", null);
        c.moveToFirst();
        return c;
    }

    private static View row(ActivityLog log, int position) {
        // The rows are loaded by counted background work. The first layout attaches the adapter,
        // settle waits for the loading and its posted work, and the second layout creates the rows
        // that arrived. Position 0 is the newest entry.
        RecyclerView list = laidOut((RecyclerView) log.findViewById(R.id.logList));
        AppRun.settle();
        laidOut(list);
        return list.getChildAt(position);
    }

    /** Taps the edit mode item of the log's menu; the returned item taps it again. */
    private static MenuItem editMode(ActivityLog log) {
        // RoboMenu takes the place of the action bar menu: onCreateOptionsMenu fills it, and
        // selecting the item switches edit mode on. Selecting the returned item again switches it
        // off, as logListsEntriesAndItsEditModeDeletesTheMarkedOnes does.
        Menu menu = new RoboMenu(log);
        log.onCreateOptionsMenu(menu);
        log.onOptionsItemSelected(menu.findItem(R.id.editMode));
        return menu.findItem(R.id.editMode);
    }

    private void allowCamera() {
        // Registers an activity with an IMAGE_CAPTURE filter in the default category, so a query
        // for a camera finds a handler. It also grants storage, camera and audio.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(camera, capture);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void createLogSavesRatingNoteAndPhotoThenEditsTheEntry() throws Exception {
        allowCamera();

        ActivityCreateLog log = newEntry("chemex_1");
        // This screen takes its title from the recipe and has no logMethod view.
        assertEquals("Classic Chemex", log.getTitle().toString());
        assertNull(log.findViewById(R.id.logMethod));
        log.findViewById(R.id.takePhoto).performClick();
        ShadowActivity.IntentForResult shot = shadowOf(log).getNextStartedActivityForResult();
        assertEquals("guru.cup.coffee", ((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());
        // The screen creates the output file before it starts the camera, and this takes it as the
        // only file in the directory. Writing a 100x50 PNG into it, as a camera would, gives the
        // screen a picture to decode.
        File photo = log.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles()[0];
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(log).receiveResult(shot.intent, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, log.findViewById(R.id.clear_photo).getVisibility());
        assertNotNull(((ImageView) log.findViewById(R.id.photo)).getDrawable());

        ActivityLog list = save(log, 4, "Fruity");
        Cursor c = rows();
        assertEquals("chemex_1", c.getString(0));
        assertEquals("Fruity", c.getString(1));
        assertEquals(4, c.getInt(2));
        // The entry stores a file: uri for the picture's path, not the content uri that was handed
        // to the camera.
        assertEquals("file:" + photo.getAbsolutePath(), c.getString(3));
        c.close();

        ImageView shown = row(list, 0).findViewById(R.id.log_image);
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertNotNull(shown.getDrawable());
        editMode(list);
        // Edit mode shows each row's edit button, which starts ActivityCreateLog with a plain
        // startActivity.
        row(list, 0).findViewById(R.id.edit_log).performClick();
        ShadowLooper.idleMainLooper();
        // Built through a controller so the edit screen can be recreated below.
        ActivityController<ActivityCreateLog> edit = Robolectric.buildActivity(ActivityCreateLog.class, shadowOf(list).getNextStartedActivity()).setup();
        EditText note = edit.get().findViewById(R.id.coffee_comment);
        assertEquals("Fruity", note.getText().toString());
        note.setText("Better");
        edit.get().findViewById(R.id.smile_2).performClick();
        edit.get().findViewById(R.id.takePhoto).performClick();
        edit.recreate(); // turned while editing: the new note and rating stay
        // The camera opened before the turn is cancelled: the entry keeps its photo.
        shadowOf(edit.get()).callOnActivityResult(ActivityCreateLog.REQUEST_TAKE_PHOTO, Activity.RESULT_CANCELED, null);
        edit.get().findViewById(R.id.save_log).performClick();
        // Waits for the screen that the save starts, so the update has happened before the table
        // is read.
        AppRun.follow(edit.get());
        c = rows();
        assertEquals(1, c.getCount());
        assertEquals("Better", c.getString(1));
        assertEquals(2, c.getInt(2));
        // After the cancel and the turn, the entry keeps the rating 2 and the note set before the
        // turn, and the photo path from the first save.
        assertEquals("file:" + photo.getAbsolutePath(), c.getString(3));
        c.close();
    }

    /** Taps the photo button and, as the camera would, writes a picture to the file it was handed. */
    private static String takePhoto(ActivityCreateLog log) throws Exception {
        log.findViewById(R.id.takePhoto).performClick();
        // Earlier photos already hold data, so the zero-length file is the one the screen has just
        // created. It returns that file's file: uri in the form the log stores. A missing
        // directory would make listFiles return null and fail the loop.
        for (File photo : log.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles()) {
            if (photo.length() == 0) {
                try (FileOutputStream out = new FileOutputStream(photo)) {
                    Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                return "file:" + photo.getAbsolutePath();
            }
        }
        throw new AssertionError("no photo file");
    }

    @Test
    public void createLogKeepsThePhotoWhenRecreatedAndShowsANewOneAfterClearing() throws Exception {
        allowCamera();
        // Built through a controller, not AppRun.open, so the screen can be recreated while the
        // camera is open.
        ActivityController<ActivityCreateLog> controller = Robolectric.buildActivity(ActivityCreateLog.class,
                new Intent(main, ActivityCreateLog.class).putExtra("recipeId", new RecipeModel(main.getDb(), "chemex_1"))).setup();
        takePhoto(controller.get());
        controller.recreate(); // the system ends the screen while the camera is open
        ActivityCreateLog log = controller.get();
        // A picture shows after the recreate, so the path of the pending file survived in the
        // saved state.
        shadowOf(log).callOnActivityResult(ActivityCreateLog.REQUEST_TAKE_PHOTO, Activity.RESULT_OK, null);
        assertNotNull(((ImageView) log.findViewById(R.id.photo)).getDrawable());

        log.findViewById(R.id.clear_photo).performClick();
        // After clearing, the new capture creates a new empty file, and takePhoto writes to that
        // one rather than to the first picture.
        String second = takePhoto(log);
        shadowOf(log).callOnActivityResult(ActivityCreateLog.REQUEST_TAKE_PHOTO, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, log.findViewById(R.id.photo).getVisibility());
        controller.recreate(); // turned: the photo stays
        log = controller.get();
        assertNotNull(((ImageView) log.findViewById(R.id.photo)).getDrawable());
        save(log, 0, "");
        Cursor c = rows();
        // The saved image is the second photo, not the cleared one.
        assertEquals(second, c.getString(3));
        c.close();
    }

    @Test
    public void createLogAsksForThePermissionsThatAreMissing() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With only the camera granted, the new screen still asks for at least one permission as
        // it opens.
        assertNotNull(shadowOf(newEntry("chemex_1")).getLastRequestedPermission());
    }

    @Test
    public void createLogWithoutRecipeReturnsToMethods() {
        ActivityCreateLog empty = AppRun.open(new Intent(main, ActivityCreateLog.class));
        assertTrue(empty.isFinishing());
        // Without a recipe extra the screen finishes and starts ActivityMethod.
        assertEquals(ActivityMethod.class.getName(), shadowOf(empty).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logListsEntriesAndItsEditModeDeletesTheMarkedOnes() throws Exception {
        save(newEntry("chemex_1"), 3, "First");
        Thread.sleep(1000); // the list puts the newest first
        ActivityLog log = save(newEntry("aeropress_1"), 0, "");
        View newest = row(log, 0);
        assertEquals("Classic AeroPress", ((TextView) newest.findViewById(R.id.log_title)).getText().toString());
        // An entry without a photo hides its media container.
        assertEquals(View.GONE, newest.findViewById(R.id.log_media_container).getVisibility());
        assertNotNull(((ImageView) newest.findViewById(R.id.method_category)).getDrawable());
        View first = row(log, 1);
        assertEquals("First", ((TextView) first.findViewById(R.id.log_text)).getText().toString());
        // In the list, rating 3 shows the inactive variant of its smile.
        assertEquals(R.drawable.ic_recipe_result_smile_inactive_3, shadowOf(((ImageView) first.findViewById(R.id.rating)).getDrawable()).getCreatedFromResId());
        // A swipe does not uncover the row's Delete, which nothing here handles.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // Math.min(i, 2) gives x positions of 900, 500, 100 and 100 at y 20: a press, a
            // leftward drag of 800 pixels and a release.
            first.dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[i], 900 - 400 * Math.min(i, 2), 20, 0));
        }
        // A translation of zero shows that the card did not move under the drag.
        assertEquals(0f, first.findViewById(R.id.cardView).getTranslationX(), 0f);

        MenuItem edit = editMode(log);
        assertEquals(View.VISIBLE, log.findViewById(R.id.delete_items).getVisibility());
        // Marks the newest row (the AeroPress entry) and deletes it, leaving chemex_1.
        row(log, 0).findViewById(R.id.checkboxItem).performClick();
        log.findViewById(R.id.delete_items).performClick();
        Cursor c = rows();
        assertEquals(1, c.getCount());
        assertEquals("chemex_1", c.getString(0));
        c.close();
        // After a delete, edit mode stays on, so the checkboxes remain visible.
        assertEquals(View.VISIBLE, row(log, 0).findViewById(R.id.checkboxItem).getVisibility());

        log.onOptionsItemSelected(edit); // the item now reads cancel
        assertEquals(View.GONE, log.findViewById(R.id.delete_items).getVisibility());
        assertEquals(View.GONE, row(log, 0).findViewById(R.id.checkboxItem).getVisibility());
    }

    @Test
    public void favoriteListsTheFavouritesAndOpensTheOlderRecipe() throws Exception {
        // Marks two favourites straight in the database before the screen is opened.
        new RecipeModel(main.getDb(), "chemex_1").setFavorite(main.getDb(), true);
        new RecipeModel(main.getDb(), "aeropress_1").setFavorite(main.getDb(), true);
        ActivityFavorite favorite = AppRun.open(new Intent(main, ActivityFavorite.class));
        // The favourites load in the background; settle waits for that before the list is laid
        // out.
        AppRun.settle();
        RecyclerView list = laidOut((RecyclerView) favorite.findViewById(R.id.favoriteRV));
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Classic AeroPress", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        list.getChildAt(0).findViewById(R.id.clicableHolder).performClick();
        Intent next = shadowOf(favorite).getNextStartedActivity();
        assertEquals(ActivityRecipe.class.getName(), next.getComponent().getClassName());
        // The recipe travels as a plain string id, not as the RecipeModel object the log screens
        // receive.
        assertEquals("aeropress_1", next.getStringExtra("recipeId"));
    }

    @Test
    public void meOpensTheLogAndTheSettings() {
        save(newEntry("chemex_1"), 0, "");
        ActivityMe me = AppRun.open(new Intent(main, ActivityMe.class));
        // One 30 g entry: 30 / 28.349524 = 1.0582, shown as "1.058oz".
        assertEquals("1.058oz", ((TextView) me.findViewById(R.id.coffee_consumed)).getText().toString());
        me.findViewById(R.id.button_log).performClick();
        assertEquals(ActivityLog.class, AppRun.follow(me).getClass());
        // The me screen stays open, so both its log button and its settings item are tapped on the
        // same instance.
        shadowOf(me).clickMenuItem(R.id.settings);
        assertEquals(ActivitySettings.class, AppRun.follow(me).getClass());
    }

    @Test
    public void tabsOpenTheOlderScreens() {
        ActivityMe me = AppRun.open(new Intent(main, ActivityMe.class));
        me.findViewById(R.id.favorite).performClick();
        ActivityFavorite favorite = AppRun.follow(me);
        // The favourites list loads in the background, and the empty view is only decided once
        // that work has finished.
        AppRun.settle();
        ViewGroup empty = favorite.findViewById(R.id.empty_listLL);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(favorite.getString(R.string.favorites_empty), ((TextView) empty.getChildAt(0)).getText().toString());
        favorite.findViewById(R.id.log).performClick();
        ActivityLog log = AppRun.follow(favorite);
        // With the log empty its bottom menu stays at the bottom.
        View menu = laidOut(log.findViewById(R.id.expanded_menu).getRootView()).findViewById(R.id.expanded_menu);
        assertEquals(((View) menu.getParent()).getHeight(), menu.getBottom());
        log.findViewById(R.id.recipes).performClick();
        // The recipes tab is checked only by the intent it starts; that screen is not built.
        assertEquals(ActivityMethod.class.getName(), shadowOf(log).getNextStartedActivity().getComponent().getClassName());
        log.findViewById(R.id.me).performClick();
        assertEquals(ActivityMe.class, AppRun.follow(log).getClass());
    }

    private static ListView settingsList(Activity settings) {
        return laidOut((ListView) settings.findViewById(R.id.settings_list));
    }

    private static void click(ListView list, int row) {
        // The row index serves as the position and 0 as the id. Idling afterwards runs what the
        // click posted, such as a dialog or a started activity.
        list.performItemClick(list.getChildAt(row), row, 0);
        ShadowLooper.idleMainLooper();
    }

    private static void clearLog(ListView list, int answer) {
        // Row 4 asks to clear the log, and the chosen button of the dialog it shows is pressed.
        click(list, 4);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(answer).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void settingsRowsDoTheirJobs() {
        save(newEntry("chemex_1"), 0, "");
        ActivitySettings settings = AppRun.open(new Intent(main, ActivitySettings.class));
        ListView list = settingsList(settings);
        click(list, 3);
        // Tapping row 3 turns its switch off, which shows that it starts switched on.
        assertFalse(((SwitchCompat) list.getChildAt(3).findViewById(R.id.subSwitchV)).isChecked());
        // Rows 7 to 10 each start an intent: row 8 opens AboutUsActivity, row 7 views a web
        // address, row 9 wraps a mailto intent in a chooser, and row 10 shares the web address as
        // text.
        click(list, 8);
        assertEquals(AboutUsActivity.class, AppRun.follow(settings).getClass());
        click(list, 7);
        assertEquals(Uri.parse("http://beanbrew.example"), shadowOf(settings).getNextStartedActivity().getData());
        click(list, 9);
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("mailto:feedback@beanbrew.example"), mail.getData());
        click(list, 10);
        assertEquals("http://beanbrew.example", shadowOf(settings).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // The negative answer keeps the one entry, and only the positive answer clears the table.
        clearLog(list, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, rows().getCount());
        clearLog(list, AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, rows().getCount());
    }

    @Test
    public void measuresChangeTheUnitsShownInSettings() {
        ActivitySettings settings = AppRun.open(new Intent(main, ActivitySettings.class));
        assertEquals("oz, oz, oz, F", ((TextView) settingsList(settings).getChildAt(1).findViewById(R.id.subTextTV)).getText().toString());
        click(settingsList(settings), 1);
        Activity measures = AppRun.follow(settings);
        ListView prefs = laidOut((ListView) measures.findViewById(android.R.id.list));
        // Row 1 of the measures preferences opens a choice dialog, and picking item 0 turns the
        // second unit in the summary from oz to ml.
        click(prefs, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        // A new settings screen reads the saved choice, so the summary shows the change.
        settings = AppRun.open(new Intent(main, ActivitySettings.class));
        assertEquals("oz, ml, oz, F", ((TextView) settingsList(settings).getChildAt(1).findViewById(R.id.subTextTV)).getText().toString());
    }

    @Test
    public void diagnosticsOptOutStopsAndRestartsTheTracker() {
        ActivitySettings settings = AppRun.open(new Intent(main, ActivitySettings.class));
        // Row 5 opens the diagnostics screen, whose reports switch starts checked.
        click(settingsList(settings), 5);
        Activity diagnostics = AppRun.follow(settings);
        SwitchCompat reports = diagnostics.findViewById(R.id.ga_switch);
        assertTrue(reports.isChecked());
        reports.performClick();
        // Clearing the log first means only lines written after the opt-out are counted.
        ShadowLog.clear();
        AppRun.open(new Intent(main, ActivityLog.class));
        // With reports off, opening the log screen writes nothing under the tracker's tag.
        assertTrue(ShadowLog.getLogsForTag("GoogleAnalytics").isEmpty());
        reports.performClick();
        AppRun.open(new Intent(main, ActivityLog.class));
        // The log was not cleared again, and the earlier open wrote nothing, so any lines here
        // come from the open after reports were turned back on.
        assertFalse(ShadowLog.getLogsForTag("GoogleAnalytics").isEmpty());
    }
}
