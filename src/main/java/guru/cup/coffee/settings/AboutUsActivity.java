/*
 * Shows the about-us layout, reports the screen name to analytics on each resume, and treats the
 * action-bar home button as back.
 */
package guru.cup.coffee.settings;

import android.os.Bundle;
import android.view.MenuItem;

import guru.cup.coffee.R;
import guru.cup.helper.layout.ActivityState;
import guru.cup.settings.Analytics;

public class AboutUsActivity extends ActivityState {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, not only at creation, so returning to the screen reports it
        // again.
        Analytics.setScreenName(this, AboutUsActivity.class.getSimpleName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // onBackPressed may throw IllegalStateException; finish the activity instead.
            try {
                onBackPressed();
            }catch(IllegalStateException e){
                finish();
            }
            return true;
        }
        // Other items get the default handling.
        return super.onOptionsItemSelected(item);
    }
}
