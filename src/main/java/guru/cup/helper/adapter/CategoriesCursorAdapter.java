/*
 * RecyclerView adapter that shows brewing methods from a cursor as grid tiles, plus one extra slot
 * at position 0. When the inverted-Aeropress option is on, slot 0 shows cursor row 0 as the
 * standard variant, and the Aeropress row shows the inverted variant with its icon turned 180
 * degrees. When the option is off, slot 0 is an invisible, unclickable placeholder. Each tile's
 * parent view carries its MethodModel as a tag and the icon carries the variant string; the click
 * listener set in ViewHolder reads both tags to report a tap.
 */
package guru.cup.helper.adapter;

import android.app.Activity;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import guru.cup.coffee.R;
import guru.cup.db.model.MethodModel;
import guru.cup.helper.interfaces.OnMethodItemClickListener;

public class CategoriesCursorAdapter extends RecyclerView.Adapter<CategoriesCursorAdapter.ViewHolder> {

    /**
     * The tile height is the height passed in divided by this, so a 900 px height gives 300 px
     * tiles.
     */
    private static final int NUMBER_OF_ROWS = 3;

    private final Activity activity;
    private final OnMethodItemClickListener listener;
    private final int mItemHeight;
    /**
     * The adapter reads this cursor only by moving it, and nowhere here is it closed or replaced,
     * so it must stay open while the list is shown.
     */
    private final Cursor mCursorData;
    private final boolean mShowAeropressInverted;

    public CategoriesCursorAdapter(Activity activity, Cursor data, int height, OnMethodItemClickListener listener, boolean showAeropressInverted) {
        mCursorData = data;
        this.activity = activity;
        this.mItemHeight = height / NUMBER_OF_ROWS;
        this.listener = listener;
        this.mShowAeropressInverted = showAeropressInverted;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_item_category, parent, false);

        return new ViewHolder(v, listener);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        if (mCursorData != null) {
            // Slot 0 comes before all cursor rows. It shows data only when the inverted option is
            // on, and then it always reads cursor row 0 and labels it as the standard variant.
            if(position == 0)
            {
                if(mShowAeropressInverted)
                {
                    holder.mParent.setVisibility(View.VISIBLE);
                    holder.mClickHolder.setClickable(true);
                    mCursorData.moveToPosition(0);
                    MethodModel model = new MethodModel(mCursorData);
                    holder.mTitleView.setText(model.getName() + " - " + MethodModel.VARIANT_STANDARD);
                    holder.mImageView.setTag(MethodModel.VARIANT_STANDARD);
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.mParent.getLayoutParams();
                    layoutParams.height = mItemHeight;
                    holder.mParent.setTag(model);
                    holder.mParent.setLayoutParams(layoutParams);
                    holder.mImageView.setImageResource(activity.getResources().getIdentifier("ic_categories_"+model.getId(), "drawable", activity.getPackageName()));
                    holder.mImageView.setRotation(0);
                }
                else
                {
                    // The hidden placeholder keeps its grid cell, so the other tiles keep their
                    // places. Clicks are turned off so the listener, which reads whatever tags a
                    // recycled holder still carries, is not reached.
                    holder.mParent.setVisibility(View.INVISIBLE);
                    holder.mClickHolder.setClickable(false);
                }

            }
            else
            {
                holder.mParent.setVisibility(View.VISIBLE);
                holder.mClickHolder.setClickable(true);
                // Positions after slot 0 are shifted by one, so position 3 reads cursor row 2.
                mCursorData.moveToPosition(position - 1);
                MethodModel model = new MethodModel(mCursorData);
                // Title, rotation and tag are set in both branches because a recycled holder keeps
                // the values from the row it showed last.
                if(model.isAeropress() && mShowAeropressInverted)
                {
                    holder.mTitleView.setText(model.getName() + " - " + MethodModel.VARIANT_INVERTED);
                    holder.mImageView.setRotation(180);
                    holder.mImageView.setTag(MethodModel.VARIANT_INVERTED);
                }
                else
                {
                    holder.mTitleView.setText(model.getName());
                    holder.mImageView.setRotation(0);
                    // A null tag tells the click listener that this tile has no variant.
                    holder.mImageView.setTag(null);
                }
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.mParent.getLayoutParams();
                layoutParams.height = mItemHeight;
                holder.mParent.setTag(model);
                holder.mParent.setLayoutParams(layoutParams);
                // The drawable name is ic_categories_ followed by the method id. getIdentifier
                // returns 0 when no drawable has that name.
                holder.mImageView.setImageResource(activity.getResources().getIdentifier("ic_categories_"+model.getId(), "drawable", activity.getPackageName()));
            }

        }


    }

    @Override
    public int getItemCount() {
        // One more than the cursor row count to make room for slot 0, so 4 methods give 5 items. A
        // null cursor gives 0 items, so onBindViewHolder is never reached.
        return mCursorData != null ? mCursorData.getCount() + 1 : 0;
    }

    // inner class to hold a reference to each item of RecyclerView
    static class ViewHolder extends RecyclerView.ViewHolder {

        View mClickHolder;
        TextView mTitleView;
        View mParent;
        ImageView mImageView;


        ViewHolder(View itemView, final OnMethodItemClickListener listener) {
            super(itemView);
            mTitleView = (TextView) itemView.findViewById(R.id.title);
            mImageView = (ImageView) itemView.findViewById(R.id.method_icon);
            mParent = itemView.findViewById(R.id.parentCircle);
            mClickHolder = itemView;
            // The lambda reads both tags at click time rather than when the holder is built, so it
            // reports what the latest bind stored. The variant passed on may be null.
            itemView.setOnClickListener(v -> listener.onItemClick((MethodModel) mParent.getTag(), (String)mImageView.getTag()));

        }
    }

}
