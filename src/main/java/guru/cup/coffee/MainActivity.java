/*
 * Hosts a five-page ViewPager (methods, coffee promotions, favourites, log, settings) under a menu
 * fragment, and keeps the menu state, action-bar title and options menu in step with the page
 * shown. onCreate reads the starting page from the launch intent, loads the shop list and, on a
 * fresh start only, clears the stored promotion settings and asks PromotionService for promotions.
 * Promotion outcomes arrive as sticky EventBus events (a shop list, an Exception or a String),
 * which are received only between onStart and onStop. Each handler removes its sticky event and
 * clears showResultFromPromotionLoad. The pager adapter stores the promotions, favourites and log
 * fragments in activity fields so refresh and export can reach them, and those calls do nothing
 * while a field is still null.
 */
package guru.cup.coffee;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import guru.cup.coffee.favorites.FavoritesFragment;
import guru.cup.coffee.log.LogFragment;
import guru.cup.coffee.promotion.PromotionService;
import guru.cup.coffee.promotion.PromotionsFragment;
import guru.cup.coffee.promotion.model.PromotionData;
import guru.cup.coffee.recipes.MethodsFragment;
import guru.cup.coffee.recipes.RecipesActivity;
import guru.cup.coffee.recipes.edit.EditRecipeActivity;
import guru.cup.coffee.settings.SettingsFragment;
import guru.cup.db.model.MethodModel;
import guru.cup.db.model.RecipeModel;
import guru.cup.helper.NetworkingUtils;
import guru.cup.helper.interfaces.OnMethodItemClickListener;
import guru.cup.helper.layout.ActivityState;
import guru.cup.settings.Settings;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends ActivityState implements OnMethodItemClickListener {

    /**
     * Intent extra key whose int value picks the starting page; onCreate falls back to
     * PAGE_METHODS when it is absent.
     */
    private static final String PARAM_PAGE_TO_SHOW = "PARAM_PAGE_TO_SHOW";

    /**
     * Replaced as a whole by loadShops. Whether it is empty decides if the discovery button is
     * shown, and its contents go to the promotions page.
     */
    ArrayList<PromotionData.Shop> shops = new ArrayList<>();

    /**
     * While true, a successful load with shops clicks the discovery button and a bad-file event
     * shows an error dialog; every promotion handler resets it to false.
     */
    public boolean showResultFromPromotionLoad = false;

    private ViewPager mPager;
    private FragmentMenu mMenuFragment;
    /**
     * The three fragment fields are set by MainPagerAdapter when a page is created or restored,
     * and stay null until then, so every use checks for null first.
     */
    private FavoritesFragment mFavourites;
    private LogFragment mLogFrag;
    private PromotionsFragment mPromotionsFragment;

    /**
     * Only PAGE_METHODS and PAGE_LOG are acted on in onCreate; any other value skips both
     * branches, so neither the menu state nor the current page is set there.
     */
    public static Intent getIntentToSomePage(Context ctx, int pageToShow) {
        Intent intent = new Intent(ctx, MainActivity.class);
        intent.putExtra(PARAM_PAGE_TO_SHOW, pageToShow);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pageToShow = getIntent().getIntExtra(PARAM_PAGE_TO_SHOW, MainPagerAdapter.PAGE_METHODS);

        setContentView(R.layout.activity_main);
        mMenuFragment = (FragmentMenu) getSupportFragmentManager().findFragmentById(R.id.expanded_menu);
        mPager = (ViewPager) findViewById(R.id.pager);
        // PAGES_COUNT - 2 = 3 pages kept on each side. Example: from page 0, pages 1 to 3 stay
        // alive and the settings page (4) may be dropped through destroyItem.
        mPager.setOffscreenPageLimit(MainPagerAdapter.PAGES_COUNT - 2);

        // Must run before the adapter is set, because createCoffeePage passes the current shops
        // list to the promotions fragment.
        loadShops();

        MainPagerAdapter adapter = new MainPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(adapter);

        mMenuFragment.showDiscoveryButton(!shops.isEmpty());

        // The menu state is set before setTitle because the title is read from the menu state, not
        // from the pager position.
        if (pageToShow == MainPagerAdapter.PAGE_METHODS) {
            mMenuFragment.setState(FragmentMenu.State.RECIPES);
            mPager.setCurrentItem(MainPagerAdapter.PAGE_METHODS);
        } else if (pageToShow == MainPagerAdapter.PAGE_LOG) {
            mMenuFragment.setState(FragmentMenu.State.LOG);
            mPager.setCurrentItem(MainPagerAdapter.PAGE_LOG);
        }
        setTitle();

        // Skipped on recreation, so a rotation neither clears the settings nor starts a second
        // fetch. A result posted meanwhile still arrives, because sticky events are delivered when
        // the activity registers in onStart.
        if (savedInstanceState == null) {
            Settings.savePromotionFileName(this, null);
            Settings.savePromotionCountry(this, null);
            PromotionService.getPromotion(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering delivers at once any sticky promotion event posted while the activity was
        // stopped, because every handler subscribes with sticky = true.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);

    }

    /**
     * Rereads the shops through PromotionData instead of using the event list; data is only needed
     * to remove the sticky event so it is not delivered again on the next onStart.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onPromotionLoaded(ArrayList<PromotionData.Shop> data) {
        loadShops();
        mMenuFragment.showDiscoveryButton(!shops.isEmpty());

        if (mPromotionsFragment != null) {
            mPromotionsFragment.refresh(shops);
        }

        // The discovery button is opened automatically only when a result was asked for and at
        // least one shop was loaded.
        if (showResultFromPromotionLoad && !shops.isEmpty()) {
            mMenuFragment.performClickOnDiscovery();
        }
        EventBus.getDefault().removeStickyEvent(data);
        showResultFromPromotionLoad = false;
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onPromotionError(Exception exception) {
        // No UI for a failed load; the event is dropped and the request flag cleared.
        EventBus.getDefault().removeStickyEvent(exception);
        showResultFromPromotionLoad = false;
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onPromotionBadFile(String bad) {
        // EventBus matches by type, so any sticky String event reaches this handler. The dialog
        // appears only when a result was asked for.
        if (showResultFromPromotionLoad) {
            NetworkingUtils.showErrorDialog(this, getString(R.string.activity_settings_preferences_promotion_wrong_pass));
        }
        EventBus.getDefault().removeStickyEvent(bad);
        showResultFromPromotionLoad = false;
    }

    private void loadShops() {
        shops = PromotionData.loadData(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // RECIPES inflates the edit-recipe menu, LOG the log menu, and any other state adds no
        // items. scrollToPage calls invalidateOptionsMenu so this runs again after a page change.
        FragmentMenu.State state = mMenuFragment.getState();
        if (state == FragmentMenu.State.RECIPES) {
            inflater.inflate(R.menu.edit_recipe_menu, menu);
        } else if (state == FragmentMenu.State.LOG) {
            inflater.inflate(R.menu.menu_log, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.edit_recipe) {
            // Starts the editor with a new empty recipe. The method returns true for every item,
            // handled or not.
            startActivity(EditRecipeActivity.createIntent(getApplicationContext(), RecipeModel.createNew(), EditRecipeActivity.ScreenType.NEW));
        } else if (item.getItemId() == R.id.export) {
            export();
        }
        return true;
    }

    public void scrollToPage(int position) {
        // Switches without animation. The title comes from the menu state, which this method does
        // not change, so callers that change the state must set the title again.
        mPager.setCurrentItem(position, false);
        setTitle();
        // Log and favourites are reloaded on arrival so they show data changed while the page was
        // off screen.
        if (position == MainPagerAdapter.PAGE_LOG) {
            refreshLog();
        } else if (position == MainPagerAdapter.PAGE_FAVOURITES) {
            refreshFavorites();
        }
        invalidateOptionsMenu();
    }

    private void setTitle() {
        getSupportActionBar().setTitle(mMenuFragment.getState().titleResource);
    }

    @Override
    public void onBackPressed() {
        // Back from any other page returns to methods instead of closing. setTitle runs again
        // after setState because scrollToPage read the state before it changed.
        if (mPager.getCurrentItem() != MainPagerAdapter.PAGE_METHODS) {
            scrollToPage(MainPagerAdapter.PAGE_METHODS);
            mMenuFragment.setState(FragmentMenu.State.RECIPES);
            setTitle();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void refresh() {
        // Besides the base refresh, reloads favourites and the log; each part is skipped if its
        // fragment does not exist yet.
        super.refresh();
        refreshFavorites();
        refreshLog();
    }

    public void refreshFavorites() {
        if (mFavourites != null) {
            mFavourites.loadData();
        }
    }

    public void refreshLog() {
        if (mLogFrag != null) {
            mLogFrag.showLog();
        }
    }

    public void export() {
        // Export works only once the log page fragment exists; otherwise the menu action does
        // nothing.
        if (mLogFrag != null) {
            mLogFrag.exportToCsv();
        }
    }

    @Override
    public void onItemClick(MethodModel method, String recipeId) {
        RecipesActivity.start(this, method);
    }

    /**
     * Inner, not static, so its page factories and instantiateItem can set the activity's fragment
     * fields.
     */
    public class MainPagerAdapter extends FragmentPagerAdapter {
        /**
         * The constant values are the pager positions, so their order is the order of the pages.
         */
        public static final int PAGE_METHODS = 0;
        public static final int PAGE_COFFEE = 1;
        public static final int PAGE_FAVOURITES = 2;
        public static final int PAGE_LOG = 3;
        public static final int PAGE_SETTINGS = 4;

        private static final int PAGES_COUNT = 5;

        private Fragment createCoffeePage() {
            mPromotionsFragment = PromotionsFragment.newInstance(shops);
            return mPromotionsFragment;
        }

        private Fragment createMethodsPage() {
            return MethodsFragment.newInstance(false);
        }

        private Fragment createFavouritesPage() {
            mFavourites = FavoritesFragment.newInstance();
            return mFavourites;
        }

        private Fragment createLogPage() {
            mLogFrag = LogFragment.newInstance();
            return mLogFrag;
        }

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter calls this only when the manager holds no fragment for the
         * position. Fragments restored after recreation do not pass through here; instantiateItem
         * sets the activity fields for them.
         */
        @Override
        public Fragment getItem(int position) {
            // getCount is 5, so positions stay within 0 to 4 and the final null is reached only
            // for a value outside those cases.
            switch (position) {
                case PAGE_COFFEE:
                    return createCoffeePage();
                case PAGE_METHODS:
                    return createMethodsPage();
                case PAGE_FAVOURITES:
                    return createFavouritesPage();
                case PAGE_LOG:
                    return createLogPage();
                case PAGE_SETTINGS:
                    return SettingsFragment.newInstance();
            }
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns the fragment the manager already holds or a new one from getItem, so
            // capturing it here covers both created and restored pages.
            Object page = super.instantiateItem(container, position);
            if (page instanceof PromotionsFragment) {
                mPromotionsFragment = (PromotionsFragment) page;
            } else if (page instanceof FavoritesFragment) {
                mFavourites = (FavoritesFragment) page;
            } else if (page instanceof LogFragment) {
                mLogFrag = (LogFragment) page;
            }
            return page;
        }

        // Removes the fragment entirely instead of only detaching it
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing instead of detaching means a page dropped offscreen is built again through
            // getItem when it comes back; nothing happens when the fragment has no manager.
            Fragment fragment = (Fragment) object;
            FragmentManager manager = fragment.getFragmentManager();
            if (manager != null) {
                FragmentTransaction trans = manager.beginTransaction();
                trans.remove(fragment);
                trans.commit();
            }
        }

        @Override
        public int getCount() {
            return PAGES_COUNT;
        }
    }

}
