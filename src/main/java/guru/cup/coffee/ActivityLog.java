/*
 * Lists the brew log, with each entry joined to its recipe through LogContract's raw query, and
 * lets entries be deleted in an edit mode. refresh reloads the cursor and sets a new
 * LogCursorAdapter that carries over editableMode; it runs in onCreate and after a delete, not on
 * resume. The edit-mode menu item toggles the flag, the delete button and the adapter's edit mode.
 * The delete button removes all selected ids with one SQL statement.
 */
package guru.cup.coffee;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import guru.cup.db.LogContract;
import guru.cup.helper.adapter.LogCursorAdapter;
import guru.cup.helper.layout.ActivityState;
import guru.cup.settings.Analitics;

import java.util.List;

public class ActivityLog extends ActivityState implements View.OnClickListener {
    private RecyclerView mLogList;
    private Cursor data;
    private Button mButton, mButtonDelete;
    private View mEmpty, mLoader;
    /**
     * Kept on the activity so each new adapter from refresh starts in the current mode.
     */
    private boolean editableMode = false;
    private LogCursorAdapter mAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.older_activity_log);
        mLoader = findViewById(R.id.loader);
        mLogList = (RecyclerView) this.findViewById(R.id.logList);
        mButton = (Button) this.findViewById(R.id.button_recipe);
        mEmpty = this.findViewById(R.id.empty_container_list);
        mButtonDelete = (Button) this.findViewById(R.id.delete_items);
        mButton.setOnClickListener(this);
        mButtonDelete.setOnClickListener(this);
        mLogList.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.VERTICAL, false));
        mLogList.setHasFixedSize(true);
        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analitics.trackAppScreen(((CoffeeApplication)getApplication()).getDefaultTracker(),ActivityLog.class.getName());
        fragmentMenu.setState(FragmentMenu.State.LOG);
        mLoader.setVisibility(View.GONE);
    }

    /**
     * Each call replaces data with a fresh query; when there are no rows, only the visibility
     * changes and the earlier adapter stays on the hidden list.
     */
    public void refresh(){
        data = db.rawQuery(LogContract.getSqlSelectLogWithRecipe(), null);
        if (data != null && data.getCount() > 0) {
            mEmpty.setVisibility(View.GONE);
            mLogList.setVisibility(View.VISIBLE);
            // The adapter receives the cursor already positioned on its first row.
            data.moveToFirst();
            mAdapter = new LogCursorAdapter(this, data, mLoader);
            mAdapter.setEditMode(editableMode);
            mLogList.swapAdapter(mAdapter, true);
            mLogList.refreshDrawableState();
        } else {
            mEmpty.setVisibility(View.VISIBLE);
            mLogList.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_log, menu);
        // menu_log is shared with the log page: this screen shows its edit mode, not the export.
        menu.findItem(R.id.editMode).setVisible(true);
        menu.findItem(R.id.export).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        switch (item.getItemId()) {
            case R.id.editMode:
                if (this.mAdapter != null) {
                    // The item's title holds the state: while it shows the edit-mode string, edit
                    // mode is off. Nothing happens while no adapter exists, that is, before any
                    // row has been loaded.
                    if ( item.getTitle().equals(getResources().getString(R.string.activity_log_menu_edit_mode)) )  {
                        editableMode = true;
                        item.setTitle(R.string.activity_log_menu_cancel_mode);
                        mButtonDelete.setVisibility(View.VISIBLE);
                    } else {
                        editableMode = false;
                        item.setTitle(R.string.activity_log_menu_edit_mode);
                        mButtonDelete.setVisibility(View.GONE);
                    }
                    mAdapter.setEditMode(editableMode);
                    mAdapter.notifyDataSetChanged();
                }
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_recipe:
                Intent recipes = new Intent(ActivityLog.this, ActivityMethod.class);
                startActivity(recipes);
                break;
            case R.id.delete_items:
                List<Integer> items = mAdapter.getSelected();
                if (items != null && items.size() > 0) {
                    // The id list prints like [3, 7, 12]; dropping the first and last characters
                    // leaves 3, 7, 12, from which LogContract builds the delete statement.
                    String listString = items.toString();
                    listString = listString.substring(1,listString.length()-1);
                    db.execSQL(LogContract.getSqlDeleteLogItems(listString));
                    Analitics.trackLogEvent(
                            ((CoffeeApplication)getApplication()).getDefaultTracker(),
                            Analitics.Event.LOG_DELETED,
                            ""+items.size()
                    );
                    // Reloading shows the remaining entries; when rows remain, they come in a new
                    // adapter that keeps the current edit mode.
                    this.refresh();
                }
                break;
        }
    }
}
