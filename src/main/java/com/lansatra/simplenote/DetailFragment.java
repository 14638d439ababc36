/*
 * Edits one note and saves it as the user types, with no separate save step. Each text change in
 * the title or body writes straight to the database. In "new" mode the first keystroke inserts the
 * row and switches the fragment to "modify" mode, so later keystrokes update that row by id. In
 * "modify" mode the id, title and body come from the fragment arguments, and onBackPress reports
 * RESULT_OK only if something was written.
 */
package com.lansatra.simplenote;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.lansatra.simplenote.db.NotesDataSource;
import com.lansatra.simplenote.model.Notes;

public class DetailFragment extends Fragment {

    private NotesDataSource dataSource;
    private String modeType;
    private Notes noteModel;
    /**
     * Set by the first write; onBackPress reads it to decide whether the caller should reload its
     * list.
     */
    private boolean isNoteChanges;

    private EditText etNotesTitle, etNotesBody;

    InputMethodManager imm;

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The current time in milliseconds, as a decimal string, becomes the note's modify
            // date on each write.
            long milis = System.currentTimeMillis();
            String milisString = String.valueOf(milis);

            // Only the first change in new mode inserts a row. Keeping the returned model and
            // switching modeType makes later keystrokes update that same row instead of inserting
            // duplicates.
            if(modeType.equals(MainFragment.MODE_NOTES_NEW)) {
                noteModel = dataSource.createNote(etNotesTitle.getText().toString(), etNotesBody.getText().toString(), "", milisString);
                modeType = MainFragment.MODE_NOTES_MODIFY;
                isNoteChanges = true;
            } else {
                dataSource.modifyNote(noteModel.getId(), etNotesTitle.getText().toString(), etNotesBody.getText().toString(), milisString);
                isNoteChanges = true;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    public DetailFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_detail, container, false);

        isNoteChanges = false;
        // The arguments must carry MODE_NOTES; without arguments this line throws
        // NullPointerException.
        modeType = getArguments().getString(MainFragment.MODE_NOTES);

        dataSource = new NotesDataSource(getActivity());
        dataSource.open();

        etNotesTitle = (EditText) v.findViewById(R.id.et_notes_title);
        etNotesBody = (EditText) v.findViewById(R.id.et_notes_body);

        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // In new mode this blank model is replaced by createNote's result on the first keystroke.
        noteModel = new Notes();
        // Existing notes open with the keyboard hidden; new notes force it open so typing can
        // start at once.
        if(modeType.equals(MainFragment.MODE_NOTES_MODIFY)){
            noteModel.setId(getArguments().getLong("note_id"));
            noteModel.setTitle(getArguments().getString("note_title"));
            noteModel.setNote(getArguments().getString("note_body"));

            etNotesTitle.setText(noteModel.getTitle());
            etNotesBody.setText(noteModel.getNote());

            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } else{
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }

        // Watchers are attached only after the pre-filled text is set, so loading an existing note
        // neither writes to the database nor marks it changed.
        etNotesTitle.addTextChangedListener(textWatcher);
        etNotesBody.addTextChangedListener(textWatcher);

        return v;
    }

    @Override
    public void onResume() {
        // Reopens the connection closed in onPause; onCreateView has already opened it before the
        // first resume.
        dataSource.open();
        super.onResume();
    }

    @Override
    public void onPause() {
        dataSource.close();
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Hides the keyboard before the up action is handled.
                imm.hideSoftInputFromWindow(etNotesBody.getWindowToken(), 0);
                onBackPress();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public EditText getEtNotesTitle(){
        return etNotesTitle;
    }

    public EditText getEtNotesBody(){
        return etNotesBody;
    }

    public void onBackPress(){
        // With no edits the activity result is left unchanged.
        if(isNoteChanges){
            getActivity().setResult(Activity.RESULT_OK);
        }
    }
}
