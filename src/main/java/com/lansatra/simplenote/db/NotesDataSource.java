/*
 * Wraps the notes table in insert, update, delete and read calls that all run on the one
 * SQLiteDatabase that open() fetches from the helper. Every read goes through query, which turns
 * each cursor row into a Notes object by column position, so allColumns and the getter indices
 * there must change together. Writes store the modify date string exactly as given.
 */
package com.lansatra.simplenote.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lansatra.simplenote.model.Notes;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes notes; open() before use, close() after.
 */
public class NotesDataSource {

    /**
     * Bound with the id as a string, so one selection serves update, delete and the read-back
     * after an insert.
     */
    private static final String WHERE_ID = MySQLiteHelper.COLUMN_ID + " = ?";
    // Newest first; notes saved in the same millisecond keep the order they were made in.
    private static final String BY_DATE = MySQLiteHelper.COLUMN_MODIFY_DATE + " DESC, " + MySQLiteHelper.COLUMN_ID + " DESC";
    /**
     * NOCASE folds ASCII letters only: "alpha" sorts before "Beta", which plain binary order would
     * put after it.
     */
    private static final String BY_TITLE = MySQLiteHelper.COLUMN_TITLE + " COLLATE NOCASE";

    private SQLiteDatabase database;
    private MySQLiteHelper dbHelper;
    /**
     * This order fixes the cursor indices 0 to 4 that query reads.
     */
    private String[] allColumns = {MySQLiteHelper.COLUMN_ID, MySQLiteHelper.COLUMN_TITLE,
            MySQLiteHelper.COLUMN_NOTE, MySQLiteHelper.COLUMN_TAG, MySQLiteHelper.COLUMN_MODIFY_DATE};

    public NotesDataSource(Context context) {
        dbHelper = new MySQLiteHelper(context);
    }

    public void open() {
        // The first call creates the table through the helper's onCreate; every method below uses
        // this field.
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Reads the inserted row back by its new id, so the returned note carries the id the database
     * assigned.
     */
    public Notes createNote(String title, String note, String tag, String modifyDate) {
        ContentValues values = noteValues(title, note, modifyDate);
        values.put(MySQLiteHelper.COLUMN_TAG, tag);
        long insertId = database.insert(MySQLiteHelper.TABLE_NOTES, null, values);
        return query(WHERE_ID, new String[]{String.valueOf(insertId)}, null).get(0);
    }

    /**
     * Leaves the tag as it was, since noteValues carries no tag column.
     */
    public void modifyNote(long id, String title, String note, String modifyDate) {
        database.update(MySQLiteHelper.TABLE_NOTES, noteValues(title, note, modifyDate), WHERE_ID, new String[]{String.valueOf(id)});
    }

    public void deleteNote(long id) {
        database.delete(MySQLiteHelper.TABLE_NOTES, WHERE_ID, new String[]{String.valueOf(id)});
    }

    /**
     * @param sort 0 by date, newest first; 1 by title, ignoring case
     */
    public List<Notes> getAllNotes(int sort) {
        // Any sort value other than 1, such as 0 or 2, falls back to date order.
        return query(null, null, sort == 1 ? BY_TITLE : BY_DATE);
    }

    /**
     * Notes whose title or body contains text, newest first; empty text gives all notes.
     */
    public List<Notes> queryNote(String text) {
        // LIKE in SQLite ignores ASCII case, so "groc" matches "Groceries"; the pattern is bound
        // as a parameter for both columns.
        String like = "%" + text + "%";
        return query(MySQLiteHelper.COLUMN_TITLE + " LIKE ? OR " + MySQLiteHelper.COLUMN_NOTE + " LIKE ?",
                new String[]{like, like}, BY_DATE);
    }

    private ContentValues noteValues(String title, String note, String modifyDate) {
        ContentValues values = new ContentValues();
        values.put(MySQLiteHelper.COLUMN_TITLE, title);
        values.put(MySQLiteHelper.COLUMN_NOTE, note);
        values.put(MySQLiteHelper.COLUMN_MODIFY_DATE, modifyDate);
        return values;
    }

    private List<Notes> query(String selection, String[] selectionArgs, String orderBy) {
        List<Notes> notes = new ArrayList<>();
        // A null selection returns every row; no grouping or having is applied.
        Cursor cursor = database.query(MySQLiteHelper.TABLE_NOTES, allColumns, selection, selectionArgs, null, null, orderBy);
        while (cursor.moveToNext()) {
            Notes note = new Notes();
            note.setId(cursor.getLong(0));
            note.setTitle(cursor.getString(1));
            note.setNote(cursor.getString(2));
            note.setTag(cursor.getString(3));
            note.setModifyDate(cursor.getString(4));
            notes.add(note);
        }
        cursor.close();
        return notes;
    }
}
