/*
 * RecyclerView adapter for a swipeable list of recipes. The constructor copies every cursor row
 * into a list of RecipeModel objects up front, so later changes touch only that list and the
 * cursor is not read again. Binding fills each row and wires a tap that goes to the optional
 * listener or opens RecipeActivity. It also wires swipe actions: copy and edit open
 * EditRecipeActivity, delete removes the recipe from the database and the list, and remove clears
 * a favorite, which needs the context to be an ActivityState.
 */
package guru.cup.helper.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;

import guru.cup.coffee.R;
import guru.cup.coffee.recipes.RecipeActivity;
import guru.cup.coffee.recipes.edit.EditRecipeActivity;
import guru.cup.db.DB;
import guru.cup.db.model.RecipeModel;
import guru.cup.helper.Convertor;
import guru.cup.helper.interfaces.OnItemClickListener;
import guru.cup.helper.layout.ActivityState;
import guru.cup.settings.Analytics;

import java.util.ArrayList;
import java.util.List;

public class  RecipesCursorAdapter extends RecyclerView.Adapter<RecipesCursorAdapter.ViewHolder> {

    private Context context;
    private View loader;
    private List<RecipeModel> recipeModels;
    /** Set by the older screens: a tapped recipe goes to it instead of RecipeActivity. */
    private OnItemClickListener<RecipeModel> listener;

    public RecipesCursorAdapter(Context context, Cursor cursor, View loader, OnItemClickListener<RecipeModel> listener) {
        this(context, cursor, loader);
        this.listener = listener;
    }

    /**
     * A null or empty cursor leaves the list empty, so getItemCount returns 0.
     */
    public RecipesCursorAdapter(Context context, Cursor cursor, View loader)
    {
        this.context = context;
        this.loader = loader;
        this.recipeModels = new ArrayList<>();

        if(cursor != null && cursor.getCount()>0)
        {
            // Each row is read by moving the cursor to it, which leaves the cursor positioned on
            // its last row.
            for(int i=0;i<cursor.getCount();i++)
            {
                cursor.moveToPosition(i);
                this.recipeModels.add(new RecipeModel(cursor));
            }
        }


    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_item_recipy, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {


        final RecipeModel model = recipeModels.get(position);
        holder.mTitleView.setText(model.getName());

        // intValue drops any fraction, so sec2min gets whole seconds only.
        holder.mTimeView.setText(Convertor.sec2min(model.getTime().intValue()));

        holder.mIsNew.setVisibility(model.isNew() ? View.VISIBLE : View.GONE);

        holder.mIsUpdated.setVisibility(model.isUpdated() ? View.VISIBLE : View.GONE);

        // The listener is checked at click time. With none set, the tap opens RecipeActivity by
        // recipe id.
        holder.mClicableHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(model);
                } else {
                    RecipeActivity.start(context,model.getId(), true);
                }
            }
        });

        //set method icon
        holder.mMethodView.setImageResource(context.getResources().getIdentifier("ic_categories_" + model.getMethod(), "drawable", context.getPackageName()));
        // Rotation is set in both branches because a recycled holder keeps the last row's
        // rotation. Inverted recipes show the method icon upside down.
        if (model.isInverted()) {
            holder.mMethodView.setRotation(180);
        } else {
            holder.mMethodView.setRotation(0);
        }

        // Only the user's own recipes show the me icon; the same check below shows delete and
        // edit.
        if (model.isMine())
            holder.mMeIcon.setVisibility(View.VISIBLE);
        else
            holder.mMeIcon.setVisibility(View.GONE);

        // SWIPE LOGICS:

        // init swap layout
        holder.mSwipeLayout.setSwipeEnabled(true);

        // show/hide specific tabs
        holder.mRemove.setVisibility(View.GONE);
        // Remove was hidden just above. Copy shows only when the model allows it, and delete and
        // edit show only for the user's own recipes.
        holder.mCopy.setVisibility(model.canBeCopied() ? View.VISIBLE : View.GONE);
        holder.mDelete.setVisibility(model.isMine() ? View.VISIBLE : View.GONE);
        holder.mEdit.setVisibility(model.isMine() ? View.VISIBLE : View.GONE);

        //assign onclick functions
        holder.mCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copy gives the editor the model returned by RecipeModel.copy in COPY mode, while
                // edit below gives it this model itself in EDIT mode.
                Intent i = EditRecipeActivity.createIntent(context, RecipeModel.copy(context, model), EditRecipeActivity.ScreenType.COPY);
                context.startActivity(i);
            }
        });

        holder.mEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = EditRecipeActivity.createIntent(context, model, EditRecipeActivity.ScreenType.EDIT);
                context.startActivity(i);

            }
        });

        holder.mDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

				String recipeId = model.getId();
                // Each delete opens its own writable connection, deletes the single row whose _id
                // matches, and closes the connection.
                DB dbHelper = new DB(context);
                SQLiteDatabase database = dbHelper.getWritableDatabase();

                database.delete("recipes", "_id = ?", new String[]{recipeId});
                database.close();

				// The entry is read for tracking before remove takes it out of the list.
				Analytics.trackEvent(context, Analytics.Event.RECIPE_DELETED, recipeModels.get(position));
                recipeModels.remove(position);
                // notifyDataSetChanged rebinds every row, so each holder's listeners capture their
                // new position and model.
                notifyDataSetChanged();

            }
        });

        holder.mRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast throws ClassCastException if the adapter was built with a context that
                // is not an ActivityState.
                final ActivityState parent = (ActivityState) context;
                model.setFavorite(parent.getDb(), false);

                // With two or more rows, only this row is dropped from the local list. For the
                // last row, parent.refresh() is called and the list is left as it is.
                if (getItemCount() > 1) {
                    recipeModels.remove(position);
                    notifyDataSetChanged();
                } else {
                    parent.refresh();
                }

				Analytics.trackEvent(context, Analytics.Event.RECIPE_FAVORITE_REMOVED, model);
            }
        });


    }

    @Override
    public int getItemCount() {
        // Counts the copied models, not the cursor rows.
        return recipeModels != null ? recipeModels.size() : 0;
    }


    /**
     * Looks up every row view once, when the holder is created, so binding only has to set values
     * and listeners.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView mMethodView;
        TextView mTitleView;
        TextView mTimeView;
        View mIsNew;
        View mIsUpdated;
        SwipeLayout mSwipeLayout;
        View mClicableHolder;
        View mRemove;
        View mDelete;
        View mEdit;
        View mCopy;
        View mMeIcon;

        public ViewHolder(View itemView) {
            super(itemView);
            mMethodView = (ImageView) itemView.findViewById(R.id.method_icon);
            mTitleView = (TextView) itemView.findViewById(R.id.title);
            mTimeView = (TextView) itemView.findViewById(R.id.time);
            mIsNew = itemView.findViewById(R.id.isNew);
            mIsUpdated = itemView.findViewById(R.id.isUpdated);
            mSwipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipeLayout);
            mClicableHolder = itemView.findViewById(R.id.clicableHolder);
            mMeIcon = itemView.findViewById(R.id.recipe_me_icon);

            mRemove = itemView.findViewById(R.id.remove);
            mDelete = itemView.findViewById(R.id.delete);
            mEdit = itemView.findViewById(R.id.edit);
            mCopy = itemView.findViewById(R.id.copy);
        }


    }
}
