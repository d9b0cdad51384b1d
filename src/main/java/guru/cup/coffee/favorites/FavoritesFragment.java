/*
 * Shows the user's favourite recipes, plus up to three of the most used recipes, in a list with
 * sticky section headers. Each resume runs DBLoader: in the background it opens a new DB helper,
 * replaces the favourite and most-used cursors, and queries both again. Back on the main thread it
 * closes the previous helper, shows a "no favourites" footer when needed and builds a new
 * FavouritesListAdapter. The adapter copies the cursor rows into a ListItem list, with most-used
 * items first and favourites after, and groups them under headers by item type. Swiping a
 * favourite reveals a remove action, which clears its favourite flag and either redraws the list
 * in place or asks the host activity to refresh.
 */
package guru.cup.coffee.favorites;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;

import guru.cup.coffee.MainActivity;
import guru.cup.coffee.R;
import guru.cup.coffee.recipes.RecipeActivity;
import guru.cup.db.DB;
import guru.cup.db.LogContract;
import guru.cup.db.RecipesContract;
import guru.cup.db.model.RecipeModel;
import guru.cup.helper.Convertor;
import guru.cup.helper.layout.ActivityState;
import guru.cup.settings.Analytics;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class FavoritesFragment extends Fragment {
    private StickyListHeadersListView mFavoriteList;
    /**
     * Favourite-recipes cursor, shared by the background task and the adapter it feeds; the next
     * load closes it and replaces it.
     */
    private Cursor favorite;
    private View mLoader;
    /**
     * Most-used cursor, read by the adapter column 0 as a recipe uuid; it is closed and replaced
     * on each load like the favourites cursor.
     */
    private Cursor mostUsed;
    /**
     * Helper opened by the latest load; each new load keeps the old one in DBLoader.previousDb so
     * it can close it later.
     */
    private DB db;
    private View mEmptyListLL;
    /**
     * The "no favourites" footer currently attached, if any; it is removed before each rebuild so
     * the list never stacks two of them.
     */
    private View mEmptyFooter;

    public static FavoritesFragment newInstance(){
        return new FavoritesFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.activity_favorite, null);
        mLoader = view.findViewById(R.id.loader);
        mLoader.setVisibility(View.GONE);
        mFavoriteList = (StickyListHeadersListView)view.findViewById(R.id.favoriteList);
        mEmptyListLL = view.findViewById(R.id.empty_listLL);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume lets favourite changes made on other screens show up when the
        // user returns.
        loadData();
    }

    public void loadData(){
        // The activity is passed as the Context that doInBackground receives as contexts[0].
        new DBLoader().execute(getActivity());
    }

    private class DBLoader extends AsyncTask<Context, Void, Boolean> {
        private DB previousDb;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(final Context... contexts) {
            // Bound into "favorite >= ?", so only rows whose favorite value is 1 or more are
            // selected.
            final String[] args = new String[] {"1"};

            final Context context = contexts[0];
            // The previous load's helper is kept open here, as that load may still be reading its
            // cursors on the main thread; onPostExecute closes it.
            previousDb = db;
            db = new DB(context);
            final SQLiteDatabase sqLiteDatabase = db.getReadableDatabase();
            if (favorite != null) {
                favorite.close();
            }
            favorite = sqLiteDatabase.query("recipes", RecipesContract.Recipes.defaultProjections, "favorite >= ? ", args, null, null, "_id  ASC ");

            if (mostUsed != null) {
                mostUsed.close();
            }
            // The adapter reads column 0 of each row from this query as a recipe uuid.
            mostUsed = sqLiteDatabase.rawQuery(LogContract.getSqlSelectLogRecipesUsed(), null);
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            super.onPostExecute(result);
            if (previousDb != null) {
                previousDb.close();
            }

            // When the fragment is no longer attached there is no context for views, so the UI
            // step is skipped; the cursors stay open until the next load replaces them.
            if(getContext() == null){
                return;
            }

            if(mEmptyFooter != null){
                mFavoriteList.removeFooterView(mEmptyFooter);
            }
            // A count of zero favourites adds the footer; most-used rows, if any, are still shown
            // above it.
            if(favorite.getCount() <= 0) {
                mEmptyFooter = LayoutInflater.from(getContext()).inflate(R.layout.recycler_view_item_no_favourite, null);
                mFavoriteList.addFooterView(mEmptyFooter);
                mEmptyFooter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                    }
                });
            }
            MainActivity mainActivity = (MainActivity)getActivity();
            // The cast requires the host to be MainActivity; the adapter resolves most-used uuids
            // through that activity's database rather than this loader's helper.
            final FavouritesListAdapter adapter = new FavouritesListAdapter(getContext(), favorite, mostUsed, mLoader, mainActivity.getDb());
            mFavoriteList.setAdapter(adapter);
        }

    }

    /**
     * Adapter for a StickyListHeadersListView; it uses the header id to decide where one section
     * ends and the next begins.
     */
    public class FavouritesListAdapter extends BaseAdapter implements  StickyListHeadersAdapter {
        private List<ListItem> items;
        private Context context;
        private boolean containsMostUsed;
        private View loader;
        private LayoutInflater inflater;


        /**
         * Copies all rows eagerly into items, so the adapter no longer depends on cursor positions
         * after construction. For example, if the most-used query returns 5 rows, only rows 0 to 2
         * are looked up, and any of them whose RecipeModel has an empty id are skipped, so fewer
         * than three may appear.
         */
        public FavouritesListAdapter(final Context context, final Cursor favorites, final Cursor mostUsed, final View loader, final SQLiteDatabase sqLiteDatabase) {
            this.inflater = LayoutInflater.from(context);
            this.loader = loader;
            this.context = context;
            RecipeModel recipe;

            items = new ArrayList<ListItem>();
            // at most three most used recipes are listed
            if (mostUsed != null && mostUsed.getCount() > 0) {
                for (int i = 0; i < mostUsed.getCount() && i < 3; i++) {
                    mostUsed.moveToPosition(i);
                    final String recipeUuid = mostUsed.getString(0);
                    recipe = new RecipeModel(sqLiteDatabase, recipeUuid);
                    if (!TextUtils.isEmpty(recipe.getId())) {
                        final ListItem listItem = new ListItem();
                        listItem.type = ListItem.ITEM_MOST_USED;
                        listItem.mostUsed = recipe;
                        items.add(listItem);
                    }
                }
            }


            if(favorites != null && favorites.getCount() > 0) {
                for (int i = 0; i < favorites.getCount(); i++) {
                    favorites.moveToPosition(i);
                    // Builds the model from the cursor's current row, which is why moveToPosition
                    // must come first.
                    recipe = new RecipeModel(favorites);
                    final ListItem listItem = new ListItem();
                    listItem.type = ListItem.ITEM_FAVOURITE;
                    listItem.favourite = recipe;
                    items.add(listItem);
                }
            }
        }


        @Override
        public View getHeaderView(final int position, View convertView, final ViewGroup parent) {
            HeaderViewHolder holder;
            if (convertView == null) {
                holder = new HeaderViewHolder();
                convertView = inflater.inflate(R.layout.listview_settings_header, parent, false);

                holder.text = (TextView) convertView.findViewById(R.id.mainTextTV);
                convertView.setTag(holder);
            } else {
                holder = (HeaderViewHolder) convertView.getTag();
            }
            // Header text follows the type of the first item in the section.
            if (getItem(position).type == ListItem.ITEM_FAVOURITE) {
                holder.text.setText(R.string.activity_favorite_title);
            } else {
                holder.text.setText(R.string.activity_favorite_most_used);
            }
            return convertView;
        }

        @Override
        public long getHeaderId(final int position) {
            // Returns 1 for most used and 2 for favourites. Consecutive items with the same id
            // share one header, which works because the constructor adds every most-used item
            // before any favourite.
            return getItem(position).type;
        }

        public class ListItem {
            static final int ITEM_MOST_USED = 1;
            static final int ITEM_FAVOURITE = 2;
            int type;
            RecipeModel favourite;
            RecipeModel mostUsed;
        }

        class HeaderViewHolder {
            TextView text;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public ListItem getItem(final int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(final int position) {

            // Positions serve as ids because items has no stable key of its own.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.recycler_view_item_recipy, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final ListItem item = getItem(position);
            RecipeModel recipe ;
            // Only the field that matches the item's type is set, so the recipe is picked by type.
            if(item.type == ListItem.ITEM_FAVOURITE) {
                recipe = item.favourite;
            } else {
                recipe = item.mostUsed;
            }

            holder.mTitleView.setText(recipe.getName());
            // The recipe time is held in seconds and converted for display by Convertor.sec2min.
            holder.mTimeView.setText(Convertor.sec2min(recipe.getTime().intValue()));

            holder.mIsNew.setVisibility(recipe.isNew() ? View.VISIBLE : View.GONE);
            holder.mIsUpdated.setVisibility(recipe.isUpdated() ? View.VISIBLE : View.GONE);


            final RecipeModel model = recipe;
            // Views are recycled, so both click listeners are replaced on every bind to point at
            // the current row's model.
            holder.mClicableHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    final Intent intent = new Intent(FavouritesListAdapter.this.context, RecipeActivity.class);
                    intent.putExtra("recipeId", model.getId());
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    FavouritesListAdapter.this.context.startActivity(intent);
                }
            });


            final Resources resources = context.getResources();
            // Builds the drawable name from the brewing method; for example, method "v60" gives
            // "ic_categories_v60". getIdentifier returns 0 when no drawable with that name exists.
            final int resourceId = resources.getIdentifier("ic_categories_" + recipe.getMethod(), "drawable", context.getPackageName());
            holder.mMethodView.setImageResource(resourceId);
            // Rotation is set in both branches because a recycled view may still be rotated 180
            // degrees from an inverted recipe shown earlier.
            if(recipe.isInverted()){
                holder.mMethodView.setRotation(180);
            }else{
                holder.mMethodView.setRotation(0);
            }

            // Only favourites can be swiped, so most-used rows never reveal the remove action.
            holder.mSwipeLayout.setSwipeEnabled(item.type == ListItem.ITEM_FAVOURITE);

            holder.mRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The adapter's context must be an ActivityState, because its database and
                    // refresh() are used here.
                    final ActivityState activityState = (ActivityState) context;
                    model.setFavorite(activityState.getDb(), false);
                    // The position is the one captured at bind time; notifyDataSetChanged rebinds
                    // the rows, so the listeners get fresh positions afterwards.
                    items.remove(position);
                    // Favourites come last, so one is left while the last item is a favourite;
                    // otherwise the reload shows the "no favourites" message.
                    if (!items.isEmpty() && items.get(items.size() - 1).type == ListItem.ITEM_FAVOURITE) {
                        FavouritesListAdapter.this.notifyDataSetChanged();
                    } else {

                        activityState.refresh();
                    }

                    Analytics.trackEvent(getContext(), Analytics.Event.RECIPE_FAVORITE_REMOVED, model);
                }
            });
            // The shared row layout also has edit, delete and copy actions, which this list does
            // not offer.
            holder.mEdit.setVisibility(View.GONE);
            holder.mDelete.setVisibility(View.GONE);
            holder.mCopy.setVisibility(View.GONE);
            if(recipe.isMine()){
                holder.mMeIcon.setVisibility(View.VISIBLE);
            } else {
                holder.mMeIcon.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Extends RecyclerView.ViewHolder only to hold the row's views; here it is stored with
         * setTag and reused by a ListView.
         */
        class ViewHolder extends RecyclerView.ViewHolder{
            ImageView mMethodView;
            TextView mTitleView;
            TextView mTimeView;
            View mIsNew;
            View mIsUpdated;
            SwipeLayout mSwipeLayout;
            View mRemove;
            View mClicableHolder;
            View mMeIcon;
            View mDelete;
            View mEdit;
            View mCopy;

            public ViewHolder(final View view) {
                super(view);
                mMethodView = (ImageView)view.findViewById(R.id.method_icon);
                mTitleView = (TextView)view.findViewById(R.id.title);
                mTimeView = (TextView)view.findViewById(R.id.time);
                mIsNew = view.findViewById(R.id.isNew);
                mIsUpdated = view.findViewById(R.id.isUpdated);
                mSwipeLayout = (SwipeLayout)view.findViewById(R.id.swipeLayout);
                mRemove = view.findViewById(R.id.remove);
                mClicableHolder = view.findViewById(R.id.clicableHolder);
                mMeIcon = view.findViewById(R.id.recipe_me_icon);
                mRemove = view.findViewById(R.id.remove);
                mDelete = view.findViewById(R.id.delete);
                mEdit = view.findViewById(R.id.edit);
                mCopy = view.findViewById(R.id.copy);
            }
        }
    }
}
