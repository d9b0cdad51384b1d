/*
 * Builds the app's settings screen as a ListView of menu rows. Each row is described by a
 * MenuItem, which carries its layout, its label, an optional secondary text or switch state, and a
 * Runnable run on click. onResume rebuilds the whole item list from the current stored settings
 * and installs a fresh ArrayMenuAdapter, so values changed in screens launched from here show up
 * on return. Row clicks go through the list's item-click listener, while taps on a row's switch go
 * through a listener set in getView; both run the same callback. The cup size row opens a picker
 * for result, and onActivityResult converts and stores the picked volume.
 */
package guru.cup.coffee.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import guru.cup.coffee.MainActivity;
import guru.cup.coffee.R;
import guru.cup.coffee.promotion.PromotionService;
import guru.cup.coffee.recipes.edit.waterpicker.WaterPickerActivity;
import guru.cup.db.LogContract;
import guru.cup.db.model.IngredientModel;
import guru.cup.helper.SharedPreferencesHelper;
import guru.cup.helper.layout.ActivityState;
import guru.cup.settings.Analytics;
import guru.cup.settings.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * The hosting activity must be a MainActivity that also implements ActivityState, since the
 * clear-log and promotion callbacks cast getActivity() to both and would otherwise throw
 * ClassCastException.
 */
public class SettingsFragment extends Fragment
{
    private static final String TAG = SettingsFragment.class.getName();

    public static SettingsFragment newInstance()
    {
        return new SettingsFragment();
    }

    /**
     * Set in onCreateView and given a new adapter in each onResume, which relies on onCreateView
     * having run first.
     */
    private ListView mMenuList;
    /**
     * Loading indicator, hidden once the view is built and shown only while the clear-log callback
     * runs.
     */
    private View mLoader;

    /**
     * Per-row view references looked up in getView; any field whose view is absent from the row's
     * layout stays null, and getView checks each optional one before use.
     */
    static class ViewHolder
    {
        /**
         * Position of the row in the adapter's list when this holder was made.
         */
        int position;

        TextView mainText;
        TextView subText;
        ImageView nextIV;
        SwitchCompat switchItem;
    }

    /**
     * Request code that lets onActivityResult recognise the result coming back from the cup volume
     * picker.
     */
    private static final int ACTIVITY_CUP_VOLUME_PICKER = 1;

    /**
     * Adapter over a fixed list of MenuItems; each item picks its row layout, and the views
     * present in that layout decide which parts (secondary text, arrow, switch) get filled.
     */
    private class ArrayMenuAdapter extends BaseAdapter
    {
        /**
         * Must be an Activity, since getView casts it to obtain a layout inflater.
         */
        private Context mContext;
        private List<MenuItem> data = null;

        public ArrayMenuAdapter(Context c, List<MenuItem> listData)
        {
            mContext = c;
            data = listData;
        }

        public int getCount()
        {
            return data.size();
        }

        /**
         * Returns the MenuItem itself, which the item-click listener in onCreateView casts back to
         * run its callback.
         */
        public Object getItem(int position)
        {
            return data.get(position);
        }

        /**
         * Every row reports id 0; clicks are resolved by position through getItem instead.
         */
        public long getItemId(int position)
        {
            return 0;
        }

