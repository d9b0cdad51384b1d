/*
 * Shows a swipeable pager of release-note images read from a JSON asset, with a dot indicator
 * under it, and then returns to MainActivity. onCreate records a two-part version number in
 * preferences, pulls the "updated" array under key "2" of the asset and hands it to the inner
 * adapter. Each page looks up a drawable named by its item's imageId and loads it with Glide.
 * Leaving by back, home or the cancel menu item starts MainActivity and finishes this screen.
 */
package guru.cup.coffee.introduction;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.viewpagerindicator.CirclePageIndicator;

import guru.cup.coffee.MainActivity;
import guru.cup.coffee.R;
import guru.cup.helper.JSONHelper;
import guru.cup.helper.SharedPreferencesHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WhatsNewActivity extends AppCompatActivity {

    private String jsonFile = "tutorial.json";

    private CirclePageIndicator mIndicator;
    private ViewPager whatsNewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whats_new);

        whatsNewPager = (ViewPager) findViewById(R.id.whatsNewPager);
        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);

        // Starts empty so that, if the asset or its keys fail to parse, the pager still gets an
        // adapter, with zero pages.
        JSONArray updated = new JSONArray();
        try {
            int storedValue = SharedPreferencesHelper.getInt(this, "currentVersion", -1);

            // The version string is split on dots and its first two parts are joined as text, so
            // "2.1.14" gives "2" + "1" = "21" and stores 21; the third part is dropped.
            String[] versionArray = "2.1.14".split("\\.");
            int currentValue = Integer.valueOf(versionArray[0] + versionArray[1]);

            JSONObject json = new JSONObject(JSONHelper.loadJSONFromAsset(this, jsonFile));
            // Written only after the asset parses, so a JSONException from the line above also
            // skips the version update.
            SharedPreferencesHelper.putInt(this, "currentVersion", currentValue);

            // Only the updated list under version key "2" is shown; concatArray copies it into a
            // fresh array.
            updated = concatArray(updated, json.getJSONObject("2").getJSONArray("updated"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        WhatsNewAdapter adapter = new WhatsNewAdapter(updated);
        whatsNewPager.setAdapter(adapter);
        // With clipping off, the one-pixel padding on each side can still show page content, and
        // up to four pages on each side of the current one stay built.
        whatsNewPager.setClipToPadding(false);
        whatsNewPager.setOffscreenPageLimit(4);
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
            case android.R.id.home:
                // Both menu ids lead back to MainActivity and close this screen, the same as
                // onBackPressed.
                startActivity(new Intent(this, MainActivity.class));
                finish();

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Appends every element of each given array, in argument order, into a new array; with no
     * arguments or only empty arrays the result is empty.
     */
    private JSONArray concatArray(JSONArray... arrs) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONArray arr : arrs) {
            for (int i = 0; i < arr.length(); i++) {
                result.put(arr.get(i));
            }
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * One page per JSON object in data, so the page count follows data.length().
     */
    public class WhatsNewAdapter extends PagerAdapter {
        private JSONArray data = new JSONArray();

        WhatsNewAdapter(JSONArray data) {
            this.data = data;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = LayoutInflater.from(container.getContext()).inflate(R.layout.listview_whats_new_item, null);

            try {
                JSONObject json = data.getJSONObject(position);
                ImageView whatsNewImage = (ImageView) view.findViewById(R.id.whatsNewImage);

                // imageId names a drawable in this package; getIdentifier returns 0 when there is
                // no drawable of that name.
                Glide
                        .with(WhatsNewActivity.this)
                        .load(container.getResources().getIdentifier(json.getString("imageId"), "drawable", WhatsNewActivity.this.getPackageName()))
                        .into(whatsNewImage);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The page goes into the activity's pager field, the same pager this adapter is set
            // on, and destroyItem removes it from that container.
            whatsNewPager.addView(view);

            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are keyed by the view itself, because instantiateItem returns the inflated
            // view as the page object.
            return view == ((View) object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return data.length();
        }

    }

}
