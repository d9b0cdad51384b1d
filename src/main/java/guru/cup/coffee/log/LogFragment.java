/*
 * Shows the user's brewing log as a list grouped by month, under a header that sums the coffee
 * used and shows the most used methods, and can export the log to a CSV file for sharing. showLog
 * runs a query on the activity's database, keeps the cursor in a field and builds or refreshes
 * LogAdapter, which copies rows into LogModel objects; refreshCoffee then fills the header.
 * Deleting a row from the adapter writes to the database and then either updates the list in place
 * or reloads through showLog. exportToCsv reads the same cursor field, so it reflects the last
 * load or delete.
 */
package guru.cup.coffee.log;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import au.com.bytecode.opencsv.CSVWriter;

import com.bumptech.glide.Glide;
import com.daimajia.swipe.SwipeLayout;

import guru.cup.coffee.CreateLogActivity;
import guru.cup.coffee.MainActivity;
import guru.cup.coffee.R;
import guru.cup.db.LogContract;
import guru.cup.db.model.LogModel;
import guru.cup.helper.Convertor;
import guru.cup.helper.SharedPreferencesHelper;
import guru.cup.helper.layout.ActivityState;
import guru.cup.settings.Analytics;
import guru.cup.settings.Settings;

import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class LogFragment extends Fragment implements View.OnClickListener {

    /**
     * Request code for opening a log entry in CreateLogActivity; onActivityResult reloads the list
     * only for this code together with RESULT_OK.
     */
    static final int ACTIVITY_DETAIL = 1;
    /**
     * The hosting activity, cast in onCreateView; every query and delete here goes through its
     * getDb().
     */
    ActivityState mActivity;
    // Log
    private Cursor data;
    private LogAdapter mAdapter;
    private StickyListHeadersListView mLogList;
    private Button mButton, mButtonDelete;
    /**
     * Summary header above the list; it is replaced on each showLog and read by refreshCoffee, so
     * refreshCoffee must run only after showLog has set it.
     */
    private View mHeader;
    /**
     * Overlay shown when a log entry is opened and hidden again in onResume when the user comes
     * back.
     */
    private View mLoader;
    private View mEmpty;

    public static LogFragment newInstance() {
        return new LogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity = ((ActivityState) getActivity());

        View view = inflater.inflate(R.layout.activity_log, null);

        mLoader = view.findViewById(R.id.loader);
        mLogList = (StickyListHeadersListView) view.findViewById(R.id.logList);
        mButton = (Button) view.findViewById(R.id.button_recipe);
        mEmpty = view.findViewById(R.id.empty_container_list);
        mButtonDelete = (Button) view.findViewById(R.id.delete_items);

        mButton.setOnClickListener(this);
        mButtonDelete.setOnClickListener(this);

        // Show log if exist
        showLog();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hides the loading overlay that a list item click shows before it starts
        // CreateLogActivity.
        mLoader.setVisibility(View.GONE);
    }

    public void showLog() {
        // The cursor is kept in a field because exportToCsv reads it later; the one it replaces
        // is closed.
        if (data != null) {
            data.close();
        }
        // Rows joined with their recipes; the same query is run again after a delete so that the
        // export cursor matches the database.
        data = mActivity.getDb().rawQuery(LogContract.getSqlSelectLogWithRecipe(), null);

        if (data != null && data.getCount() > 0) {
            mEmpty.setVisibility(View.GONE);
            mLogList.setVisibility(View.VISIBLE);

            data.moveToFirst();

            // The previous header is removed first; without this each reload would stack another
            // header above the list.
            if (mHeader != null) {
                mLogList.removeHeaderView(mHeader);
            }

            mHeader = LayoutInflater.from(getContext()).inflate(R.layout.me_part, null);
            mHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Preventing clicks on log
                }
            });
            mLogList.addHeaderView(mHeader);

            // Adapter work is posted to the list's message queue so it runs after the current
            // pass; the first load creates the adapter and later loads rebuild its copied models
            // from the new cursor.
            mLogList.post(new Runnable() {
                @Override
                public void run() {
                    if (mAdapter == null) {
                        LogAdapter adapter = new LogAdapter(getContext(), data, mLoader);
                        mLogList.setAdapter(adapter);

                        mAdapter = adapter;
                    } else {
                        mAdapter.loadData(data);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });

            // Calculate coffee
            refreshCoffee();
        } else {
            // With a null cursor or no rows the empty placeholder replaces the list, and the
            // header totals are not recalculated.
            mEmpty.setVisibility(View.VISIBLE);
            mLogList.setVisibility(View.GONE);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case ACTIVITY_DETAIL:
                // A positive result from the detail screen means the entry may have changed, so
                // the list and header are rebuilt; other results leave them as they are.
                if (resultCode == Activity.RESULT_OK) {
                    showLog();
                }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Only the recipe button is handled; the delete button is registered too but matches
            // no case here.
            case R.id.button_recipe:
                ((MainActivity) getActivity()).scrollToPage(MainActivity.MainPagerAdapter.PAGE_METHODS);

                break;
        }
    }

    /**
     * Both steps write into mHeader, so this needs showLog to have inflated it first.
     */
    private void refreshCoffee() {
        // Calculate me - frequent methods
        calculateMethod(mHeader);

        // Calculate coffee
        TextView coffeeConsumedTV = (TextView) mHeader.findViewById(R.id.coffee_consumed);
        calculateCoffee(coffeeConsumedTV);
    }

    /**
     * Sums the coffee amount of the log rows the query returns for the stored check time,
     * converting each row's unit to the measure chosen in Settings, then stores the total, the
     * time and the measure and shows the total followed by the unit.
     */
    private void calculateCoffee(TextView coffeeConsumedTV) {
        String currentMeasure = Settings.getCoffeeMeasure(getContext());

        // Cleans shared preferences for coffee if exists
        SharedPreferencesHelper.removeInt(getContext(), "lastCheckKey");
        SharedPreferencesHelper.removeFloat(getContext(), "logCoffeeValue");
        SharedPreferencesHelper.removeString(getContext(), "logCoffeeMeasure");

        // Load init values
        Integer lastCheck = SharedPreferencesHelper.getInt(getContext(), "lastCheckKey", -1);
        Float coffee = SharedPreferencesHelper.getFloat(getContext(), "logCoffeeValue", 0f);
        String previousMeasure = SharedPreferencesHelper.getString(getContext(), "logCoffeeMeasure", currentMeasure);

        // The check time is passed as the single query argument, as text.
        Cursor dataCoffeValues = mActivity.getDb().rawQuery(LogContract.getSqlSelectLogCoffeeAfter(), new String[]{lastCheck.toString()});

        if (previousMeasure != currentMeasure) {
            coffee = Convertor.convert(previousMeasure, currentMeasure, coffee);
        }

        if (dataCoffeValues != null) {
            if (dataCoffeValues.getCount() > 0) {
                dataCoffeValues.moveToFirst();

                do {
                    String coffeeText = dataCoffeValues.getString(dataCoffeValues.getColumnIndex("coffee"));

                    // Empty texts are skipped; the rest are read as an amount and a unit separated
                    // by a space, with a comma allowed as the decimal mark.
                    if (coffeeText.length() > 0) {
                        coffeeText = coffeeText.replace(",", ".");
                        String[] splitedCoffee = coffeeText.split(" ");

                        // Convert coffee values to set measure value
                        try {
                            // Worked example: "18,5 g" becomes "18.5 g" and splits into "18.5" and
                            // "g", and 18.5 grams converted to the current measure is added to the
                            // total. A number that fails to parse drops only that row.
                            coffee = coffee + Convertor.convert(splitedCoffee[1], currentMeasure, Float.parseFloat(splitedCoffee[0].replace(",", ".")));
                        } catch (NumberFormatException e) {
                        }
                    }

                } while (dataCoffeValues.moveToNext());
            }

            // Close the cursor
            dataCoffeValues.close();
        }

        // The check time is stored in whole seconds since the epoch, the same unit as a log's
        // created value.
        SharedPreferencesHelper.putInt(getContext(), "lastCheckKey", Math.round(System.currentTimeMillis() / 1000));
        SharedPreferencesHelper.putFloat(getContext(), "logCoffeeValue", coffee);
        SharedPreferencesHelper.putString(getContext(), "logCoffeeMeasure", currentMeasure);

        // The total is formatted for the default locale and the unit is added with no space, so in
        // an English locale 18.5 with unit g shows as 18.5g.
        coffeeConsumedTV.setText(NumberFormat.getInstance().format(coffee) + currentMeasure);
    }

    /**
     * Fills the header's method slots in row order: the row at cursor position n sets the image
     * view named me_method_(n+1)_image to the drawable named ic_me_method_ followed by that row's
     * methodId.
     */
    private void calculateMethod(View headerView) {
        Cursor dataMethod = mActivity.getDb().rawQuery(LogContract.getSqlSelectLogMethodsUsed(), null);

        if (dataMethod != null && dataMethod.getCount() > 0) {
            dataMethod.moveToFirst();

            do {
                int methodIconId = getResources().getIdentifier("ic_me_method_" + dataMethod.getString(dataMethod.getColumnIndex("methodId")), "drawable", getActivity().getPackageName());
                ImageView imageView = (ImageView) headerView.findViewById(getResources().getIdentifier("me_method_" + (dataMethod.getPosition() + 1) + "_image", "id", getActivity().getPackageName()));

                // Rows beyond the slots that the header layout defines find no view and are
                // skipped.
                if (imageView != null) {
                    imageView.setImageResource(methodIconId);
                }
            } while (dataMethod.moveToNext());
        }

        // Closed even when the query returned no rows.
        if (dataMethod != null) {
            dataMethod.close();
        }
    }

    /**
     * Writes every row of the current cursor to a semicolon-separated file under the app's files
     * directory, then opens a share chooser; a toast is shown instead if no file exists.
     */
    public void exportToCsv() {
        Calendar now = Calendar.getInstance();
        // Day, month and four-digit year with no separators, so all exports made on one day share
        // a file name.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("ddMMyyyy");

        String date = dateFormatter.format(now.getTime());

        CSVWriter csvWrite = null;
        File f = null;

        try {
            // mkdir creates only this one folder, inside the app's private files directory.
            File files = new File(getContext().getFilesDir() + File.separator + "Logs");

            if (!files.exists()) {
                files.mkdir();
            }

            f = new File(files, "/coffee_guru_log_" + date + ".csv");
            // createNewFile does nothing if the file already exists; the FileWriter below
            // truncates it, so a later export on the same day replaces the earlier one.
            f.createNewFile();

            // Semicolon separator, every field in '"' quotes (so a ';' in a note stays inside its
            // field), '"' as escape, "\n" line ends.
            csvWrite = new CSVWriter(new FileWriter(f), ';', CSVWriter.DEFAULT_QUOTE_CHARACTER, '"', "\n");
            csvWrite.writeNext(new String[]{"Timestamp", "Date", "Time", "Latitude", "Longitude", "Method", "Recipe", "Coffee", "Score (out of 5)", "Note"});

            // Rows come from the cursor loaded by showLog or after a delete. The adapter holds its
            // own copies, so moving this cursor does not change the list.
            if (data != null) {
                if (data.moveToFirst()) {
                    do {
                        csvWrite.writeNext(new LogModel(data).getCsvData());
                    } while (data.moveToNext());
                }

                csvWrite.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The check only tests that the file exists, so a failure after it was created still
        // shares whatever had been written.
        if (f != null && f.exists()) {
            // Get URI of file
            Uri uri = FileProvider.getUriForFile(getContext(), "guru.cup.coffee", f);

            // Launch intent to share file
            Intent intent = new Intent(Intent.ACTION_SEND);

            intent.setType("application/csv");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_TEXT, "Coffee log export");
            startActivity(Intent.createChooser(intent, "Share Coffee log export"));
        } else {
            Toast.makeText(getContext(), "Problem during export", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Backs the sticky list with LogModel copies taken from a cursor, so the rows do not depend on
     * that cursor staying open; headers group rows by year and month of creation.
     */
    public class LogAdapter extends BaseAdapter implements StickyListHeadersAdapter {

        private List<LogModel> logModels;
        private LayoutInflater inflater;
        private View loader;
        private Context context;

        public LogAdapter(Context context, Cursor data, View loader) {
            inflater = LayoutInflater.from(context);
            this.loader = loader;
            this.context = context;

            loadData(data);
        }

        /**
         * Rebuilds the list from scratch by moving the cursor to each position in turn; an empty
         * cursor gives an empty list, and otherwise the cursor is left on its last row.
         */
        private void loadData(Cursor data) {
            logModels = new ArrayList<>();

            for (int i = 0; i < data.getCount(); i++) {
                data.moveToPosition(i);

                final LogModel log = new LogModel(data);

                logModels.add(log);
            }
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return logModels.size();
        }

        @Override
        public LogModel getItem(int i) {
            return logModels.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, so ids shift when a row is removed.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.recyclerview_log_card_view, parent, false);
                holder = new ViewHolder(convertView);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // A recycled row may have been left swiped open, so it is closed without animation
            // before it is bound again.
            holder.mSwipeLayout.close(false);

            final LogModel log = getItem(position);
            // Captured for the delete handler, which removes this index from logModels.
            final int p = position;

            // Recipe
            holder.mTitleView.setText(log.getRecipe().getName());

            // Date
            Date date = new Date(Long.valueOf(log.getCreated()) * 1000L);
            // created holds seconds, so it is multiplied by 1000 for Date above; the text uses a
            // long date and a short time in the device locale.
            DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);

            holder.mDateView.setText(dateFormat.format(date));

            // method icon
            holder.mMethodView.setImageResource(context.getResources().getIdentifier("ic_categories_" + log.getMethodId() + "_black", "drawable", context.getPackageName()));

            // Message
            if (log.getMessage() != null && log.getMessage().length() > 0) {
                holder.mTextView.setText(log.getMessage());
                holder.mTextView.setVisibility(View.VISIBLE);
            } else {
                holder.mTextView.setVisibility(View.GONE);
            }

            // Rating
            if (log.getRating() != null && log.getRating() > 0) {
                holder.mRatingView.setVisibility(View.VISIBLE);

                // A rating of 3 loads the drawable named ic_recipe_result_smile_inactive_3; a null
                // or zero rating hides the icon but keeps its space.
                int resource = context.getResources().getIdentifier("ic_recipe_result_smile_inactive_" + log.getRating(), "drawable", context.getPackageName());
                holder.mRatingView.setImageResource(resource);
            } else {
                holder.mRatingView.setVisibility(View.INVISIBLE);
            }

            // Image
            String imagePath = log.getImagePath();

            // Only rows with a stored image path show a picture; otherwise the old listener is
            // cleared so a recycled view cannot open another row's photo.
            if (!TextUtils.isEmpty(imagePath)) {
                Uri uri = Uri.parse(imagePath);

                Glide.with(context)
                        .load(uri)
                        .centerCrop()
                        .placeholder(R.color.midWhite)
                        .into(holder.mScreenView);

                holder.mScreenView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showPhoto(Uri.parse(log.getImagePath()));
                    }
                });
                holder.mScreenView.setVisibility(View.VISIBLE);
            } else {
                holder.mScreenView.setOnClickListener(null);
                holder.mScreenView.setVisibility(View.GONE);
            }

            // On item click
            holder.mClickHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Show loading screen
                    loader.setVisibility(View.VISIBLE);

                    // Start activity and open selected log detail
                    Intent i = new Intent(context, CreateLogActivity.class);
                    // The whole LogModel is passed as the extra, so it has to be a type Intent can
                    // carry, such as Serializable or Parcelable.
                    i.putExtra("logId", log);

                    // Started from the fragment, so the result comes back to its onActivityResult
                    // with ACTIVITY_DETAIL.
                    startActivityForResult(i, ACTIVITY_DETAIL);
                }
            });

            // On delete
            holder.mDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Delete row from db
                    mActivity.getDb().execSQL(LogContract.getSqlDeleteLogItems(log.getId().toString()));

                    // Tracked with the recipe of the deleted entry, which the handler captured
                    // when the row was bound.
                    Analytics.trackEvent(getContext(), Analytics.Event.LOG_DELETED, log.getRecipe());

                    // With more than one row, the entry is removed locally, the export cursor is
                    // reloaded and the header totals are recomputed. Deleting the last row reloads
                    // through showLog, which shows the empty state.
                    if (getCount() > 1) {
                        data.close();
                        data = mActivity.getDb().rawQuery(LogContract.getSqlSelectLogWithRecipe(), null);
                        logModels.remove(p);
                        notifyDataSetChanged();

                        refreshCoffee();
                    } else {
                        showLog();
                    }

                    // Refresh recipes
                    ((MainActivity) getActivity()).refreshFavorites();
                }
            });

            return convertView;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            HeaderViewHolder holder;

            if (convertView == null) {
                holder = new HeaderViewHolder();
                convertView = inflater.inflate(R.layout.listview_settings_header, parent, false);
                holder.text = (TextView) convertView.findViewById(R.id.mainTextTV);
                convertView.setTag(holder);
            } else {
                holder = (HeaderViewHolder) convertView.getTag();
            }

            // Set header name
            final LogModel log = getItem(position);

            // Same year shows the month name only, other years add the year, both in the default
            // locale.
            Date date = new Date(Long.valueOf(log.getCreated()) * 1000L);

            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            Calendar now = Calendar.getInstance();

            String monthName;
            if (cal.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
                monthName = new SimpleDateFormat("MMMM", Locale.getDefault()).format(date);
            } else {
                monthName = new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(date);
            }

            holder.text.setText(monthName);

            return convertView;
        }

        // Set header id
        @Override
        public long getHeaderId(int position) {
            final LogModel log = getItem(position);

            // Headers are grouped by year and month of creation
            Date date = new Date(Long.valueOf(log.getCreated()) * 1000L);

            Calendar cal = Calendar.getInstance();
            cal.setTime(date);

            // January is month 0, so every month of every year gets its own id and ids grow in
            // time order: a year's December (index 11) is exactly one below the next year's
            // January.
            return cal.get(Calendar.YEAR) * 12L + cal.get(Calendar.MONTH);
        }

        /**
         * Opens a stored photo in a viewer app: the path part of the saved URI becomes a File,
         * FileProvider maps it to a content URI, and the read grant lets the receiving app open
         * it.
         */
        private void showPhoto(Uri photoUri) {
            Intent intent = new Intent(Intent.ACTION_VIEW, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

            File file = new File(photoUri.getPath());

            // Get URI and MIME type of file
            Uri uri = FileProvider.getUriForFile(context, "guru.cup.coffee", file);
            intent.setDataAndType(uri, "image/*");
            // setFlags replaces all flags, so the read grant has to be added after it, not before.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Grant read access to the shared file
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            context.startActivity(intent);
        }

        /**
         * Caches a row's views once per inflated row; the list stores it as the view's tag and
         * reads it back when the row is recycled.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            CardView mCard;
            ImageView mMethodView;
            TextView mTitleView;
            TextView mDateView;
            TextView mTextView;
            ImageView mScreenView;
            ImageView mRatingView;
            View mDelete;
            SwipeLayout mSwipeLayout;
            View mClickHolder;

            ViewHolder(View view) {
                super(view);

                mCard = view.findViewById(R.id.cardView);
                mMethodView = view.findViewById(R.id.method_category);
                mTitleView = view.findViewById(R.id.log_title);
                mDateView = view.findViewById(R.id.log_date);
                mTextView = view.findViewById(R.id.log_text);
                mScreenView = view.findViewById(R.id.log_image);
                mRatingView = view.findViewById(R.id.rating);
                mDelete = view.findViewById(R.id.delete);
                mSwipeLayout = view.findViewById(R.id.swipeLayout);
                mClickHolder = view.findViewById(R.id.clickHolder);
            }
        }

        class HeaderViewHolder {
            TextView text;
        }
    }
}
