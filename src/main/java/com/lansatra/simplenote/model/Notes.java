/*
 * Plain holder for one row of the notes table, filled field by field by NotesDataSource.query; the
 * setters accept any value, null included.
 */
package com.lansatra.simplenote.model;

/**
 * One note; modifyDate is a decimal string of epoch milliseconds.
 */
public class Notes {

    /**
     * The row's _id; 0 until a value from the database is set.
     */
    private long id;
    private String title;
    private String note;
    private String tag;
    private String modifyDate;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(String modifyDate) {
        this.modifyDate = modifyDate;
    }
}
