/*
 * Drives the app end to end under Robolectric: each test starts from a freshly launched
 * MainActivity, acts through clicks, menu items, search text and permission answers, and checks
 * the list rows, toasts, menu icons and theme afterwards. The editor round trip needs a fixed
 * order: click a row or the add button, start DetailActivity from the intent MainActivity
 * recorded, act on it, then hand its result back with close. Notes written directly through
 * NotesDataSource only show once the list is reloaded, and menu actions finish only after the main
 * looper is idled.
 */
package com.lansatra.simplenote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDebug;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lansatra.simplenote.db.MySQLiteHelper;
import com.lansatra.simplenote.db.NotesDataSource;
import com.lansatra.simplenote.util.PreferenceUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's jobs, run as a user would: MainActivity launched, DetailActivity started from the
 * intent that MainActivity starts.
 */
@RunWith(RobolectricTestRunner.class)
public class SimpleNoteTest {

    /**
     * Requested for both backup and restore here; storage() grants it only when asked and nothing
     * revokes it.
     */
    private static final String WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";

    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void launch() {
        // The backup task runs in place; its result still waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // setup runs create, start, resume and visible; the controller is kept because after a
        // theme change controller.get() returns the recreated activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    private ListView list() {
        return (ListView) main.findViewById(R.id.list_notes);
    }

    /**
     * A fresh row view each time (null convertView), built from the adapter's current data rather
     * than read off the screen.
     */
    private View row(int position) {
        return list().getAdapter().getView(position, null, list());
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.tv_row_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Counts the SQLiteDebug entries whose name starts with the notes database path, as a measure
     * of how many connections to it are open.
     */
    private int connections() {
        String path = main.getDatabasePath(MySQLiteHelper.DATABASE_NAME).getPath();
        int open = 0;
        for (SQLiteDebug.DbStats stats : SQLiteDebug.getDatabaseInfo().dbStats) {
            open += stats.dbName.startsWith(path) ? 1 : 0;
        }
        return open;
    }

    private void addNotes(String... titles) {
        NotesDataSource dataSource = new NotesDataSource(main);
        dataSource.open();
        for (String title : titles) {
            // Empty tag and a body of "body of " plus the title, which the search test matches on.
            dataSource.createNote(title, "body of " + title, "", String.valueOf(System.currentTimeMillis()));
        }
        dataSource.close();
        // Reloads the list's adapter so the direct writes show up in titles().
        main.mainFragment.updateSortAdapter();
    }

    /** Starts the editor from the intent that the list started, as the system would. */
    private DetailActivity editor() {
        // Peeks rather than takes, so close() can later take the same request and answer it.
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
    }

    /** Hands the editor's result back to the list once it has closed. */
    private void close(DetailActivity detail) {
        assertTrue(detail.isFinishing());
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // Delivers the editor's result code with no data, as the system would once the editor has
        // finished.
        shadowOf(main).receiveResult(request.intent, shadowOf(detail).getResultCode(), null);
    }

    private void menu(int id) {
        shadowOf(main).clickMenuItem(id);
        // Idling runs whatever the menu action posted to the main looper, such as the backup
        // task's result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void storage(boolean granted, boolean mounted) {
        if (granted) {
            shadowOf(main.getApplication()).grantPermissions(WRITE);
        }
        ShadowEnvironment.setExternalStorageState(mounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
    }

    @Test
    public void startShowsTheWelcomeNoteOnce() {
        // A first launch against a fresh database shows exactly one note, the welcome note.
        assertEquals(Arrays.asList(main.getString(R.string.title_welcome_message)), titles());
        // A second launch over the same database must not add the welcome note again, so the count
        // stays at 1.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("Simple Note", main.getActionBar().getTitle());
    }

    @Test
    public void addedNoteIsSavedAsTypedAndShownFirst() {
        main.findViewById(R.id.iv_add_note).performClick();
        DetailActivity detail = editor();
        DetailFragment fragment = (DetailFragment) detail.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        fragment.getEtNotesTitle().setText("Shopping");
        fragment.getEtNotesBody().setText("milk");

        // Back with typed text saves the note and reports RESULT_OK before the screen closes.
        detail.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        close(detail);

        // The new note plus the welcome note, the new one first because it is newest.
        assertEquals(2, titles().size());
        assertEquals("Shopping", titles().get(0));
        assertEquals("milk", ((TextView) row(0).findViewById(R.id.tv_row_note)).getText().toString());
    }

    @Test
    public void editedNoteIsSavedToItsRowThroughUpAndComesFirst() {
        // After this the welcome note is the older one, at row 1.
        addNotes("newer");
        row(1).performClick();
        DetailActivity unchanged = editor();
        // Back with nothing changed reports RESULT_CANCELED.
        unchanged.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unchanged).getResultCode());
        close(unchanged);

        row(1).performClick();
        DetailActivity detail = editor();
        DetailFragment fragment = (DetailFragment) detail.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals(main.getString(R.string.title_welcome_message), fragment.getEtNotesTitle().getText().toString());
        fragment.getEtNotesTitle().setText("Changed");

        // Returns true only when the item was handled; close() then checks that the editor is
        // finishing.
        assertTrue(shadowOf(detail).clickMenuItem(android.R.id.home));
        close(detail);

        // The edit refreshes the note's modify date, moving it ahead of "newer".
        assertEquals(Arrays.asList("Changed", "newer"), titles());
    }

