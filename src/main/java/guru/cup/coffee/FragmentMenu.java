/*
 * Runs a bottom tab menu with five tabs, each a LinearLayout whose child 1 is a TextView. A click
 * highlights the tab through setState. It then either scrolls MainActivity's pager to the tab's
 * page or starts the tab's own screen. setState first resets every tab to its inactive icon and
 * colour, so only one tab is highlighted at a time. The discover tab is hidden outside
 * MainActivity, and its badge dot follows a flag saved in PromotionData.
 */
package guru.cup.coffee;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import guru.cup.coffee.promotion.model.PromotionData;

public class FragmentMenu extends Fragment {

  private LinearLayout mRecipesButton;
  private LinearLayout mFavoriteButton;
  private LinearLayout mLogsButton;
  private LinearLayout mMesButton;
  private LinearLayout mDiscoverHolder;
  private ImageView mDiscoverIcon;
  private View mDiscoverDot;

  /**
   * RECIPES is only the stored value; no tab is highlighted until setState is called.
   */
  private State state = State.RECIPES;

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_menu, container, false);

    mDiscoverDot = view.findViewById(R.id.promotion_badge);

    mRecipesButton = (LinearLayout) view.findViewById(R.id.recipes);
    mRecipesButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        setState(State.RECIPES);
        open(MainActivity.MainPagerAdapter.PAGE_METHODS, ActivityMethod.class);
      }
    });

    mFavoriteButton = (LinearLayout) view.findViewById(R.id.favorite);
    mFavoriteButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        setState(State.FAVORITE);
        open(MainActivity.MainPagerAdapter.PAGE_FAVOURITES, ActivityFavorite.class);
      }
    });

    mLogsButton = (LinearLayout) view.findViewById(R.id.log);
    mLogsButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        setState(State.LOG);
        open(MainActivity.MainPagerAdapter.PAGE_LOG, ActivityLog.class);
      }
    });

    mMesButton = (LinearLayout) view.findViewById(R.id.me);
    mMesButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        setState(State.SETTINGS);
        open(MainActivity.MainPagerAdapter.PAGE_SETTINGS, ActivityMe.class);
      }
    });

    mDiscoverIcon = (ImageView) view.findViewById(R.id.discover_icon);
    // The view id is "dicover" as declared in the layout.
    mDiscoverHolder = (LinearLayout) view.findViewById(R.id.dicover);
    mDiscoverHolder.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        setState(State.COFFEE);
        ((MainActivity) getActivity()).scrollToPage(MainActivity.MainPagerAdapter.PAGE_COFFEE);
        // Clicking discover clears the saved badge flag, then refreshes the dot so it hides right
        // away.
        PromotionData.saveShowPromotionBadge(getContext(), false);
        showHideDiscoveryBadge();
      }
    });

    // The older screens that host this menu have no coffee page.
    if (!(getActivity() instanceof MainActivity)) {
      mDiscoverHolder.setVisibility(View.GONE);
    }

    return view;
  }

  /**
   * In MainActivity a tab scrolls to its page; in the older screens it opens the tab's screen,
   * unless that screen is the one shown.
   */
  private void open(int page, Class<? extends Activity> screen) {
    if (getActivity() instanceof MainActivity) {
      ((MainActivity) getActivity()).scrollToPage(page);
    } else if (!screen.isInstance(getActivity())) {
      startActivity(new Intent(getActivity(), screen));
    }
  }

  public State getState() {
    return state;
  }

  /**
   * Children 0 and 1 of each tab are cast to ImageView and TextView, so the layout must keep that
   * order.
   */
  public void setState(State state) {
    disableAllItems();
    this.state = state;
    switch (state) {
      case RECIPES:
        ((ImageView)mRecipesButton.getChildAt(0)).setImageResource(R.drawable.ic_tab_recipes_active);
        ((TextView)mRecipesButton.getChildAt(1)).setTextColor(ContextCompat.getColor(getContext(), R.color.lightBlueColor));
        break;
      case COFFEE:
        // The discover icon is set through mDiscoverIcon, not through child 0 of its holder.
        mDiscoverIcon.setImageResource(R.drawable.ic_tab_discover_active);
        ((TextView)mDiscoverHolder.getChildAt(1)).setTextColor(ContextCompat.getColor(getContext(), R.color.lightBlueColor));
        break;
      case FAVORITE:
        ((ImageView)mFavoriteButton.getChildAt(0)).setImageResource(R.drawable.ic_tab_favourites_active);
        ((TextView)mFavoriteButton.getChildAt(1)).setTextColor(ContextCompat.getColor(getContext(), R.color.lightBlueColor));
        break;
      case LOG:
        ((ImageView)mLogsButton.getChildAt(0)).setImageResource(R.drawable.ic_tab_log_active);
        ((TextView)mLogsButton.getChildAt(1)).setTextColor(ContextCompat.getColor(getContext(), R.color.lightBlueColor));
        break;
      case SETTINGS:
        ((ImageView)mMesButton.getChildAt(0)).setImageResource(R.drawable.ic_tab_settings_active);
        ((TextView)mMesButton.getChildAt(1)).setTextColor(ContextCompat.getColor(getContext(), R.color.lightBlueColor));
        break;
    }
  }

  /**
   * This can show the discover tab again after onCreateView hid it, and it also refreshes the
   * badge.
   */
  public void showDiscoveryButton(boolean isActive) {
    if (isActive) {
      mDiscoverHolder.setVisibility(View.VISIBLE);
    } else {
      mDiscoverHolder.setVisibility(View.GONE);
    }
    showHideDiscoveryBadge();
  }

  private void showHideDiscoveryBadge() {
    if (PromotionData.shouldShowPromotionBadge(getContext())) {
      mDiscoverDot.setVisibility(View.VISIBLE);
    } else {
      mDiscoverDot.setVisibility(View.GONE);
    }
  }

  /**
   * Runs the discover click listener, which casts the host to MainActivity, so it only works
   * there.
   */
  public void performClickOnDiscovery() {
    mDiscoverHolder.performClick();
  }

  private void disableAllItems() {
    disableItem(mRecipesButton, R.drawable.ic_tab_recipes_inactive);
    disableItem(mFavoriteButton, R.drawable.ic_tab_favourites_inactive);
    disableItem(mLogsButton,R.drawable.ic_tab_log_inactive);
    disableItem(mMesButton, R.drawable.ic_tab_settings_inactive);
    disableItem(mDiscoverHolder, R.drawable.ic_tab_discover_inactive);
    mDiscoverIcon.setImageResource(R.drawable.ic_tab_discover_inactive);
  }

  private void disableItem(LinearLayout tab, int resource) {
    // Child 0 is checked first because the discover holder's first child may not be an ImageView;
    // disableAllItems sets that icon separately.
    if (tab.getChildAt(0) instanceof ImageView) {
      ((ImageView) tab.getChildAt(0)).setImageResource(resource);
    }
    ((TextView) tab.getChildAt(1)).setTextColor(ContextCompat.getColor(getContext(), R.color.menu_color));
  }

  public enum State {
    RECIPES(R.string.menu_recipes),
    FAVORITE(R.string.menu_favorite),
    LOG(R.string.menu_log),
    SETTINGS(R.string.menu_me),
    COFFEE(R.string.menu_coffee);

    /**
     * A string resource id for the tab title, stored but not read in this file.
     */
    int titleResource;
    State(int titleResource) {
      this.titleResource = titleResource;
    }
  }
}
