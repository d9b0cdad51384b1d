/*
 * Shows swipeable release notes read from the tutorial.json asset, picking the entries for
 * versions the user has not seen yet and storing the current version so the splash screen skips
 * this screen next time. onCreate builds one JSONArray of items, WhatsNewAdapter turns each item
 * into a page with an image and English text, and the circle indicator follows the pager. The
 * cancel menu item and the Back key both open the method screen and finish this one.
 */
package guru.cup.coffee;

import android.content.Intent;
import android.os.Bundle;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.viewpagerindicator.CirclePageIndicator;

import guru.cup.helper.JSONHelper;
import guru.cup.helper.SharedPreferencesHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityWhatsNew extends AppCompatActivity {
    private ViewPager whatsNewPager;

    private CirclePageIndicator mIndicator;

    private String jsonFile = "tutorial.json";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whats_new);

        whatsNewPager = (ViewPager) findViewById(R.id.whatsNewPager);
        mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);

        int currentIntVersion;
        JSONArray data = new JSONArray();

        try {
            // -1 means that no version was ever stored.
            int savedVersion = SharedPreferencesHelper.getInt(this, "currentVersion", -1);
            String currentVersion = "1.1.8";
            String[] currentVersionArray = currentVersion.split("\\.");
            // "1.1.8" becomes 11 by joining its first two parts, the same number the splash screen
            // compares with.
            currentIntVersion = Integer.valueOf(currentVersionArray[0] + currentVersionArray[1]);

            JSONObject jsonObject = new JSONObject(JSONHelper.loadJSONFromAsset(this, jsonFile));
            // Stored only after the asset parses; if parsing fails, the version stays unsaved, the
            // pager is empty, and the splash opens this screen again on the next launch.
            SharedPreferencesHelper.putInt(this, "currentVersion", currentIntVersion);
            // A first install shows only the current version's list; otherwise the lists for every
            // later version are joined, so a saved 9 with current 11 reads keys "10" and "11" and
            // skips any missing key, while a saved 11 or more reads nothing.
            if(savedVersion <= 0) {
                data = jsonObject.getJSONObject(String.valueOf(currentIntVersion)).getJSONArray("updated");
            } else {
                for (int i = savedVersion + 1; i <= currentIntVersion; i++) {
                    try {
                        data = concatArray(data, jsonObject.getJSONObject(String.valueOf(i)).getJSONArray("updated"));
                    } catch (JSONException ex) {
                        //ignore
                    }
                }
            }
        } catch(JSONException ex) {
            ex.printStackTrace();
        }

        WhatsNewAdapter adapter = new WhatsNewAdapter(data);
        whatsNewPager.setAdapter(adapter);
        whatsNewPager.setClipToPadding(false);
        // A 1-pixel side padding with clipping turned off lets the page edges draw into the
        // padding.
        whatsNewPager.setPadding(1, 0, 1, 0);

        mIndicator.setViewPager(whatsNewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_whats_new, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.cancel:
                Intent intent = new Intent(this, ActivityMethod.class);
                startActivity(intent);
                finish();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Copies each array's items, in argument order, into a new array, so data grows by one
     * version's list per call.
     */
    private JSONArray concatArray(JSONArray... arrs)
            throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONArray arr : arrs) {
            for (int i = 0; i < arr.length(); i++) {
                result.put(arr.get(i));
            }
        }
        return result;
    }

    /**
     * Back goes to the method screen instead of returning to the finished splash.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, ActivityMethod.class);
        startActivity(intent);
        finish();
    }

    public class WhatsNewAdapter extends PagerAdapter {
        private JSONArray data = new JSONArray();

        WhatsNewAdapter(JSONArray data){
            this.data = data;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position)
        {
            // The image is looked up by the imageId name among drawables; getIdentifier returns 0
            // when no drawable has that name.
            View layout = LayoutInflater.from(collection.getContext()).inflate(R.layout.listview_whats_new_item, null);
            try {
                JSONObject update = data.getJSONObject(position);
                ImageView imageView = (ImageView) layout.findViewById(R.id.whatsNewImage);
                TextView textView = (TextView) layout.findViewById(R.id.whatsNewComment);

                Glide.with(ActivityWhatsNew.this)
                        .load(collection.getResources().getIdentifier(update.getString("imageId"), "drawable", getPackageName()))
                        .into(imageView);
                textView.setText(update.getJSONObject("text").getString("en"));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            // The view itself is returned as the page key, which is why isViewFromObject compares
            // by identity.
            whatsNewPager.addView(layout);
            return layout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object object) {
            collection.removeView((View) object);
        }

        @Override
        public int getCount() {
            return data.length();
        }

    }
}