    @Test
    public void longPressSelectsTapsToggleAndRemoveDeletesTheSelection() throws Exception {
        addNotes("a", "b", "c");
        // Newest first: c, b, a, welcome.
        row(0).performLongClick();
        // The long press on c opened selection mode; tapping b twice selects then deselects it,
        // and the tap on row 3 adds the welcome note, leaving two selected.
        row(1).performClick();
        row(1).performClick();
        row(3).performClick();
        NotesAdapter adapter = (NotesAdapter) list().getAdapter();
        assertEquals(2, adapter.getSelectedNote().size());

        // The action mode sits in a private field, so it is read by reflection; renaming
        // mActionMode breaks this test.
        Field modeField = NotesAdapter.class.getDeclaredField("mActionMode");
        modeField.setAccessible(true);
        ActionMode mode = (ActionMode) modeField.get(adapter);
        assertEquals("2 " + main.getString(R.string.delete_selected), mode.getTitle());
        // Runs the remove action as if tapped, deleting c and the welcome note and emptying the
        // selection.
        mode.getMenu().performIdentifierAction(R.id.action_remove, 0);

        assertEquals(Arrays.asList("b", "a"), titles());
        assertTrue(adapter.getSelectedNote().isEmpty());
    }

    @Test
    public void searchFiltersByTitleOrBodyAndEmptyTextShowsAll() {
        addNotes("Groceries", "Work");
        // "groc" matches the title "Groceries" despite case; false means the query is not
        // submitted.
        main.user_search.setQuery("groc", false);
        assertEquals(Arrays.asList("Groceries"), titles());
        // Only the body "body of Work" contains "of work", so this checks that the body column is
        // searched too.
        main.user_search.setQuery("of work", false);
        assertEquals(Arrays.asList("Work"), titles());
        // Empty text lists the two added notes and the welcome note.
        main.user_search.setQuery("", false);
        assertEquals(3, titles().size());
    }

    @Test
    public void sortByTitleAndByDateWithTheCheckOnTheActiveOrder() {
        addNotes("Beta", "alpha");
        // Title order ignores case, putting "alpha" before "Beta"; the welcome note sorts after
        // both.
        menu(R.id.action_sortby_alphabet);
        assertEquals(Arrays.asList("alpha", "Beta", main.getString(R.string.title_welcome_message)), titles());
        // After the sort item is clicked, the check icon sits on the active order and the other
        // item has no icon.
        menu(R.id.action_sortby);
        assertEquals(R.drawable.ic_check_black_24dp, shadowOf(main.menuSortAlphabet.getIcon()).getCreatedFromResId());
        assertNull(main.menuSortDate.getIcon());

        menu(R.id.action_sortby_date);
        // Back in date order, "alpha" leads since it was added after "Beta".
        assertEquals(Arrays.asList("alpha", "Beta"), titles().subList(0, 2));
        menu(R.id.action_sortby);
        assertEquals(R.drawable.ic_check_black_24dp, shadowOf(main.menuSortDate.getIcon()).getCreatedFromResId());
        assertNull(main.menuSortAlphabet.getIcon());
    }

