/*
 * Drives the brew log from start to end: each test starts the app through AppRun, opens
 * CreateLogActivity with a RecipeModel extra, taps its views, saves, and follows the screen back
 * to MainActivity. Every saved entry is checked twice, once straight from the log table through
 * rows() and once through the list views that list() lays out. The steps must run in order,
 * because an entry has to be saved before its row can be tapped to edit it, delete it or export
 * it. turn() and ActivityController.recreate rebuild a screen between steps, as a rotation does.
 */
package guru.cup.coffee;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import au.com.bytecode.opencsv.CSVReader;
import guru.cup.db.model.RecipeModel;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The brew log: CreateLogActivity (new entry, edit) and MainActivity's log page (list, delete, CSV export). */
@RunWith(RobolectricTestRunner.class)
public class BrewLogTest {

    /**
     * The MainActivity that the splash opens in startApp. Its database is the one every test reads
     * and writes, and it is the context for each new intent.
     */
    private MainActivity main;

    @Before
    public void startApp() {
        // FileProvider keeps its path strategies per authority in this static map. Emptying it
        // makes them be read again for this test's application and files directory, instead of
        // being kept from an earlier test.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        // AppRun.start resets the background-work count, runs the splash and returns the screen
        // the splash opens, which the generic return casts to MainActivity.
        main = AppRun.start();
    }

    /** The intent FinishActivity builds when the brew is done. */
    private CreateLogActivity newEntry(String recipeId, String coffee) {
        // The recipe is loaded from the database by its id and travels as the "recipeId" extra.
        // The amount set here is what the log keeps in its coffee column;
        // rowOpensEntryForEditAndSaveUpdatesIt reads "15 g" back after an edit.
        RecipeModel recipe = new RecipeModel(main.getDb(), recipeId);
        recipe.setCountOfCoffee(coffee);
        return AppRun.open(new Intent(main, CreateLogActivity.class).putExtra("recipeId", recipe));
    }

    private MainActivity save(CreateLogActivity log) {
        // Saving must finish the screen, and follow then waits for the activity that the screen
        // started and takes it as MainActivity.
        log.findViewById(R.id.save_log).performClick();
        assertTrue(log.isFinishing());
        return AppRun.follow(log);
    }

    private Cursor rows() {
        // Tests read the columns by index, from 0 (recipeId) to 7 (image), so this column order
        // must not change. Ordering by _id puts the oldest insert first. On an empty table
        // moveToFirst fails, so only getCount can be used on that cursor.
        Cursor c = main.getDb().rawQuery("SELECT recipeId, methodId, coffee, message, rating, lat, long, image FROM log ORDER BY _id", null);
        c.moveToFirst();
        return c;
    }

    private ListView list(MainActivity activity) {
        // The sticky-header view wraps a plain ListView. Measuring and laying it out at an exact
        // 1080x1920 makes it create its row views, and without that pass getChildAt returns null.
        // Child 0 is the header with the totals, and the first entry is child 1.
        ListView list = ((StickyListHeadersListView) activity.findViewById(R.id.logList)).getWrappedList();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void newEntryWithRatingNotePhotoAndLocation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants location and camera and gives the location manager a last known GPS fix, so the
        // screen has a position to mark without waiting for an update.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.713);
        here.setLongitude(-74.005);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        CreateLogActivity log = newEntry("chemex_1", "30 g");
        // Runs what the screen posted to the main looper, so the marker is in place before its
        // position is read.
        ShadowLooper.idleMainLooper();
        assertEquals("Classic Chemex", ((TextView) log.findViewById(R.id.logMethod)).getText().toString());
        assertEquals(-74.005, log.mCurrLocationMarker.getPosition().longitude, 1e-9);

        ImageView smile = log.findViewById(R.id.smile_4);
        smile.performClick();
        // getCreatedFromResId tells which drawable the smile shows; tapping smile_4 swaps in its
        // active variant.
        assertEquals(R.drawable.ic_recipe_result_smile_active_4, shadowOf(smile.getDrawable()).getCreatedFromResId());
        ((EditText) log.findViewById(R.id.coffee_comment)).setText("Fruity");

        log.findViewById(R.id.takePhoto).performClick();
        // The photo button starts the capture for a result, and the output uri belongs to the
        // app's own FileProvider authority.
        ShadowActivity.IntentForResult camera = shadowOf(log).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("guru.cup.coffee", photo.getAuthority());
        // Returns RESULT_OK with no data, which is how a camera reports that it wrote to the
        // EXTRA_OUTPUT uri.
        shadowOf(log).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, log.findViewById(R.id.pictureHolder).getVisibility());

