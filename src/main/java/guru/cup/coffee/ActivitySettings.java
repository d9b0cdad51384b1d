/*
 * Shows the settings screen as a ListView of MenuItem rows built in onResume. The rows are section
 * headers, rows with the current unit and cup-size settings, a sound switch, log clearing, and
 * links to other screens, the web site, email and sharing. Each row carries its own layout
 * resource and an optional Runnable. A click on a row runs that Runnable, and ArrayMenuAdapter
 * inflates the row's layout and fills whichever text, arrow and switch views that layout contains.
 * The list is rebuilt on every resume, so values changed in other screens show when the user
 * returns.
 */
package guru.cup.coffee;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import guru.cup.coffee.settings.AboutUsActivity;
import guru.cup.db.LogContract;
import guru.cup.helper.SharedPreferencesHelper;
import guru.cup.helper.layout.ActivityState;
import guru.cup.settings.Analitics;
import guru.cup.settings.Settings;

import java.util.ArrayList;
import java.util.List;

public class ActivitySettings extends ActivityState {

    private static final String TAG = ActivitySettings.class.getName();
    private ListView mMenuList;
    /**
     * Last toast shown after clearing the log; it is cancelled before the next one so the messages
     * do not queue up.
     */
    Toast toast;
    private View mLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        mMenuList = (ListView) findViewById(R.id.settings_list);
        mMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((MenuItem) parent.getAdapter().getItem(position)).getCallback().run();
                // The row's callback has already run, and for the sound row it flipped the stored
                // preference, so the switch is set from that preference (default true) instead of
                // being toggled itself; rows without a switch view skip this.
                SwitchCompat sw = (SwitchCompat) view.findViewById(R.id.subSwitchV);
                if (sw != null) {
                    sw.setChecked(SharedPreferencesHelper.getBoolean(ActivitySettings.this, getResources().getString(R.string.pref_key_measure_sound), true));
                }

            }
        });

        mLoader = findViewById(R.id.loader);
        // The loader is shown only while the log is being cleared.
        mLoader.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilt on every resume so the unit, cup and sound rows show current values.
        List<MenuItem> list = new ArrayList<>();
        // Header rows have no callback; getCallback turns null into a no-op, so clicks on them do
        // nothing.
        list.add(new MenuItem(R.layout.listview_settings_header, R.string.activity_settings_preferences_header, false, null));

        // The four unit settings joined with commas, shown as the row's secondary text.
        String measures = Settings.getCoffeeMeasure(this) + ", " + Settings.getWatterMeasure(this) + ", " + Settings.getIceMeasure(this) + ", " + Settings.getTemperatureMeasure(this);
        list.add(new MenuItem(R.layout.listview_settings_next, R.string.activity_settings_preferences_units, measures, true, new Runnable() {
            @Override
            public void run() {
                // go to units
                Intent measures = new Intent(ActivitySettings.this, ActivityMeasures.class);
                startActivity(measures);
            }
        }));


        String cup_size = Settings.getCupSizeString(this);
        // The cup size row opens the same measures screen as the units row.
        list.add(new MenuItem(R.layout.listview_settings_next, R.string.activity_settings_preferences_cup, cup_size, true, new Runnable() {
            @Override
            public void run() {
                // go to units
                Intent measures = new Intent(ActivitySettings.this, ActivityMeasures.class);
                startActivity(measures);
            }
        }));

        // sound
        Boolean sound = SharedPreferencesHelper.getBoolean(this, getResources().getString(R.string.pref_key_measure_sound), true);
        // The Boolean constructor stores the switch state captured now; the image flag is false,
        // so the row shows no arrow.
        list.add(new MenuItem(R.layout.listview_settings_switch, R.string.activity_settings_preferences_sound, sound, false, new Runnable() {
            @Override
            public void run() {
                // Reads the stored value (default true) and stores its negation, so each run flips
                // it; both the row click and the switch's own click listener call this.
                boolean res = SharedPreferencesHelper.getBoolean(ActivitySettings.this, getResources().getString(R.string.pref_key_measure_sound), true) ? false : true;

                // tracking
                Analitics.trackAppEvent(((CoffeeApplication) getApplication()).getDefaultTracker(), Analitics.Event.APP_SETTINGS_UPDATED, " Sound "+(res ? " On ": " Off "));

                SharedPreferencesHelper.putBoolean(ActivitySettings.this, getResources().getString(R.string.pref_key_measure_sound), res);
            }
        }));

        // clear log
        list.add(new MenuItem(R.layout.listview_settings_sub, R.string.activity_settings_preferences_clear_log, false, new Runnable() {
            @Override
            public void run() {
                // Asks for confirmation first; the log is cleared only when the user confirms.
                showMessageOKCancel(R.string.activity_settings_preferences_clear_log_message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                mLoader.setVisibility(View.VISIBLE);
                                // The log is cleared through LogContract, delete first and create
                                // second, with the loader shown before these calls and hidden
                                // after the toast.
                                LogContract.delete(db);
                                LogContract.create(db);

                                //tracking
                                Analitics.trackAppEvent(((CoffeeApplication) getApplication()).getDefaultTracker(), Analitics.Event.LOG_CLEARED);

                                if (toast != null) {
                                    toast.cancel();
                                }
                                toast = Toast.makeText(ActivitySettings.this, R.string.activity_settings_preferences_log_cleared, Toast.LENGTH_LONG);
                                toast.show();
                                mLoader.setVisibility(View.GONE);
                            }
                        }

                );
            }
        }));

        // diagnostic and usage
        list.add(new MenuItem(R.layout.listview_settings_sub, R.string.activity_settings_preferences_diagnostic_and_usage, false, new Runnable() {
            @Override
            public void run() {
                Intent analytic = new Intent(ActivitySettings.this, ActivityDiagnosticAndUsage.class);
                startActivity(analytic);
            }
        }));


        // web site
        list.add(new MenuItem(R.layout.listview_settings_header, R.string.activity_settings_preferences_info, false, null));
        list.add(new MenuItem(R.layout.listview_settings_sub, R.string.activity_settings_preferences_website, false, new Runnable() {
            @Override
            public void run() {

                // tracking
                Analitics.trackAppEvent(((CoffeeApplication) getApplication()).getDefaultTracker(), Analitics.Event.APP_WEV_VISITED);

                String url = "http://beanbrew.example";
                // Opens the site in whatever app handles ACTION_VIEW for the URI.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        }));

        // about us
        list.add(new MenuItem(R.layout.listview_settings_sub, R.string.activity_settings_preferences_about_us, false, new Runnable() {
            @Override
            public void run() {
                Intent aboutUs = new Intent(ActivitySettings.this, AboutUsActivity.class);
                startActivity(aboutUs);
            }
        }));

        // Contact us
        list.add(new MenuItem(R.layout.listview_settings_sub, R.string.activity_settings_preferences_contact_us, false, new Runnable() {
            @Override
            public void run() {

                //tracking
                Analitics.trackAppEvent(((CoffeeApplication) getApplication()).getDefaultTracker(), Analitics.Event.APP_FEEDBACK_PROVIDED);

                // The mailto URI limits the chooser to email apps; the body starts with two blank
                // lines for the user's message, then the app name, version, device model and API
                // level.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@beanbrew.example"));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.activity_settings_preferences_contact));
                StringBuilder sb = new StringBuilder();
                sb.append('\n').append('\n');

                sb.append(getResources().getString(R.string.app_name)).append(" ").append("1.1.8 (19)").append('\n');
                sb.append(Build.MODEL).append(" ").append(" Android API ").append(Build.VERSION.SDK_INT);
                emailIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());

                startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.activity_settings_preferences_contact_select)));
            }
        }));

        // tell friends
        list.add(new MenuItem(R.layout.listview_settings_sub, R.string.activity_settings_preferences_tell_friend, false, new Runnable() {
            @Override
            public void run() {

                //tracking
                Analitics.trackAppEvent(((CoffeeApplication) getApplication()).getDefaultTracker(), Analitics.Event.APP_SHARED);

                // Shares the site address as plain text and lets the system pick the target app.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "http://beanbrew.example");
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        }));
        // app version
        list.add(new MenuItem(R.layout.listview_settings_sub, R.string.activity_settings_preferences_app_version, "1.1.8 (19)", false, null));

        // A fresh adapter replaces the previous one on every resume.
        mMenuList.setAdapter(new ArrayMenuAdapter(ActivitySettings.this, list));
    }


    /**
     * Each getView inflates the item's own layout anew and ignores convertView, so rows of
     * different layouts are never mixed up.
     */
    private class ArrayMenuAdapter extends BaseAdapter {
        private Context mContext;
        private List<MenuItem> data = null;

        public ArrayMenuAdapter(Context context, List<MenuItem> data) {
            mContext = context;
            this.data = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final MenuItem menuItem = data.get(position);
            View view;

            // The cast needs an Activity as context; this adapter is created only with
            // ActivitySettings.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();

            // get current item to be displayed
            view = inflater.inflate(menuItem.getLayoutId(), parent, false);

            // get the TextView for item name and item description
            ViewHolder holder = new ViewHolder();
            // Only mainTextTV is used without a check; the other three views are null-checked
            // because the row layouts differ.
            holder.mainText = (TextView) view.findViewById(R.id.mainTextTV);
            holder.subText = (TextView) view.findViewById(R.id.subTextTV);
            holder.nextIV = (ImageView) view.findViewById(R.id.nextIV);
            holder.switchItem = (SwitchCompat) view.findViewById(R.id.subSwitchV);


            //sets the tag
            view.setTag(holder);

            //sets the position in the holder for onClick events if needed
            holder.position = position;
            holder.mainText.setText(menuItem.getMainText());
            // A row whose layout has a secondary text view but no secondary text hides that view.
            if (holder.subText != null) {
                if (menuItem.hasSecondaryText()) {
                    holder.subText.setText(menuItem.getSubText());
                } else {
                    holder.subText.setVisibility(View.GONE);
                }
            }
            if (holder.switchItem != null) {
                // Set from the stored state captured when the list was built; the click listener
                // in onCreate resyncs it after each click.
                holder.switchItem.setChecked(menuItem.getSwitchState());
                // Tapping the switch runs the same callback as tapping the row.
                holder.switchItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        menuItem.getCallback().run();
                    }
                });
            }
            if (holder.nextIV != null) {
                // The arrow shows only for items built with the image flag set.
                if (!menuItem.doHasImage()) {
                    holder.nextIV.setVisibility(View.GONE);
                }
            }

            return view;
        }

        @Override
        public long getItemId(int position) {
            // Ids are not used; every row reports 0.
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public int getCount() {
            return data.size();
        }
    }

    /**
     * Holds a row's child views and is attached as the view's tag; any of the views may be null
     * when the row's layout lacks it.
     */
    static class ViewHolder {
        TextView mainText;
        TextView subText;
        ImageView nextIV;
        SwitchCompat switchItem;
        int position;
    }

    /**
     * One settings row: layout, label resource, optional secondary text or switch state, arrow
     * flag and click action.
     */
    private class MenuItem {
        int layoutId;
        /**
         * String resource id, not the text itself.
         */
        int mainText;
        String secondaryText;
        boolean image;
        Runnable callback;
        /**
         * Set only by the Boolean constructor and null for items built by the others.
         */
        Boolean switchON;

        public MenuItem(int layoutId, int mainText, String secondaryText, boolean image, Runnable callback) {
            this.layoutId = layoutId;
            this.mainText = mainText;
            this.secondaryText = secondaryText;
            this.image = image;
            this.callback = callback;
        }

        /**
         * For headers and plain rows, with no secondary text.
         */
        public MenuItem(int layoutId, int mainText, boolean image, Runnable callback) {
            this.layoutId = layoutId;
            this.mainText = mainText;
            this.secondaryText = null;
            this.image = image;
            this.callback = callback;
        }

        public MenuItem(int layoutId, int mainText, Boolean switchON, boolean image, Runnable callback) {
            this.layoutId = layoutId;
            this.mainText = mainText;
            this.switchON = switchON;
            this.image = image;
            this.callback = callback;
        }

        /**
         * A null callback becomes a no-op, so the click handlers can run any row without a null
         * check.
         */
        public Runnable getCallback() {
            return this.callback == null ? new Runnable() {
                @Override
                public void run() {
                }
            } : this.callback;
        }

        public int getLayoutId() {
            return layoutId;
        }

        public int getMainText() {
            return mainText;
        }

        public String getSubText() {
            return secondaryText;
        }

        /**
         * Null means the row's secondary text view is hidden.
         */
        public boolean hasSecondaryText() {
            return secondaryText != null;
        }

        public boolean doHasImage() {
            return image;
        }

        public boolean getSwitchState() {
            return switchON;
        }
    }
}
