/*
 * Runs the contextual action bar shown while notes are selected in the list. On creation it
 * inflates the context menu and picks a remove icon that matches the "light" preference. The
 * remove action deletes each selected note id through a freshly opened NotesDataSource, logs an
 * analytics event, and reloads the adapter in the saved sort order. Any item click ends the mode,
 * and ending the mode clears the adapter's selection.
 */
package com.lansatra.simplenote;

import android.app.Activity;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.lansatra.simplenote.db.NotesDataSource;
import com.lansatra.simplenote.util.CommonUtils;
import com.lansatra.simplenote.util.PreferenceUtility;

import java.util.List;

public class ActionModeCallback implements ActionMode.Callback {

    Activity activity;
    NotesAdapter adapter;
    MenuItem removeItem;
    int iconRemove;

    public ActionModeCallback(Activity activity, NotesAdapter adapter){
        this.adapter = adapter;
        this.activity = activity;
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        if (PreferenceUtility.getInstance().getPreferenceBoolean(activity, "light")){
            iconRemove = R.drawable.ic_action_discard;
        }else {
            iconRemove = R.drawable.ic_delete_white_24dp;
        }
        actionMode.getMenuInflater().inflate(R.menu.context_menu, menu);
        removeItem = menu.findItem(R.id.action_remove);
        removeItem.setIcon(iconRemove);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // Returning false tells the framework the menu did not change, so the icon set in
        // onCreateActionMode stays in place.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_remove){
            NotesDataSource datasource = new NotesDataSource(activity);
            datasource.open();

            List<Long> selected = adapter.getSelectedNote();

            for(Long temp : selected) {
                datasource.deleteNote(temp);
            }

            String frbaseId = activity.getResources().getResourceEntryName(R.string.frbase_delete_note);
            String frbaseName = activity.getResources().getString(R.string.frbase_delete_note);

            // The cast requires the host activity to be MainActivity; any other activity throws
            // ClassCastException here.
            CommonUtils.analytics(((MainActivity) activity).getmFirebaseAnalytics(), frbaseId, frbaseName, "generic", "delete_note");

            adapter.refresh(datasource.getAllNotes(PreferenceUtility.getInstance().getPreferenceInteger(activity, "sort")));
            datasource.close();
        }
        // The mode is finished for every clicked item, not only remove, and finishing it triggers
        // onDestroyActionMode.
        actionMode.finish();
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        adapter.clearSelectedNotes();
    }
}
