/*
 * Hosts a single fragment, built by the subclass, in the container of a shared layout, with an up
 * arrow in the action bar. On first creation the subclass reads its inputs and then creates the
 * fragment. After recreation the fragment restored by the fragment manager is looked up by tag
 * instead.
 */
package guru.cup.coffee.recipes.edit;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import guru.cup.coffee.R;

public abstract class BaseActivity<FRAGMENT extends Fragment> extends AppCompatActivity {
    /**
     * Built from the runtime class name, so each subclass gets its own tag.
     */
    private final String FRAGMENT_TAG = getClass().getName() + " tag";
    protected FRAGMENT fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_activty_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loadParameters();

        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            fragment = createMainFragment();
            transaction.add(R.id.container, fragment, FRAGMENT_TAG);
            transaction.commit();
        } else {
            fragment = (FRAGMENT) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        }
    }

    protected abstract void loadParameters();

    protected abstract FRAGMENT createMainFragment();
}