        MainActivity shown = save(log);
        // Page 3 of the pager is the log page that save returns to.
        assertEquals(3, ((ViewPager) shown.findViewById(R.id.pager)).getCurrentItem());
        Cursor c = rows();
        assertEquals("chemex_1", c.getString(0));
        assertEquals("chemex", c.getString(1));
        assertEquals("Fruity", c.getString(3));
        assertEquals(4, c.getInt(4));
        assertEquals(40.713, c.getDouble(5), 1e-9);
        // The image column holds a uri string, and its path must name a file that exists on disk.
        assertTrue(new File(Uri.parse(c.getString(7)).getPath()).exists());
        c.close();

        ListView list = list(shown);
        assertEquals("Classic Chemex", ((TextView) list.getChildAt(1).findViewById(R.id.log_title)).getText().toString());
        assertEquals("Fruity", ((TextView) list.getChildAt(1).findViewById(R.id.log_text)).getText().toString());
        // Tapping the row's photo opens a viewer on a content uri from the same authority.
        list.getChildAt(1).findViewById(R.id.log_image).performClick();
        Intent view = shadowOf(shown).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("guru.cup.coffee", view.getData().getAuthority());
        // A location west of Greenwich is a stored one: the entry opens for edit with its map.
        list.getChildAt(1).findViewById(R.id.clickHolder).performClick();
        // The row starts the edit for a result, and AppRun.open builds the screen from that
        // intent.
        CreateLogActivity edit = AppRun.open(shadowOf(shown).getNextStartedActivityForResult().intent);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.mapHolder).getVisibility());
    }

    /** Turns the screen: the activity is made anew from its saved state. */
    private static CreateLogActivity turn(ActivityController<CreateLogActivity> screen) {
        // recreate destroys the activity and builds a new one from its saved state. The controller
        // then holds the new instance, so the old reference must not be used again.
        screen.recreate();
        ShadowLooper.idleMainLooper();
        return screen.get();
    }

    @Test
    public void aTurnedEntryKeepsItsNoteRatingAndPhoto() {
        // Only the camera is granted here, so no location is stored for this entry.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        RecipeModel recipe = new RecipeModel(main.getDb(), "aeropress_1");
        // Built through Robolectric instead of AppRun.open, because turn needs the controller.
        ActivityController<CreateLogActivity> screen = Robolectric.buildActivity(CreateLogActivity.class, new Intent(main, CreateLogActivity.class).putExtra("recipeId", recipe)).setup();
        screen.get().findViewById(R.id.smile_3).performClick();
        ((EditText) screen.get().findViewById(R.id.coffee_comment)).setText("Sweet");
        screen.get().findViewById(R.id.takePhoto).performClick();
        // The capture intent is kept from the first instance so its result can be handed to the
        // instance made after the turn.
        Intent camera = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        // The camera app is open while the screen is made anew; its photo comes back to the new one.
        CreateLogActivity log = turn(screen);
        // The result goes to the rebuilt screen, which must still know where the photo was
        // written.
        shadowOf(log).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, log.findViewById(R.id.pictureHolder).getVisibility());
        MainActivity shown = save(log);
        Cursor c = rows();
        assertEquals("Sweet", c.getString(3));
        assertEquals(3, c.getInt(4));
        // Kept so the edit below can be compared against the first stored photo.
        String photo = c.getString(7);
        assertTrue(new File(Uri.parse(photo).getPath()).exists());
        c.close();

        // An edit keeps the new note and rating, and the photo, when turned before saving.
        list(shown).getChildAt(1).findViewById(R.id.clickHolder).performClick();
        // The same controller variable now holds the edit screen, so that turn can rebuild it.
        screen = Robolectric.buildActivity(CreateLogActivity.class, shadowOf(shown).getNextStartedActivityForResult().intent).setup();
        ((EditText) screen.get().findViewById(R.id.coffee_comment)).setText("Better");
        screen.get().findViewById(R.id.smile_5).performClick();
        screen.get().findViewById(R.id.takePhoto).performClick();
        camera = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        CreateLogActivity edit = turn(screen);
        // The camera opened before the turn is cancelled: the entry keeps its photo.
        shadowOf(edit).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertEquals("Better", ((EditText) edit.findViewById(R.id.coffee_comment)).getText().toString());
        assertEquals(R.drawable.ic_recipe_result_smile_active_5, shadowOf(((ImageView) edit.findViewById(R.id.smile_5)).getDrawable()).getCreatedFromResId());
        edit.findViewById(R.id.save_log).performClick();
        c = rows();
        assertEquals("Better", c.getString(3));
        assertEquals(5, c.getInt(4));
        // The stored photo string is unchanged, because the cancelled capture left the earlier
        // image in place.
        assertEquals(photo, c.getString(7));
        c.close();
    }

    @Test
    public void aTurnedMainScreenStillExportsTheLog() throws Exception {
        save(newEntry("chemex_1", "30 g"));
        // Page 3 is the log. The rebuilt screen must still answer the export menu item: 2 rows is
        // the header plus the one saved entry.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, MainActivity.getIntentToSomePage(main, 3)).setup();
        screen.recreate();
        ShadowLooper.idleMainLooper();
        assertEquals(2, export(screen.get()).size());
    }

    @Test
    public void rowOpensEntryForEditAndSaveUpdatesIt() {
        CreateLogActivity log = newEntry("aeropress_1", "15 g");
        log.findViewById(R.id.smile_2).performClick();
        ((EditText) log.findViewById(R.id.coffee_comment)).setText("Bitter");
        MainActivity shown = save(log);

        list(shown).getChildAt(1).findViewById(R.id.clickHolder).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(shown).getNextStartedActivityForResult();
        CreateLogActivity edit = AppRun.open(opened.intent);
        EditText note = edit.findViewById(R.id.coffee_comment);
        assertEquals("Bitter", note.getText().toString());
        assertEquals(R.drawable.ic_recipe_result_smile_active_2, shadowOf(((ImageView) edit.findViewById(R.id.smile_2)).getDrawable()).getCreatedFromResId());
        // No location was granted for this entry, so its edit screen hides the map.
        assertEquals(View.GONE, edit.findViewById(R.id.mapHolder).getVisibility());
        note.setText("Better");
        edit.findViewById(R.id.smile_5).performClick();
        edit.findViewById(R.id.save_log).performClick();
        assertTrue(edit.isFinishing());
        // The edit returns RESULT_OK to the screen that started it.
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        Cursor c = rows();
        // One row means the save updated the entry in place instead of inserting a second one.
        assertEquals(1, c.getCount());
        assertEquals("Better", c.getString(3));
        assertEquals(5, c.getInt(4));
        // The coffee amount, which the edit screen does not change, survives the update.
        assertEquals("15 g", c.getString(2));
        c.close();
        // Robolectric does not deliver the result on its own. Handing it to MainActivity makes the
        // list reload, and the next check sees "Better".
        shadowOf(shown).receiveResult(opened.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertEquals("Better", ((TextView) list(shown).getChildAt(1).findViewById(R.id.log_text)).getText().toString());
    }

    @Test
    public void headerTotalsAndSwipeDelete() throws Exception {
        save(newEntry("chemex_1", "30 g"));
        Thread.sleep(1000); // the list puts the newest first
        MainActivity shown = save(newEntry("chemex_2", "2 tbsp"));
        View header = list(shown).getChildAt(0);
        // 30 g and 2 tbsp (12.6 g) in ounces: 42.6 / 28.349524
        assertEquals("1.503oz", ((TextView) header.findViewById(R.id.coffee_consumed)).getText().toString());
        assertEquals(R.drawable.ic_me_method_chemex, shadowOf(((ImageView) header.findViewById(R.id.me_method_1_image)).getDrawable()).getCreatedFromResId());

        // Newest first means child 1 is the chemex_2 entry, which is why chemex_1 is the row left
        // after the delete.
        View delete = list(shown).getChildAt(1).findViewById(R.id.delete);
        // The swipe shows a red "Delete" under the white text.
        assertEquals(0xFFC62828, ((ColorDrawable) delete.getBackground().getCurrent()).getColor());
        delete.performClick();
        // Runs the work the delete posted before the table and the list are read.
        ShadowLooper.idleMainLooper();
        Cursor c = rows();
        assertEquals(1, c.getCount());
        assertEquals("chemex_1", c.getString(0));
        c.close();
        assertEquals("Classic Chemex", ((TextView) list(shown).getChildAt(1).findViewById(R.id.log_title)).getText().toString());
        // Only chemex_1's 30 g is left: 30 / 28.349524 = 1.0582, shown as "1.058oz".
        assertEquals("1.058oz", ((TextView) list(shown).getChildAt(0).findViewById(R.id.coffee_consumed)).getText().toString());
        // Two CSV rows: the header and the one remaining entry.
        assertEquals(2, export(shown).size());

        list(shown).getChildAt(1).findViewById(R.id.delete).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, rows().getCount());
        // Deleting the last entry shows the empty view in place of the list.
        assertEquals(View.VISIBLE, shown.findViewById(R.id.empty_container_list).getVisibility());
    }

    private List<String[]> export(MainActivity shown) throws Exception {
        // Export opens a chooser that wraps a send intent, and the EXTRA_STREAM of that send
        // intent is a content uri.
        shadowOf(shown).clickMenuItem(R.id.export);
        Intent chooser = shadowOf(shown).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("guru.cup.coffee", uri.getAuthority());
        // The uri's last segment is the file name inside files/Logs, so the CSV the app wrote can
        // be read straight from disk. It is read with ';' as the separator, and readAll gives the
        // header followed by one array per entry.
        File csv = new File(new File(shown.getFilesDir(), "Logs"), uri.getLastPathSegment());
        return new CSVReader(new FileReader(csv), ';').readAll();
    }

    @Test
    public void exportWritesCsvRowsThroughFileProvider() throws Exception {
        save(newEntry("frenchpress_1", "1 oz"));
        CreateLogActivity log = newEntry("aeropress_1", "15 g");
        log.findViewById(R.id.smile_3).performClick();
        ((EditText) log.findViewById(R.id.coffee_comment)).setText("Bright, floral; a touch sour");
        List<String[]> rows = export(save(log));
        assertEquals(3, rows.size());
        assertEquals("Timestamp|Date|Time|Latitude|Longitude|Method|Recipe|Coffee|Score (out of 5)|Note", String.join("|", rows.get(0)));
        // Each row is ten fields; a note holding the separator stays one.
        List<String> tails = new ArrayList<>();
        for (String[] row : rows) {
            // Keeps the fields from index 3 on, skipping timestamp, date and time, which depend on
            // the clock.
            tails.add(String.join("|", Arrays.asList(row).subList(3, row.length)));
        }
        assertTrue(tails.toString(), tails.contains("0.0|0.0|Aeropress|Classic AeroPress|15 g|3|Bright, floral; a touch sour"));
        // The French press entry has no location permission, no rating and no note, so it exports
        // 0.0 and 0.0, a score of 0 and an empty last field.
        assertTrue(tails.toString(), tails.contains("0.0|0.0|Frenchpress|Classic French Press|1 oz|0|"));
    }

    @Test
    public void withoutRecipeOrPermissions() {
        CreateLogActivity empty = AppRun.open(new Intent(main, CreateLogActivity.class));
        // Without a recipe extra the screen finishes at once.
        assertTrue(empty.isFinishing());
        Intent next;
        // Skips started intents that have no component until it reaches the explicit one; if none
        // is left, getNextStartedActivity returns null and the test fails.
        while ((next = shadowOf(empty).getNextStartedActivity()).getComponent() == null) {
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        CreateLogActivity log = newEntry("chemex_1", "30 g");
        ShadowLooper.idleMainLooper();
        // Location was never granted, so no marker is placed.
        assertNull(log.mCurrLocationMarker);
        // Calls the denial callback the system would send; after it the map stays hidden.
        log.onRequestPermissionsResult(CreateLogActivity.MY_PERMISSIONS_REQUEST_LOCATION,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        assertEquals(View.GONE, log.findViewById(R.id.mapHolder).getVisibility());
        log.findViewById(R.id.takePhoto).performClick();
        // With the camera permission missing, the photo button asks for it under
        // REQUEST_PERMISSION_CODE instead of starting a capture.
        assertEquals(CreateLogActivity.REQUEST_PERMISSION_CODE, shadowOf(log).getLastRequestedPermission().requestCode);
        save(log);
        Cursor c = rows();
        // An unrated entry with no location stores null rating and latitude, and an empty string
        // in place of an image.
        assertTrue(c.isNull(4));
        assertTrue(c.isNull(5));
        assertEquals("", c.getString(7));
        c.close();
    }
}
