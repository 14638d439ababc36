package com.lansatra.simplenote;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lansatra.simplenote.model.Notes;

import java.util.ArrayList;
import java.util.List;

/**
 * Class Adapter for Notes
 */
public class NotesAdapter extends BaseAdapter {

    // Intent extra keys for passing note detail to activity
    public static final String EXTRA_NOTES_ID = "note_id";
    public static final String EXTRA_NOTES_TITLE = "note_title";
    public static final String EXTRA_NOTES_BODY = "note_body";

    // Code Activity for detail
    public static final int REQUEST_CODE_DETAIL = 1900;

    // Action mode shown while notes are selected
    private ActionMode mActionMode;

    /**
     * Backing list is replaced wholesale by refresh(); positions passed to listeners index into
     * whichever list is current when they fire.
     */
    private List<Notes> notesList;
    private FragmentActivity context;
    private MainFragment fragment;

    /**
     * Holds note ids, not positions, so a selection survives a refresh that reorders or shortens
     * the list.
     */
    private List<Long> selectedNote;
    private boolean modeDelete;

    public NotesAdapter(Context context, MainFragment fragment, List<Notes> notesList){
        this.context = (FragmentActivity) context;
        this.fragment = fragment;
        this.notesList = notesList;
        selectedNote = new ArrayList<>();  // List selected note for batch delete
        modeDelete = false;  // modeDelete is not active
    }

    @Override
    public int getCount() {
        return notesList.size();
    }

    @Override
    public Object getItem(int position) {
        // Always returns null, so callers must read rows through notesList rather than getItem().
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Always 0, so row ids from the adapter cannot tell notes apart; selection relies on
        // Notes.getId() instead.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Inflate custom layout
        LayoutInflater inflater = context.getLayoutInflater();
        View rowView;

        // Inflates a fresh row on every call and ignores convertView, so no recycled row can carry
        // a stale background or listener.
        rowView = inflater.inflate(R.layout.row_listnotes, parent, false);
        // Get View
        final LinearLayout llRow = (LinearLayout) rowView.findViewById(R.id.llrownote);
        final TextView tvTitle = (TextView) rowView.findViewById(R.id.tv_row_title);
        final TextView tvNote = (TextView) rowView.findViewById(R.id.tv_row_note);

        // set text into
        tvTitle.setText(notesList.get(position).getTitle());
        tvNote.setText(notesList.get(position).getNote());


        // onclick listener
        llRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A click toggles selection only while an action mode exists and at least one note
                // is selected; otherwise it opens the note for editing.
                boolean checkCountFirst = true;
                if(getSelectedNote().size() == 0){
                    checkCountFirst = true;
                }else{
                    checkCountFirst = false;
                }

                if(mActionMode != null && !checkCountFirst)
                    onListItemCheck(position);
                else {
                    // if mode Note DELETE is not active so Goto detail activity
                    Intent intent = new Intent(context, DetailActivity.class);
                    intent.putExtra("mode_note", "modify");
                    intent.putExtra(EXTRA_NOTES_ID, notesList.get(position).getId());
                    intent.putExtra(EXTRA_NOTES_TITLE, notesList.get(position).getTitle());
                    intent.putExtra(EXTRA_NOTES_BODY, notesList.get(position).getNote());
                    // Started from the fragment so the result with REQUEST_CODE_DETAIL is
                    // delivered to the fragment's onActivityResult.
                    fragment.startActivityForResult(intent, REQUEST_CODE_DETAIL);
                }
            }
        });

        // onlonglisten
        llRow.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning true consumes the long press so the ordinary click listener does not
                // also fire.
                onListItemCheck(position);
                return true;
            }
        });


        // set which row selected changed color
        if(selectedNote.contains(notesList.get(position).getId()))
            llRow.setBackgroundResource(R.drawable.emerald_select);
        else
            llRow.setBackgroundResource(R.drawable.area_selector);

        return rowView;
    }

    /**
     * Refresh new data in notesList and refresh adapter
     * @param notesList
     */
    public void refresh(List<Notes> notesList){
        this.notesList = notesList;
        notifyDataSetChanged();
    }

    /**
     * Clear any data list selecteds where the data is used for batch delete notes
     */
    public void clearSelectedNotes(){
        selectedNote.clear();
        modeDelete = false;
        notifyDataSetChanged();
    }

    /**
     * return the value of the list of id Note that is used for batch delete the action
     * @return List id note
     */
    public List<Long> getSelectedNote(){
        return selectedNote;
    }

    /**
     * Func to add item note to be a selected list
     * @param id ID Note
     */
    public void addSelectedNote(long id){
        selectedNote.add(id);
    }


    /**
     * Func when an item is selected or unselected
     * @param position
     */
    private void onListItemCheck(int position){
        if(!selectedNote.contains(notesList.get(position).getId())){ // if selectedList not contains current position
            boolean countFirst;
            // Captured before the add, so it is true only when this click makes the first
            // selection.
            countFirst = getSelectedNote().size() == 0 ? true : false; // check selected_list is 0 for first selection
            addSelectedNote(notesList.get(position).getId());

            // START ACTION MODE
            if(mActionMode == null || countFirst) { // if startActionmode is not active yet or first selection
                // Also restarts on a first selection even if mActionMode is still set, so a fresh
                // callback replaces any leftover mode.
                mActionMode = context.startActionMode(new ActionModeCallback(context, this));
            }

        } else {
            // remove note from selected note list
            selectedNote.remove(Long.valueOf(notesList.get(position).getId()));
        }
        // change title on action mode
        if (mActionMode != null) {
            mActionMode.setTitle(String.valueOf(getSelectedNote().size()) + " " +
                    context.getResources().getString(R.string.delete_selected));
        }

        // if selected is 0 so finish action mode
        boolean destroy;
        destroy = getSelectedNote().size() > 0 ? false : true;

        // Reached only after a removal, since an add always leaves at least one id; mActionMode is
        // non-null here only if a mode was started earlier.
        if(destroy){
            mActionMode.finish();
            mActionMode = null;
        }
        notifyDataSetChanged();
    }

}
