/*
 * Shows the notes list and reloads it whenever something changes it. On view creation it resets
 * the sort preference to 0, opens the data source, inserts a welcome note if the table is empty,
 * and binds the rows to a NotesAdapter. New notes open DetailActivity for a result, and every
 * result with REQUEST_CODE_DETAIL reloads the list from the data source. MainActivity calls in to
 * filter by search text, re-sort and reach the swipe layout, and the data source stays open until
 * the view is destroyed.
 */
package com.lansatra.simplenote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.lansatra.simplenote.db.NotesDataSource;
import com.lansatra.simplenote.model.Notes;
import com.lansatra.simplenote.util.CommonUtils;
import com.lansatra.simplenote.util.PreferenceUtility;

import java.lang.reflect.Field;
import java.util.List;

public class MainFragment extends Fragment {

    /**
     * The key and its two values for the note mode; DetailFragment reads this key from its
     * arguments to choose between inserting and updating.
     */
    public final static String MODE_NOTES = "mode_note";
    public final static String MODE_NOTES_NEW = "new";
    public final static String MODE_NOTES_MODIFY = "modify";

    private NotesAdapter adapter;
    private NotesDataSource datasource;
    private List<Notes> values;

    private ListView lvNotes;
    private SwipeRefreshLayout swipeLayout;

    private InputMethodManager imm;

    private ActionMode mActionMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main, container, false);

        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Sort is forced back to 0 each time the view is created, so a sort choice lasts only
        // until the fragment is rebuilt, for example by the theme switch's recreate().
        PreferenceUtility.getInstance().savePreferenceInteger(getActivity(), "sort", 0);

        datasource = new NotesDataSource(getActivity());
        datasource.open();

        values = datasource.getAllNotes(PreferenceUtility.getInstance().getPreferenceInteger(getActivity(), "sort"));

        // An empty database gets a welcome note, then the list is read again so the adapter
        // receives that row.
        if(values.size() == 0) {
            long milis = System.currentTimeMillis();
            String milisString = String.valueOf(milis);

            datasource.createNote(getString(R.string.title_welcome_message), getString(R.string.body_welcome_message), "", milisString);
            values = datasource.getAllNotes(PreferenceUtility.getInstance().getPreferenceInteger(getActivity(), "sort"));
        }

        lvNotes = (ListView) v.findViewById(R.id.list_notes);

        adapter = new NotesAdapter(getActivity(), this, values);
        lvNotes.setAdapter(adapter);

        // Force the overflow menu even on devices with a hardware menu key
        try {
            ViewConfiguration config = ViewConfiguration.get(getActivity());
            // The same reflective tweak as in MainActivity; any error is ignored.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {}

        swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container_main);
        swipeLayout.setColorScheme(R.color.refresh_scheme1, R.color.refresh_scheme2, R.color.refresh_scheme3, R.color.refresh_scheme4);
        // Pull-to-refresh is disabled, so the layout only shows its spinner when ImportExportTask
        // calls setRefreshing.
        swipeLayout.setEnabled(false);

        ImageView ivAddNote = (ImageView) v.findViewById(R.id.iv_add_note);
        ivAddNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addNote();
            }
        });
        // The background follows the same "light" preference that MainActivity uses for the theme.
        if (PreferenceUtility.getInstance().getPreferenceBoolean(getActivity(), "light")){
            swipeLayout.setBackgroundColor(Color.WHITE);
        }else {
            swipeLayout.setBackgroundColor(Color.BLACK);
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Closes the connection opened in onCreateView; the list-reloading methods below rely on
        // it being open.
        datasource.close();
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code set in addNote and by the adapter's rows; the list reloads whatever the
        // result.
        if (requestCode == NotesAdapter.REQUEST_CODE_DETAIL) {
            adapter.refresh(datasource.getAllNotes(PreferenceUtility.getInstance().getPreferenceInteger(getActivity(), "sort")));
            if(resultCode == Activity.RESULT_OK){
                // RESULT_OK is set by DetailFragment only when a note was written, and in that
                // case the list scrolls to the top.
                lvNotes.smoothScrollToPosition(0);
            }
        }
    }

    public void onBackPressed() {
        // Back finishes the host activity directly.
        getActivity().finish();
    }

    public void  updateAdapter(String text){
        // Search results replace the list without applying the sort preference, so they keep the
        // order queryNote returns.
        adapter.refresh(datasource.queryNote(text));
    }

    public void updateSortAdapter(){
        adapter.refresh(datasource.getAllNotes(PreferenceUtility.getInstance().getPreferenceInteger(getActivity(), "sort")));
    }

    public void addNote(){
        String frbaseId = getResources().getResourceEntryName(R.string.frbase_add_note);
        String frbaseName = getResources().getString(R.string.frbase_add_note);

        CommonUtils.analytics(((MainActivity) getActivity()).getmFirebaseAnalytics(), frbaseId, frbaseName, "generic", "new_note");
        Intent intent = new Intent(getActivity(), DetailActivity.class);
        intent.putExtra(MODE_NOTES, MODE_NOTES_NEW);
        // onActivityResult checks for this request code before reloading the list.
        startActivityForResult(intent, NotesAdapter.REQUEST_CODE_DETAIL);
    }

    public SwipeRefreshLayout getSwipeLayout(){
        return swipeLayout;
    }

}
