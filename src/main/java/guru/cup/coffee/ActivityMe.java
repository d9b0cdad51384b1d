/*
 * Shows the user's coffee totals. On each resume it adds up the coffee amounts in the log in the
 * unit chosen in settings and shows that sum. It then puts one icon per used brewing method into
 * numbered image views and hides the loader. The running total, the time of the last check and its
 * unit sit in shared preferences under three keys, which calculateCoffee clears, reads back and
 * rewrites in that order. A button opens the log screen and the menu opens settings.
 */
package guru.cup.coffee;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import guru.cup.db.LogContract;
import guru.cup.helper.Convertor;
import guru.cup.helper.SharedPreferencesHelper;
import guru.cup.helper.layout.ActivityState;
import guru.cup.settings.Settings;

import java.text.NumberFormat;

public class ActivityMe extends ActivityState implements View.OnClickListener {

    private View mLoader;
    private TextView mCoffeeConsumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_me);

        mLoader = findViewById(R.id.loader);
        mCoffeeConsumed = (TextView) findViewById(R.id.coffee_consumed);
        findViewById(R.id.button_log).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The shared menu fragment from the base activity is switched to its settings state while
        // this screen is shown.
        fragmentMenu.setState(FragmentMenu.State.SETTINGS);

        calculateCoffee();
        calculateMethod();

        // Both calculations query the database directly on this thread, so the loader is hidden
        // only after their results are on screen.
        mLoader.setVisibility(View.GONE);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_log:
                Intent log = new Intent(this, ActivityLog.class);
                startActivity(log);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_me, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            // Only the settings item is handled here; any other item goes to the base activity,
            // and its answer is returned.
            case R.id.settings:
                Intent settings = new Intent(this, ActivitySettings.class);
                startActivity(settings);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void calculateCoffee() {
        String userCoffeeMeasure = Settings.getCoffeeMeasure(this);

        SharedPreferencesHelper.removeInt(this, "lastCheckKey");
        SharedPreferencesHelper.removeFloat(this, "logCoffeeValue");
        SharedPreferencesHelper.removeString(this, "logCoffeeMeasure");

        // The three keys were removed just above, so these reads return their defaults: -1 as the
        // last check, 0 as the total and the current setting as the unit. The query then gets "-1"
        // as its only argument.
        Integer lastCheck = SharedPreferencesHelper.getInt(this, "lastCheckKey", -1);
        Float result = SharedPreferencesHelper.getFloat(this, "logCoffeeValue", 0f);
        String savedMeasure = SharedPreferencesHelper.getString(this, "logCoffeeMeasure", userCoffeeMeasure);

        Cursor data = db.rawQuery(LogContract.getSqlSelectLogCoffeeAfter(), new String[]{lastCheck.toString()});

        if (savedMeasure != userCoffeeMeasure) {
            result = Convertor.convert(savedMeasure, userCoffeeMeasure, result);
        }

        if (data != null) {
            if (data.getCount() > 0) {
                data.moveToFirst();
                do {
                    String value = data.getString(data.getColumnIndex("coffee"));
                    // Empty coffee values are passed over and add nothing to the total.
                    if (value.length() > 0) {
                        //Fix bug for languages where the symbol "," is used instead of "."

                        String parseVal[] = value.replace(",",".").split(" "); // regex
                        // A value holds an amount and a unit split by one space, so "18,5 g"
                        // becomes ["18.5", "g"] and adds 18.5 grams converted to the chosen unit.
                        // A row whose number will not parse is skipped.
                        try {
                            result += Convertor.convert(parseVal[1], userCoffeeMeasure, Float.parseFloat(parseVal[0].replace(",",".")));
                        }
                        catch(NumberFormatException e){
                            // Nothing can be done
                        }

                    }
                } while (data.moveToNext());
            }
            data.close();
        }

        // Stores the check time in whole seconds since the epoch, together with the new total and
        // the unit that total is in.
        SharedPreferencesHelper.putInt(this, "lastCheckKey", Math.round(System.currentTimeMillis() / 1000L));
        SharedPreferencesHelper.putFloat(this, "logCoffeeValue", result);
        SharedPreferencesHelper.putString(this, "logCoffeeMeasure", userCoffeeMeasure);
        NumberFormat df = NumberFormat.getInstance();
        // The total is formatted for the default locale with the unit appended directly, so 36.5
        // with "g" shows as "36.5g", or "36,5g" where a comma is the decimal mark.
        mCoffeeConsumed.setText(df.format(result)+userCoffeeMeasure);
    }

    private void calculateMethod() {
        Cursor data = db.rawQuery(LogContract.getSqlSelectLogMethodsUsed(), null);
        if (data != null && data.getCount() > 0) {
            data.moveToFirst();
            do {
                // The row's methodId picks a drawable named ic_me_method_<id>, and its cursor
                // position picks the view, so row 0 fills me_method_1, row 1 fills me_method_2 and
                // so on.
                int drawableId = getResources().getIdentifier("ic_me_method_" + data.getString(data.getColumnIndex("methodId")), "drawable", getPackageName());
                int imageId = getResources().getIdentifier("me_method_"+(data.getPosition()+1), "id", getPackageName());
                ImageView view = (ImageView) findViewById(imageId);
                view.setImageResource(drawableId);
            } while (data.moveToNext());
        }
    }
}
