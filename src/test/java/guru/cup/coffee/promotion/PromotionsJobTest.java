/*
 * Runs a Python promotion server as a child process once for the class, on a free local port, and
 * points the app's promotion-server preference at it. Tests then drive PromotionService by hand.
 * start() launches the app, and fetch() runs the service intent the app queued, synchronously on
 * the test thread, before draining the main looper so results reach the UI. networkChanged() sends
 * the connectivity broadcast, after which tests expect another queued service start. The server
 * process and port are static and shared by every test.
 */
package guru.cup.coffee.promotion;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.Collections;

import guru.cup.coffee.AppRun;
import guru.cup.coffee.MainActivity;
import guru.cup.coffee.R;
import guru.cup.coffee.promotion.model.PromotionData;
import guru.cup.coffee.settings.SettingsJobTest;
import guru.cup.helper.SharedPreferencesHelper;
import guru.cup.settings.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 11: promotions fetched from the promotion server in stubs/promotion-server. */
@RunWith(RobolectricTestRunner.class)
public class PromotionsJobTest {
    private static Process server;
    private static int port;

    /**
     * Binding port 0 lets the system choose an unused port. The socket is closed before returning,
     * so the number is free for the server, or, as at the offline test, for nothing to listen on.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        port = freePort();
        server = new ProcessBuilder("python3", "stubs/promotion-server/server.py", String.valueOf(port))
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The server prints one line once it listens.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    }

    @AfterClass
    public static void stopServer() {
        // destroy terminates the child process when all tests in the class are done.
        server.destroy();
    }

    static void pointAt(int port) {
        // A loopback base URL, since the server runs on the same host as the test.
        SharedPreferencesHelper.putString(RuntimeEnvironment.getApplication(), PromotionService.PREF_PROMOTION_SERVER, "http://127.0.0.1:" + port);
    }

    static MainActivity start() {
        // The preference is written before AppRun.start so the service the app starts during
        // launch already reads this server.
        pointAt(port);
        MainActivity main = (MainActivity) AppRun.start();
        fetch();
        return main;
    }

    /** Runs the PromotionService the app started last. */
    static void fetch() {
        // getNextStartedService removes and returns the oldest recorded service intent; the assert
        // fails if the app started nothing else first or started another service.
        Intent intent = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PromotionService.class.getName(), intent.getComponent().getClassName());
        // Only create runs on the service, then onHandleIntent is called directly, so the network
        // fetch finishes before the looper is idled.
        Robolectric.buildService(PromotionService.class, intent).create().get().onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
    }

    /** CoffeeApplication's network notice. */
    static void networkChanged() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    static int badge(Activity main) {
        // Returns the badge's visibility constant (VISIBLE, INVISIBLE or GONE) for direct
        // comparison.
        return main.findViewById(R.id.promotion_badge).getVisibility();
    }

    @Test
    public void aFetchStoresAndShowsTheShopsAndAProductOpensItsDetail() {
        MainActivity main = start();
        // The server's default answer stores two shops and makes the discover entry visible.
        assertEquals(2, PromotionData.loadData(main).size());
        assertEquals(View.VISIBLE, main.findViewById(R.id.dicover).getVisibility());
        main.findViewById(R.id.dicover).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView list = null;
        // Picks the list out of the attached PromotionsFragment; if none is attached the list
        // stays null and the measure below fails.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PromotionsFragment) list = fragment.getView().findViewById(R.id.list);
        }
        // A fixed 8000 px height lets the RecyclerView lay out every row at once, so its child
        // count equals the row count, five here.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        assertEquals(5, list.getChildCount());
        TextView product = list.getChildAt(1).findViewById(R.id.product_name);
        assertEquals("Ethiopia Yirgacheffe", product.getText().toString());
        // The click starts the product detail screen, which AppRun.follow returns from main.
        list.getChildAt(1).findViewById(R.id.clickHolder).performClick();
        Activity detail = AppRun.follow(main);
        assertEquals("Jasmine, lemon, black tea", ((TextView) detail.findViewById(R.id.discover_product_taste)).getText().toString());
        // The tap must log an analytics line under the FirebaseAnalytics tag that carries the
        // shop's group id.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.contains("group_id=north-roasters-US")));
    }

    @Test
    public void aProductRowReboundToOneWithoutPictureKeepsTheBackground() throws Exception {
        MainActivity main = start();
        PromotionData.Shop shop = PromotionData.loadData(main).get(0);
        PromotionData.Product pictured = shop.products.get(0), plain = shop.products.get(1);
        // Points the first product's first picture at a bundled drawable through an
        // android.resource URI, so its image loads without the network.
        pictured.pictures.set(0, "android.resource://" + main.getPackageName() + "/" + R.drawable.ic_recipe_coffee_beans);
        main.findViewById(R.id.dicover).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView list = main.findViewById(R.id.list);
        PromotionsFragment.PromotionsAdapter adapter = (PromotionsFragment.PromotionsAdapter) list.getAdapter();
        // The row is bound again before its picture has loaded.
        for (PromotionData.Product product : new PromotionData.Product[]{pictured, plain}) {
            // The same single row is bound to the pictured product and then to the plain one
            // before the first image arrives. The plain product must end up with the bg_coffee
            // background, not the late picture of the earlier binding.
            adapter.setData(Collections.singletonList(new PromotionsFragment.PromotionsAdapter.Data(product, shop.id)));
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 4000);
        }
        // Twenty 50 ms sleeps, each followed by an idle, give the background image load about a
        // second of real time to finish and post its result.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        ImageView image = list.getChildAt(0).findViewById(R.id.product_image);
        assertEquals(R.drawable.bg_coffee, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void onlyAChangedListSetsTheBadge() {
        MainActivity main = start();
        // The first fetch of a new list shows the badge, and opening discover hides it. Fetching
        // the same list again keeps it hidden. Saving the promotion file name "demo" makes the
        // next fetch return a different list, led by demo-roastery, which shows the badge again.
        assertEquals(View.VISIBLE, badge(main));
        main.findViewById(R.id.dicover).performClick();
        assertEquals(View.GONE, badge(main));
        networkChanged();
        fetch();
        assertEquals(View.GONE, badge(main));
        Settings.savePromotionFileName(main, "demo");
        networkChanged();
        fetch();
        assertEquals(View.VISIBLE, badge(main));
        assertEquals("demo-roastery", PromotionData.loadData(main).get(0).id);
    }

    @Test
    public void aWrongCodeShowsItsErrorDialog() {
        MainActivity main = start();
        // An unknown code makes the fetch fail with the wrong-code dialog, while the two stored
        // shops stay.
        SettingsJobTest.enterPromotionCode(main, "nosuch");
        fetch();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.activity_settings_preferences_promotion_wrong_pass), dialog.getTitleView().getText().toString());
        assertEquals(2, PromotionData.loadData(main).size());
    }

    @Test
    public void withTheServerDownOrOfflineTheStoredListStays() throws Exception {
        MainActivity main = start();
        // A fresh free port has nothing listening, so the fetch cannot connect; no dialog appears
        // and the stored list and discover entry stay.
        pointAt(freePort());
        networkChanged();
        fetch();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(2, PromotionData.loadData(main).size());
        assertEquals(View.VISIBLE, main.findViewById(R.id.dicover).getVisibility());
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network counts as offline, so the broadcast must start no service at all.
        shadowOf(cm).setActiveNetworkInfo(null);
        networkChanged();
        assertNull(shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
