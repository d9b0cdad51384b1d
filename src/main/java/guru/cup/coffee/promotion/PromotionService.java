/*
 * Fetches promotion shops on `IntentService`'s worker thread, one request at a time.
 * `getPromotion` starts it; `onHandleIntent` fetches the shop list named by the promotion file
 * setting with Retrofit, replaces the stored promotion data and posts the results as sticky
 * EventBus events. A successful run posts the new shop list and may set the promotion badge. A
 * failure posts the exception, preceded by the string "bad" for demo files, so subscribers tell
 * outcomes apart by event type.
 */
package guru.cup.coffee.promotion;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import guru.cup.coffee.promotion.model.PromotionData;
import guru.cup.helper.NetworkingUtils;
import guru.cup.helper.SharedPreferencesHelper;
import guru.cup.settings.Settings;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import retrofit.RestAdapter;
import retrofit.http.GET;
import retrofit.http.Path;

public class PromotionService extends IntentService {

    /**
     * Preference naming the promotion server (e.g. http://127.0.0.1:8080) that stands in for
     * https://promotions.example; unset, the URLs below are used as they are.
     */
    public static final String PREF_PROMOTION_SERVER = "promotion_server";

    public PromotionService() {
        super("PromotionService");
    }

    /**
     * Any exception from `startService` is caught and dropped, so the caller gets no event in that
     * case.
     */
    public static void getPromotion(Context context) {
        try {
            Intent intent = new Intent(context, PromotionService.class);
            context.startService(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Retrofit maps `getJson` to a synchronous GET of the endpoint plus "/" + fileName + ".json";
     * for example, the file name "shops" fetches /shops.json under the chosen base URL.
     */
    public interface ApiCallRetrofit {
        @GET("/{fileName}.json")
        ArrayList<PromotionData.Shop> getJson(@Path("fileName") String fileName);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no connection, a plain `Exception` is posted, so listeners handle it like any fetch
        // failure.
        if (!NetworkingUtils.isConnected(this)) {
            postNoConnetion(new Exception());
            return;
        }

        boolean isDemo = false;

        try {
            String url = "https://promotions.example/app";
            // Any promotion file other than the default one is served from the demo endpoint
            if (!Settings.getPromotionFileName(this).equals("shops")) {
                isDemo = true;
                url = "https://promotions.example/app/shop_demo";
            }
            // The default preference value equals the prefix being replaced, so without the
            // preference the URL is unchanged. With it, only the server part is swapped and the
            // path is kept.
            url = url.replace("https://promotions.example", SharedPreferencesHelper.getString(this, PREF_PROMOTION_SERVER, "https://promotions.example"));

            RestAdapter adapter = new RestAdapter.Builder()
                    .setEndpoint(url)
                    .build();

            ApiCallRetrofit apiCallRetrofit = adapter.create(ApiCallRetrofit.class);
            ArrayList<PromotionData.Shop> newShops = apiCallRetrofit.getJson(Settings.getPromotionFileName(this));

            // The previous list must be read before `clearData`, or the comparison below would
            // have nothing to compare against.
            ArrayList<PromotionData.Shop> shops = PromotionData.loadData(this);

            PromotionData.clearData(this);

            PromotionData promotionData = new PromotionData();
            promotionData.shops = newShops;
            promotionData.saveData(this);

            // Comparing against the data as reloaded, rather than `newShops`, checks what was
            // actually stored.
            ArrayList<PromotionData.Shop> savedShops = PromotionData.loadData(this);

            ArrayList<String> oldShops = new ArrayList<>();
            for (PromotionData.Shop shop : shops) {
                oldShops.add(shop.id + "," + shop.updatedAt);
            }
            ArrayList<String> savedShopKeys = new ArrayList<>();
            for (PromotionData.Shop shop : savedShops) {
                savedShopKeys.add(shop.id + "," + shop.updatedAt);
            }

            // Show the badge when shops or their update times changed
            boolean equal = true;
            // Keys are id plus `updatedAt`, and the two-way `containsAll` ignores order and
            // duplicates. For example, old {"a,1","b,2"} and new {"a,1","b,3"} differ, so the
            // badge is set; the same keys in another order count as equal. The badge is only set
            // here, never cleared.
            if (!oldShops.containsAll(savedShopKeys) || !savedShopKeys.containsAll(oldShops)) {
                equal = false;
            }
            if (!equal) {
                PromotionData.saveShowPromotionBadge(this, true);
            }

            // Sticky, so a screen that subscribes after the fetch still receives the latest list.
            EventBus.getDefault().postSticky(newShops);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            // Any failure, including a bad response, posts the exception. A demo failure first
            // posts the string "bad", so it arrives before the exception clears the request flag.
            if (isDemo) {
                postWrongFile();
            }
            postNoConnetion(e);
        }
    }

    private void postNoConnetion(Exception e) {
        EventBus.getDefault().postSticky(e);
    }

    private void postWrongFile() {
        EventBus.getDefault().postSticky("bad");
    }
}