        /**
         * convertView is not reused, so each call inflates the item's own layout afresh and builds
         * a new holder for it.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            MenuItem o = data.get(position);

            // inflate the row depends on the type of option
            LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
            View row = inflater.inflate(o.getLayoutId(), parent, false);

            ViewHolder holder = new ViewHolder();
            row.setTag(holder);

            holder.position = position;

            holder.mainText = (TextView)row.findViewById(R.id.mainTextTV);
            holder.subText = (TextView)row.findViewById(R.id.subTextTV);
            holder.nextIV = (ImageView)row.findViewById(R.id.nextIV);
            holder.switchItem = (SwitchCompat)row.findViewById(R.id.subSwitchV);

            holder.mainText.setText(o.getMainText());

            // Header and plain rows may lack a subtitle view; when it is present but the item has
            // no secondary text, it is hidden with GONE rather than left blank.
            if (holder.subText != null)
            {
                if (o.hasSecondaryText())
                {
                    holder.subText.setText(o.getSubText());
                }
                else
                {
                    holder.subText.setVisibility(View.GONE);
                }
            }

            // Only switch rows have this view. The switch toggles its own checked state when
            // tapped, so this listener only runs the callback to persist the change, unlike row
            // clicks in onCreateView, which also flip the switch by hand.
            if (holder.switchItem != null)
            {
                // getSwitchState unboxes the stored Boolean, so this relies on switch layouts
                // being used only with items built by the Boolean constructor.
                holder.switchItem.setChecked(o.getSwitchState());
                holder.switchItem.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        o.getCallback().run();
                    }
                });
            }

            // The arrow stays visible only for items created with doimage true, such as the units,
            // cup and promotion rows.
            if (holder.nextIV != null)
            {
                if (!o.doHasImage())
                {
                    holder.nextIV.setVisibility(View.GONE);
                }
            }

            return (row);
        }
    }

    /**
     * Description of one settings row; the constructor used decides whether it has secondary text
     * or a switch state, with the other left null.
     */
    private class MenuItem
    {
        int layoutId;
        int mainText;
        Runnable callback;
        /**
         * Boxed so that items without a switch can leave it null; it is read only through
         * getSwitchState.
         */
        Boolean switchON;
        boolean image;
        String secondaryText;

        /**
         * Row with a secondary line of text, such as the units summary, the cup size or the app
         * version.
         */
        public MenuItem(int layout, int textId, String subText, boolean doimage, Runnable todo)
        {
            layoutId = layout;
            mainText = textId;
            secondaryText = subText;
            image = doimage;
            callback = todo;
        }

        /**
         * Row with only a main label; both secondaryText and switchON stay null.
         */
        public MenuItem(int layout, int textId, boolean doimage, Runnable todo)
        {
            layoutId = layout;
            mainText = textId;
            secondaryText = null;
            image = doimage;
            callback = todo;
        }

        /**
         * Switch row; secondaryText stays null, so its subtitle view, if the layout has one, is
         * hidden.
         */
        public MenuItem(int layout, int textId, Boolean switchOn, boolean doimage, Runnable todo)
        {
            layoutId = layout;
            mainText = textId;
            switchON = switchOn;
            image = doimage;
            callback = todo;
        }

        /**
         * Headers and the app version row are built with a null callback; returning a no-op lets
         * every caller call run() without a null check, so clicking those rows does nothing.
         */
        public Runnable getCallback()
        {
            if (callback == null)
            {
                return new Runnable()
                {
                    public void run()
                    {
                        // Nothing
                    }
                };
            }

            return callback;
        }

        public int getLayoutId()
        {
            return layoutId;
        }

        /**
         * A string resource id, not the text itself; setText in getView resolves it.
         */
        public int getMainText()
        {
            return mainText;
        }

        public String getSubText()
        {
            return secondaryText;
        }

        public boolean hasSecondaryText()
        {
            return secondaryText != null;
        }

        public boolean doHasImage()
        {
            return image;
        }

        /**
         * Unboxing throws NullPointerException for items not built with the switch constructor,
         * since switchON is then null.
         */
        public boolean getSwitchState()
        {
            return switchON;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Builds only the empty list and its click handling; the rows themselves are filled in
        // onResume.
        View root = inflater.inflate(R.layout.activity_settings, null);

        mMenuList = (ListView) root.findViewById(R.id.settings_list);
        mMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Looks the item up by position in the adapter currently installed, so it matches
                // the list built by the latest onResume.
                MenuItem o = (MenuItem)parent.getAdapter().getItem(position);
                o.getCallback().run();

                // The callback has flipped the row's own preference (sound or auto animation), so
                // the row's switch flips with it.
                SwitchCompat rowSwitch = (SwitchCompat)view.findViewById(R.id.subSwitchV);
                if (rowSwitch != null)
                {
                    rowSwitch.setChecked(!rowSwitch.isChecked());
                }
            }
        });

        // Hide the loading indicator
        mLoader = root.findViewById(R.id.loader);
        mLoader.setVisibility(View.GONE);