    @Test
    public void themeToggleFlipsThePreferenceAndRecreatesInTheOtherTheme() {
        assertEquals(R.style.AppTheme, (int) shadowOf(main).callGetThemeResId());
        // Held, so that its database stays counted unless the list closed it.
        Fragment replaced = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Taken before the toggle; the count must match afterwards, so the recreation leaves no
        // extra connection to the notes database open.
        int connections = connections();
        menu(R.id.action_change_themes);
        assertEquals(connections, connections());
        // A null view shows the old fragment was torn down with the old activity.
        assertNull(replaced.getView());
        assertFalse(PreferenceUtility.getInstance().getPreferenceBoolean(main, "light"));
        main = controller.get();
        assertEquals(R.style.AppTheme_night, (int) shadowOf(main).callGetThemeResId());
        // In the night theme the toggle item shows as checked.
        assertTrue(main.menuChangeTheme.isChecked());

        menu(R.id.action_change_themes);
        assertTrue(PreferenceUtility.getInstance().getPreferenceBoolean(main, "light"));
        // Toggling back sets the preference to light and recreates the activity in AppTheme.
        assertEquals(R.style.AppTheme, (int) shadowOf(controller.get()).callGetThemeResId());
    }

    @Test
    public void backupWritesTheFileOrAsksForThePermission() {
        // Without the permission, backup asks for it under PERMISSION_EXPORT instead of writing.
        storage(false, true);
        menu(R.id.action_backup_sdcard);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(MainActivity.PERMISSION_EXPORT, request.requestCode);
        assertEquals(WRITE, request.requestedPermissions[0]);

        storage(true, true);
        menu(R.id.action_backup_sdcard);
        // The backup lands in the external storage root as backup_notes.db, and the toast names
        // its full path.
        File backup = new File(Environment.getExternalStorageDirectory(), "backup_notes.db");
        assertTrue(backup.length() > 0);
        assertEquals(main.getString(R.string.export_succeed) + "\n" + backup.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restoreReplacesTheDatabaseAndKeepsTheNotesThatWereThere() {
        storage(true, true);
        // Backs up while the welcome note is the only note.
        menu(R.id.action_backup_sdcard);
        NotesDataSource dataSource = new NotesDataSource(main);
        dataSource.open();
        // Date order puts the newest first, here the only note, the welcome note.
        dataSource.deleteNote(dataSource.getAllNotes(0).get(0).getId());
        dataSource.close();
        addNotes("after backup");

        menu(R.id.action_restore_sdcard);
        assertEquals(main.getString(R.string.import_succeed), ShadowToast.getTextOfLatestToast());
        // After restore the list holds the note added after the backup as well as the welcome note
        // deleted after it.
        assertEquals(Arrays.asList("after backup", main.getString(R.string.title_welcome_message)), titles());
    }

    @Test
    public void restoreReportsAMissingFileAndMissingStorage() {
        storage(true, true);
        // No backup has been written, so restore reports the missing file and the list keeps its
        // one note.
        menu(R.id.action_restore_sdcard);
        assertEquals(main.getString(R.string.import_fail_nofile), ShadowToast.getTextOfLatestToast());
        assertEquals(1, titles().size());

        // With storage removed, the message changes to the storage failure.
        storage(true, false);
        menu(R.id.action_restore_sdcard);
        assertEquals(main.getString(R.string.import_fail_storage), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionAnswersRunTheTaskOnlyWhenGranted() {
        storage(false, true);
        // A denied answer and an empty result array both count as not granted, so neither task
        // runs.
        main.onRequestPermissionsResult(MainActivity.PERMISSION_EXPORT, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_DENIED});
        main.onRequestPermissionsResult(MainActivity.PERMISSION_IMPORT, new String[]{WRITE}, new int[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        // FirebaseAnalytics.logEvent writes each event to the log as key=value pairs, so the
        // denial shows as the import menu name followed by " denied".
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(log -> log.msg.contains("item_name=" + main.getString(R.string.frbase_menu_import) + " denied")));

        // A granted export answer runs the backup, whose toast appears once the looper idles.
        main.onRequestPermissionsResult(MainActivity.PERMISSION_EXPORT, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(main.getString(R.string.export_succeed)));
    }
}
