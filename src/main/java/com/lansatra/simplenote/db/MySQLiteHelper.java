package com.lansatra.simplenote.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Opens notes.db, the one table of notes, and replaces the file on restore.
 */
public class MySQLiteHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "notes.db";
    /**
     * A higher number here runs onUpgrade, which leaves the schema as it is.
     */
    private static final int DATABASE_VERSION = 1;

    public static final String TABLE_NOTES = "notes";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_NOTE = "note";
    public static final String COLUMN_TAG = "tag";
    // Integer affinity stores the millisecond strings as numbers, so they sort by time.
    public static final String COLUMN_MODIFY_DATE = "modify_date";

    /**
     * autoincrement keeps ids rising, so an id freed by a delete is never handed out again.
     */
    private static final String DATABASE_CREATE = "create table " + TABLE_NOTES + "("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_TITLE + " text, "
            + COLUMN_NOTE + " text, "
            + COLUMN_TAG + " text, "
            + COLUMN_MODIFY_DATE + " integer);";

    private Context context;

    public MySQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }

    /**
     * Copies the file at dbPath over the database file; a missing file throws before the
     * database is touched.
     */
    public void importDatabase(String dbPath) throws IOException {
        // Closes this helper's connection so none keeps writing the old file; the next
        // getWritableDatabase() opens the copy.
        close();
        // The source opens first because FileOutputStream truncates the database file the moment
        // it opens.
        try (FileChannel src = new FileInputStream(dbPath).getChannel();
             FileChannel dst = new FileOutputStream(context.getDatabasePath(DATABASE_NAME)).getChannel()) {
            dst.transferFrom(src, 0, src.size());
        }
    }
}
