/*
 * Hosts MeasuresFragment for the measures settings and treats the action-bar home button as back.
 */
package guru.cup.coffee.settings;

import android.os.Bundle;
import android.view.MenuItem;

import guru.cup.coffee.R;
import guru.cup.helper.layout.ActivityState;

public class MeasuresActivity extends ActivityState {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_measures);
        // Uses the platform fragment manager and puts the fragment in the window's root content
        // container, not in a view of activity_measures. commit() is scheduled, so the fragment is
        // attached after onCreate returns.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new MeasuresFragment()).commit();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // onBackPressed may throw IllegalStateException; finish the activity instead.
            try{
                onBackPressed();
            } catch(IllegalStateException e){
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
