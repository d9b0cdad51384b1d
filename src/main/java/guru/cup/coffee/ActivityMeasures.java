/*
 * Hosts the measures settings screen: after inflating its layout it places a MeasuresFragment in
 * the window's content area, replacing whatever that container held.
 */
package guru.cup.coffee;

import android.os.Bundle;

import guru.cup.coffee.settings.MeasuresFragment;
import guru.cup.helper.layout.ActivityState;

public class ActivityMeasures extends ActivityState {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_measures);
        getFragmentManager().beginTransaction().replace(android.R.id.content, new MeasuresFragment()).commit();
    }
}
