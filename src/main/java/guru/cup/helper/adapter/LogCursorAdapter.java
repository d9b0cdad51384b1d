/*
 * Shows log entries from a database cursor in a RecyclerView, turning the cursor row at each
 * position into a LogModel on bind. Edit mode shows an edit icon and a checkbox on each row.
 * Checked log ids collect in a list the caller reads through getSelected, and the edit icon opens
 * ActivityCreateLog with the LogModel. Photos load on an AsyncTask and tapping one opens it in an
 * external viewer.
 */
package guru.cup.helper.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;

import guru.cup.coffee.ActivityCreateLog;
import guru.cup.coffee.CoffeeApplication;
import guru.cup.coffee.R;
import guru.cup.db.model.LogModel;
import guru.cup.helper.ImageHelper;
import guru.cup.settings.Analitics;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LogCursorAdapter extends RecyclerView.Adapter<LogCursorAdapter.ViewHolder> {

    /**
     * Read on every bind and for the item count; this class never closes it, and a null or closed
     * cursor makes onBindViewHolder return early, so a recycled row keeps its old content.
     */
    private Cursor cursorData;
    private Context context;
    /**
     * Made visible when an edit starts; this adapter never hides it again.
     */
    private View loader;
    /**
     * setEditMode only flips this flag, so rows show or hide their edit controls only when the
     * caller rebinds them.
     */
    private boolean editMode = false;
    /**
     * Ids of checked logs; getSelected returns this same list, so the caller sees later clicks and
     * its own changes show up as checkbox state on the next bind.
     */
    private List<Integer> selected = new ArrayList<>();

    public LogCursorAdapter(Context context, Cursor cursorData, View loader) {
        this.cursorData = cursorData;
        this.context = context;
        this.loader = loader;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recyclerview_log_card_view, parent, false);
        // The row's swipe Delete has no handler here, so the row does not swipe.
        ((SwipeLayout) v).setSwipeEnabled(false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        if(cursorData == null || cursorData.isClosed())
            return;
        cursorData.moveToPosition(position);
        final LogModel log = new LogModel(cursorData);

        holder.mTitleView.setText(log.getRecipe().getName());
        // The updated value is in seconds and is scaled to milliseconds for Date, e.g. 86400
        // becomes 86,400,000 ms, one day after the epoch, then formatted with the device's date
        // format.
        holder.mDateView.setText(DateFormat.getDateFormat(context).format(new Date(Long.valueOf(log.getUpdated()) * 1000)));

        if (editMode) {
            holder.mEditLog.setVisibility(View.VISIBLE);
            holder.mCheckBox.setVisibility(View.VISIBLE);
        } else {
            holder.mEditLog.setVisibility(View.GONE);
            holder.mCheckBox.setVisibility(View.GONE);
        }

        // Holders are recycled, so the checkbox state is rebuilt from the selected ids on every
        // bind instead of being kept in the view.
        holder.mCheckBox.setChecked(selected.contains(log.getId()));

        // The listeners read the log from the view tag, so they act on the log last bound to that
        // view.
        holder.mEditLog.setTag(log);
        holder.mCheckBox.setTag(log);

        holder.mEditLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loader.setVisibility(View.VISIBLE);
                Intent intent = new Intent(context, ActivityCreateLog.class);
                intent.putExtra("logId", (LogModel)v.getTag());
                context.startActivity(intent);
            }
        });

        holder.mCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox)v;
                if (cb.isChecked()) {
                    selected.add(((LogModel)v.getTag()).getId());
                }
                else if (selected.indexOf(((LogModel)v.getTag()).getId()) >= 0) {
                    selected.remove(selected.indexOf(((LogModel)v.getTag()).getId()));
                }
            }
        });

        // The icon is looked up by resource name, e.g. method id 3 resolves the drawable
        // "ic_log_method_3" in this package.
        holder.mMethodView.setImageResource(context.getResources().getIdentifier("ic_log_method_"+log.getMethodId(), "drawable", context.getPackageName()));

        if(log.getMessage() != null && log.getMessage().length() > 0)
        {
            holder.mTextView.setText(log.getMessage());
            holder.mTextView.setVisibility(View.VISIBLE);
        }
        else
            holder.mTextView.setVisibility(View.GONE);

        // The media container is hidden only when there is neither a rating nor an image: a rating
        // keeps this false, and an image resets it to false below.
        boolean hideContainer = false;
        if(log.getRating() != null && log.getRating() > 0)
        {
            holder.mRatingView.setVisibility(View.VISIBLE);
            // Rating 4 maps to the drawable "ic_recipe_result_smile_inactive_4"; a null or zero
            // rating takes the else branch.
            int id = context.getResources().getIdentifier("ic_recipe_result_smile_inactive_"+log.getRating(), "drawable", context.getPackageName());
            holder.mRatingView.setImageResource(id);
        } else {
            hideContainer = true;
            holder.mRatingView.setVisibility(View.GONE);
        }

        String imageString = log.getImagePath();
        if(imageString != null && imageString.length() > 0) {
            final Uri path = Uri.parse(imageString);
            // The holder is passed as the third execute argument and kept in vh so onPostExecute
            // can check it on the main thread.
            new AsyncTask<Object, Void, Bitmap>() {
                ViewHolder vh;
                @Override
                protected Bitmap doInBackground(Object... params) {
                    vh = (ViewHolder)params[2];
                    return getBitmap((Context) params[0], (Uri) params[1], 0);
                }
                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    super.onPostExecute(bitmap);
                    // position is the one bound when the task started; if the holder now shows
                    // another row, the bitmap is not set.
                    if(vh.getAdapterPosition() == position) { // we're good - still right this one
                        vh.mScreenView.clearAnimation();
                        vh.mScreenView.setImageBitmap(bitmap);
                    }
                }
                // Retries up to three times after freeing memory
                private Bitmap getBitmap(Context context, Uri imagePath, int count) {
                    Bitmap bitmap = null;
                    try {
                        bitmap = ImageHelper.scaledBitmapUri(context, imagePath, 0.2f);
                    } catch (OutOfMemoryError | FileNotFoundException e) {
                        // Attempts run with count 0, 1, 2 and 3; if the one at 3 fails too, null
                        // is returned, so at most four loads are tried, and a missing file is
                        // retried like running out of memory.
                        if(count < 3) {
                            System.gc();
                            bitmap = getBitmap(context, imagePath, count + 1);
                        }
                    }
                    return bitmap;
                }
            }.execute(context, path, holder);
            holder.mScreenView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPhoto(path);
                }
            });
            holder.mScreenView.setVisibility(View.VISIBLE);
            hideContainer = false;
        } else {
            // Clearing the listener keeps a recycled row from opening the previous log's photo.
            holder.mScreenView.setOnClickListener(null);
            holder.mScreenView.setVisibility(View.GONE);
        }
        holder.mMediaContainer.setVisibility(hideContainer ? View.GONE : View.VISIBLE);
    }

    public List<Integer> getSelected() {
        return selected;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        View mParent;
        ImageView mMethodView;
        TextView mTitleView;
        TextView mDateView;
        TextView mTextView;
        ImageView mScreenView;
        ImageView mRatingView;
        ImageView mEditLog;
        CheckBox mCheckBox;
        RelativeLayout mMediaContainer;

        ViewHolder(View v) {
            super(v);
            mParent = v.findViewById(R.id.parentContainer);
            mMethodView = (ImageView)v.findViewById(R.id.method_category);
            mTitleView = (TextView)v.findViewById(R.id.log_title);
            mDateView = (TextView)v.findViewById(R.id.log_date);
            mTextView = (TextView)v.findViewById(R.id.log_text);
            mScreenView = (ImageView)v.findViewById(R.id.log_image);
            mRatingView = (ImageView)v.findViewById(R.id.rating);
            mEditLog = (ImageView)v.findViewById(R.id.edit_log);
            mCheckBox = (CheckBox)v.findViewById(R.id.checkboxItem);
            mMediaContainer = (RelativeLayout)v.findViewById(R.id.log_media_container);
        }
    }

    @Override
    public int getItemCount() {
        return cursorData != null? cursorData.getCount() : 0;
    }

    public void setEditMode(boolean value) {
        editMode = value;
    }

    /**
     * Opens the log photo in an external image viewer through the FileProvider.
     * @param photoUri
     */
    private void showPhoto(Uri photoUri) {
        // The content URI given here is replaced by the FileProvider URI in setDataAndType below.
        Intent intent = new Intent(Intent.ACTION_VIEW, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        // The authority must match the FileProvider declared for the app; the file comes from the
        // path part of the stored URI.
        Uri contentUri = FileProvider.getUriForFile(context, "guru.cup.coffee", new File(photoUri.getPath()));

        intent.setDataAndType(contentUri, "image/*");

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The context is cast to Activity here, so the adapter must be built with an Activity
        // context or this tap throws ClassCastException.
        Analitics.trackLogEvent(((CoffeeApplication)((Activity)context).getApplication()).getDefaultTracker(), Analitics.Event.LOG_PHOTO_VIEWED, photoUri.toString());
        context.startActivity(intent);
    }
}