        return root;
    }

    /**
     * The picked volume comes back as an IngredientModel under the "WATER" extra and is stored as
     * one string holding both the metric and the imperial form.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            case ACTIVITY_CUP_VOLUME_PICKER:
                // A cancelled picker leaves the stored cup size unchanged.
                if (resultCode == Activity.RESULT_OK) {
                    IngredientModel cupSizeIng = data.getParcelableExtra("WATER");

                    String openedInUnit = cupSizeIng.getUnit();

                    String ounces;
                    String millis;
                    // Grams are relabelled as millilitres without conversion before formatting;
                    // any other unit is formatted as is for the ounces part and then converted to
                    // millilitres.
                    if (openedInUnit.equals("ml") || openedInUnit.equals("g")) {
                        cupSizeIng.setUnit("ml");
                        millis = cupSizeIng.getPrettyValue();
                        cupSizeIng.convertValue("oz");
                        ounces = cupSizeIng.getPrettyValue();
                    } else {
                        ounces = cupSizeIng.getPrettyValue();
                        cupSizeIng.convertValue("ml");
                        millis = cupSizeIng.getPrettyValue();
                    }

                    // Spaces inside each formatted value are removed so that the single space
                    // added below is the only separator; for example, pretty values "250 ml" and
                    // "8.5 oz" would be stored as "250ml 8.5oz".
                    millis = millis.replace(" ", "");
                    ounces = ounces.replace(" ", "");

                    String result = millis + " " + ounces;
                    Settings.saveCupSize(getContext(), result);

                    // Only the metric value is reported to analytics.
                    Analytics.trackSettingsEvent(getContext(), Analytics.Event.APP_SETTINGS_UPDATED, "cup.volume", millis);
                }
                break;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The list is rebuilt on every resume, which also follows onActivityResult and any return
        // from MeasuresActivity, so the subtitles show the latest stored values.
        List<MenuItem> items = new ArrayList<MenuItem>();

        // Section header with no callback, so clicking it does nothing.
        items.add(new MenuItem(R.layout.listview_settings_header, R.string.activity_settings_preferences_header, false, null));

        // Unit
        String measures = Settings.getCoffeeMeasure(getActivity())+", "+
                Settings.getWatterMeasure(getActivity())+", "+
                Settings.getIceMeasure(getActivity())+", °"+
                Settings.getTemperatureMeasure(getActivity());
        // The subtitle joins the coffee, water, ice and temperature units with commas, with a
        // degree sign before the temperature unit.
        items.add(new MenuItem(R.layout.listview_settings_next, R.string.activity_settings_preferences_units, measures, true,
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Intent i = new Intent(getActivity(), MeasuresActivity.class);
                        startActivity(i);
                    }
                }));

        // Cup
        String cupSize = Settings.getCupSizeString(getActivity());
        items.add(new MenuItem(R.layout.listview_settings_next, R.string.activity_settings_preferences_cup,
                cupSize, true,
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The picker opens on the stored cup size, expressed in the current water
                        // unit.
                        IngredientModel cupSizeModel = new IngredientModel(Settings.getWatterMeasure(getActivity()), Float.valueOf(Settings.getCupSize(getActivity())));
                        Intent cupSizeIntent = WaterPickerActivity.createIntent(getContext(), cupSizeModel, false, 0, 0);

                        // Started from the fragment, not the activity, so the result reaches this
                        // fragment's onActivityResult under ACTIVITY_CUP_VOLUME_PICKER.
                        startActivityForResult(cupSizeIntent, ACTIVITY_CUP_VOLUME_PICKER);
                    }
                }));

        // Sound
        Boolean sound = SharedPreferencesHelper.getBoolean(getActivity(), getResources().getString(R.string.pref_key_measure_sound), true);
        // The initial switch state is the stored flag, which defaults to true when it was never
        // set.
        items.add(new MenuItem(R.layout.listview_settings_switch, R.string.activity_settings_preferences_sound, sound, false,
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Reads the stored value and negates it before writing, so the preference
                        // follows each tap; the new value goes to analytics as "1" or "0" before
                        // it is saved.
                        boolean isChecked = !SharedPreferencesHelper.getBoolean(getActivity(), getResources().getString(R.string.pref_key_measure_sound), true);

                        Analytics.trackSettingsEvent(getContext(), Analytics.Event.APP_SETTINGS_UPDATED, "audio.alerts", isChecked ? "1" : "0");

                        SharedPreferencesHelper.putBoolean(getActivity(), getResources().getString(R.string.pref_key_measure_sound), isChecked);
                    }
                }));

        // Automatic animation (Recipe steps)
        Boolean anim = SharedPreferencesHelper.getBoolean(getActivity(), getResources().getString(R.string.pref_key_measure_auto_anim), true);
        items.add(new MenuItem(R.layout.listview_settings_switch, R.string.activity_settings_preferences_auto_anim, anim, false,
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The same toggle for the automatic animation flag, also defaulting to
                        // true, with no analytics event.
                        SharedPreferencesHelper.putBoolean(getActivity(), getResources().getString(R.string.pref_key_measure_auto_anim), !SharedPreferencesHelper.getBoolean(getActivity(), getResources().getString(R.string.pref_key_measure_auto_anim), true));
                    }
                }));

        // Clear logs
        items.add(new MenuItem(R.layout.listview_settings_sub, R.string.activity_settings_preferences_clear_log, false,
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Asks for confirmation first; the log table is only touched when the
                        // positive button is pressed, while cancel, an outside touch or back
                        // dismiss the dialog with no change.
                        new MaterialDialog.Builder(getContext())
                                .title(R.string.activity_settings_preferences_clear_log_title)
                                .content(R.string.activity_settings_preferences_clear_log_message)
                                .titleColor(getResources().getColor(R.color.black))
                                .contentColor(getResources().getColor(R.color.black))
                                .positiveText(R.string.common_clear)
                                .negativeText(R.string.common_cancel)
                                .positiveColor(getResources().getColor(R.color.midBrownColor2))
                                .negativeColor(getResources().getColor(R.color.midBrownColor2))
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {

                                        // Shown before the table work and hidden again at the end
                                        // of this same callback.
                                        mLoader.setVisibility(View.VISIBLE);

                                        // Drop and recreate the log table
                                        LogContract.delete(((ActivityState) getActivity()).getDb());
                                        // Runs after delete on the same database so the log table
                                        // exists again, empty, before the host activity is
                                        // refreshed below.
                                        LogContract.create(((ActivityState) getActivity()).getDb());

                                        // Analytics
                                        Analytics.trackEvent(getContext(), Analytics.Event.LOG_CLEARED, null);

                                        Toast.makeText(getActivity(), R.string.activity_settings_preferences_log_cleared, Toast.LENGTH_LONG).show();
                                        ((MainActivity)getActivity()).refresh();

                                        mLoader.setVisibility(View.GONE);
                                    }
                                })
                                .autoDismiss(true)
                                .canceledOnTouchOutside(true)
                                .cancelable(true)
                                .show();
                    }
                }));

        // Diagnostics OptIn
        items.add(new MenuItem(R.layout.listview_settings_sub, R.string.activity_settings_preferences_diagnostic_and_usage, false,
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Opens the diagnostics and usage opt-in screen.
                        Intent i = new Intent(getActivity(), DiagnosticAndUsageActivity.class);
                        startActivity(i);
                    }
                }));

        // CUP INFORMATION
        items.add(new MenuItem(R.layout.listview_settings_header, R.string.activity_settings_preferences_info, false, null));

        // Website
        items.add(new MenuItem(R.layout.listview_settings_sub, R.string.activity_settings_preferences_website, false,
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Opens the website in whatever app handles ACTION_VIEW for the link.
                        Intent i = new Intent( Intent.ACTION_VIEW );
                        i.setData( Uri.parse( "http://coffee.example" ) );
                        startActivity( i );
                    }
                }));

        // Privacy policy
        items.add(new MenuItem(R.layout.listview_settings_sub, R.string.activity_settings_preferences_policy, false,
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Opens the privacy policy the same way, through ACTION_VIEW.
                        Intent i = new Intent( Intent.ACTION_VIEW );
                        i.setData( Uri.parse( "https://www.iubenda.com/privacy-policy/YOUR_POLICY_ID" ) );
                        startActivity( i );
                    }
                }));

        // About Us
        items.add(new MenuItem(R.layout.listview_settings_sub, R.string.activity_settings_preferences_about_us, false,
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Intent i = new Intent(getActivity(), AboutUsActivity.class);
                        startActivity(i);
                    }
                }));

        // Contact us
        items.add(new MenuItem(R.layout.listview_settings_sub, R.string.activity_settings_preferences_contact_us, false,
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // SENDTO with a mailto URI limits the targets to mail apps, and the intent
                        // is wrapped in a chooser titled from resources.
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:contact@coffee.example"));
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.activity_settings_preferences_contact));
                        // The body starts with two blank lines, followed by the app name and
                        // version, the device model and the Android API level.
                        emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n" + getResources().getString(R.string.app_name)+" 2.1.14 (43)\n"+ Build.MODEL+"  Android API "+ Build.VERSION.SDK_INT );
                        startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.activity_settings_preferences_contact_select)));
                    }
                }));

        // Share
        items.add(new MenuItem(R.layout.listview_settings_sub, R.string.activity_settings_preferences_tell_friend, false,
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Shares the website link as plain text through any app that accepts
                        // ACTION_SEND.
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, "http://coffee.example");
                        sendIntent.setType("text/plain");
                        startActivity(sendIntent);
                    }
                }));

        // PROMOTION PASSWORD
        items.add(new MenuItem(R.layout.listview_settings_sub, R.string.activity_settings_preferences_promotion, true,
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // PROMOTION PASSWORD DIALOG
                        AlertDialog.Builder promotionDialog = new AlertDialog.Builder(getContext());
                        promotionDialog.setTitle(getString(R.string.activity_settings_preferences_promotion_password));

                        final EditText promotionInput = new EditText(getContext());
                        // Plain single-line text input for the code.
                        promotionInput.setInputType(InputType.TYPE_CLASS_TEXT);
                        promotionInput.requestFocus();

                        // On init, make sure the input text automatically get the focus
                        promotionInput.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Runs 50 ms later, after show() at the end of this callback has
                                // put the dialog on screen, so the focus request and the soft
                                // keyboard apply to a visible window.
                                promotionInput.requestFocus();
                                ((InputMethodManager)promotionInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(promotionInput, InputMethodManager.SHOW_IMPLICIT);
                            }
                        }, 50);

                        // The EditText is wrapped in a FrameLayout because layout margins only
                        // take effect inside a parent that applies them; here the text_margin
                        // dimension is used on all four sides.
                        FrameLayout container = new FrameLayout(getContext());
                        FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        int margin = getResources().getDimensionPixelSize(R.dimen.text_margin);
                        params.leftMargin = margin;
                        params.rightMargin = margin;
                        params.topMargin = margin;
                        params.bottomMargin = margin;
                        promotionInput.setLayoutParams(params);
                        container.addView(promotionInput);

                        promotionDialog.setView(container);
                        promotionDialog.setPositiveButton(getString(R.string.activity_settings_preferences_promotion_save), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Whatever branch is taken below, the flag on MainActivity is set
                                // and a promotion load is started afterwards, including when the
                                // code was emptied.
                                String dbcode = promotionInput.getText().toString();

                                // An empty code clears both the stored promotion file name and the
                                // stored country.
                                if (dbcode.isEmpty()) {
                                    Settings.savePromotionFileName(getContext(), null);
                                    Settings.savePromotionCountry(getContext(), null);
                                } else {
                                    // "abc-de" stores file name "abc" and country "de", and
                                    // "a-b-c" drops "c"; "abc-" splits to just "abc" because split
                                    // drops trailing empty strings, so the country keeps its
                                    // previous value.
                                    if (dbcode.contains("-")) {
                                        String[] splits = dbcode.split("-");

                                        // "-" alone splits to an empty array, so this check skips
                                        // saving anything; "-de" still stores an empty file name
                                        // and country "de".
                                        if (splits.length > 0) {
                                            Settings.savePromotionFileName(getContext(), splits[0]);
                                            if (splits.length > 1) {
                                                Settings.savePromotionCountry(getContext(), splits[1]);
                                            }
                                        }
                                    } else {
                                        // A code without a hyphen is taken whole as the file name
                                        // and clears the country.
                                        Settings.savePromotionCountry(getContext(), null);
                                        Settings.savePromotionFileName(getContext(), dbcode);
                                    }
                                }

                                ((MainActivity)getActivity()).showResultFromPromotionLoad = true;
                                // The flag is set on MainActivity before the load is started.
                                PromotionService.getPromotion(getContext());
                            }
                        });
                        promotionDialog.setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling closes the dialog without saving or loading anything.
                                dialog.cancel();
                            }
                        });

                        promotionDialog.show();
                    }
                }));

        // APP VERSION
        items.add(new MenuItem(R.layout.listview_settings_sub, R.string.activity_settings_preferences_app_version, "2.1.14 (43)", false, null));

        // A new adapter replaces the previous one, so rows and their switches are redrawn from the
        // items built above.
        mMenuList.setAdapter(new ArrayMenuAdapter(getActivity(), items));
    }

}
