/*
 * Hosts the notes list fragment and owns the options menu. The theme is chosen from the "light"
 * preference before super.onCreate, and each change of search text is forwarded to the fragment.
 * Sort choices are saved as a preference and reapplied, and the theme toggle flips the preference
 * and recreates the activity. Backup and restore copy the SQLite file to and from external storage
 * in a background task, after checking for or requesting the storage permission. A grant that
 * arrives later in onRequestPermissionsResult starts the same task, and most menu actions and
 * permission outcomes log a Firebase Analytics event through CommonUtils.
 */
package com.lansatra.simplenote;

import android.app.ActionBar;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.SearchView;

import com.lansatra.simplenote.db.MySQLiteHelper;
import com.lansatra.simplenote.db.NotesDataSource;
import com.lansatra.simplenote.model.Notes;
import com.lansatra.simplenote.util.CommonUtils;
import com.lansatra.simplenote.util.PreferenceUtility;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.util.List;

public class MainActivity extends FragmentActivity {

    public MainFragment mainFragment;
    /**
     * Request codes passed to requestPermissions, so onRequestPermissionsResult can tell whether
     * an export or an import was waiting.
     */
    public final static int PERMISSION_EXPORT = 555;
    public final static int PERMISSION_IMPORT = 666;
    /**
     * Values passed to ImportExportTask.execute; doInBackground compares its first parameter with
     * ACTION_EXPORT and treats anything else as an import.
     */
    public final static String ACTION_EXPORT = "export";
    public final static String ACTION_IMPORT = "import";
    /**
     * Drawable ids chosen in onCreate to match the active theme.
     */
    int iconCheck, iconSearch;

    /**
     * Captured in onPrepareOptionsMenu and used in onOptionsItemSelected, so they are null until
     * the menu has been prepared.
     */
    MenuItem menuSortDate, menuSortAlphabet, menuChangeTheme;
    /**
     * True when the dark theme is active; it sets the checked state of the theme menu item.
     */
    boolean isThemeBlack;

    MenuItem search;
    SearchView user_search;
    /**
     * The last submitted search, restored when the search view expands again; null until a query
     * has been submitted.
     */
    String lastQuery;

    private FirebaseAnalytics mFirebaseAnalytics;

    public FirebaseAnalytics getmFirebaseAnalytics() {
        return mFirebaseAnalytics;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // setTheme has to run before super.onCreate and setContentView for the theme to reach the
        // inflated views.
        if (PreferenceUtility.getInstance().getPreferenceBoolean(this, "light")){
            setTheme(R.style.AppTheme);
            iconCheck = R.drawable.ic_check_black_24dp;
            iconSearch = R.drawable.ic_magnify_black_24dp;
            isThemeBlack = false;
        } else {
            setTheme(R.style.AppTheme_night);
            iconCheck = R.drawable.ic_check_white_24dp;
            iconSearch = R.drawable.ic_magnify_white_24dp;
            isThemeBlack = true;
        }

        super.onCreate(savedInstanceState);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.activity_main);
        mainFragment = new MainFragment();
        // A new MainFragment replaces the content frame on every onCreate, including after
        // recreate(). The field holds the instance that the menu handlers and tasks call into.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mainFragment).commit();

        // Force the overflow menu even on devices with a hardware menu key
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Reflection sets a private ViewConfiguration flag to false. Any failure, such as the
            // field not existing, is swallowed, and the menu then keeps its default behavior.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {}
    }

    @Override
    public void onBackPressed() {
        // Back is handed to the fragment, which finishes the activity.
        mainFragment.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        restoreActionBar();

        search = menu.findItem(R.id.action_search);
        user_search = (SearchView) search.getActionView();
        user_search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only records the query, because filtering has already happened on
                // each text change.
                lastQuery = query;
                return true;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke replaces the list contents with the data source's query result.
                mainFragment.updateAdapter(newText);
                return true;
            }
        });

        // Restore the last submitted query when the search view expands
        search.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Returning true lets the collapse proceed.
                return true;
            }
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Refills the box with the previous query without submitting it.
                user_search.setQuery(lastQuery, false);
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // These stay empty for items that need no analytics, such as the sort submenu and the
        // theme switch, and the emptiness check below then skips logging.
        String frbaseId = "";
        String frbaseName = "";
        String frbaseContent = "";

        if (id == R.id.action_sortby_date) {
            // Sort preference: 0 is saved by the date item and 1 by the alphabet item, and the
            // value is passed straight to getAllNotes.
            PreferenceUtility.getInstance().savePreferenceInteger(this, "sort", 0);
            mainFragment.updateSortAdapter();

            frbaseId = getResources().getResourceEntryName(R.string.frbase_menu_sort_bydate);
            frbaseName = getResources().getString(R.string.frbase_menu_sort_bydate);
            frbaseContent = "sort";

        } else if (id == R.id.action_sortby_alphabet) {
            PreferenceUtility.getInstance().savePreferenceInteger(this, "sort", 1);
            mainFragment.updateSortAdapter();

            frbaseId = getResources().getResourceEntryName(R.string.frbase_menu_sort_byalfabet);
            frbaseName = getResources().getString(R.string.frbase_menu_sort_byalfabet);
            frbaseContent = "sort";

        } else if (id == R.id.action_sortby) {
            // Opening the sort submenu puts the check icon on the active choice and clears the
            // other with icon 0.
            if (PreferenceUtility.getInstance().getPreferenceInteger(this, "sort") == 0) {
                menuSortDate.setIcon(iconCheck);
                menuSortAlphabet.setIcon(0);
            } else {
                menuSortAlphabet.setIcon(iconCheck);
                menuSortDate.setIcon(0);
            }

        } else if (id == R.id.action_backup_sdcard) {
            // When write-external-storage permission is missing, only the request is made here,
            // and the task starts later from onRequestPermissionsResult.
            int permissionCheck = ContextCompat.checkSelfPermission(MainActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE");
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        MainActivity.this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        PERMISSION_EXPORT
                );
            } else {
                ImportExportTask backupTask = new ImportExportTask(this);
                backupTask.execute(ACTION_EXPORT);

                frbaseId = getResources().getResourceEntryName(R.string.frbase_menu_export);
                frbaseName = getResources().getString(R.string.frbase_menu_export) + " granted";
                frbaseContent = "export";
            }
        } else if (id == R.id.action_restore_sdcard) {
            int permissionCheck = ContextCompat.checkSelfPermission(MainActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE");
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        MainActivity.this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        PERMISSION_IMPORT
                );
            } else {
                ImportExportTask restoreTask = new ImportExportTask(this);
                restoreTask.execute(ACTION_IMPORT);

                frbaseId = getResources().getResourceEntryName(R.string.frbase_menu_import);
                frbaseName = getResources().getString(R.string.frbase_menu_import);
                frbaseContent = "import";

            }
        } else if (id == R.id.action_change_themes) {

            // The preference is flipped, then recreate() rebuilds the activity so onCreate reads
            // the new value and applies the other theme.
            if(PreferenceUtility.getInstance().getPreferenceBoolean(this, "light")){
                PreferenceUtility.getInstance().savePreferenceBoolean(this, "light", false);
                menuChangeTheme.setChecked(true);

            } else {
                PreferenceUtility.getInstance().savePreferenceBoolean(this, "light", true);
                menuChangeTheme.setChecked(false);

            }
            recreate();
        }

        // Only branches that filled in frbaseId send an event.
        if (!frbaseId.isEmpty()){
            CommonUtils.analytics(mFirebaseAnalytics, frbaseId, frbaseName, "generic", frbaseContent);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The search button is looked up by its framework resource name, since SearchView offers
        // no accessor for it, so that its icon can follow the theme.
        int searchImgId = getResources().getIdentifier("android:id/search_button", null, null);
        ImageView v = (ImageView) user_search.findViewById(searchImgId);
        v.setImageResource(R.drawable.ic_action_search); //reset the resource;
        v.setImageResource(iconSearch);

        menuSortDate = menu.findItem(R.id.action_sortby_date);
        menuSortAlphabet = menu.findItem(R.id.action_sortby_alphabet);
        menuChangeTheme = menu.findItem(R.id.action_change_themes);

        // Reflects the current theme each time the menu is prepared.
        menuChangeTheme.setChecked(isThemeBlack);

        return super.onPrepareOptionsMenu(menu);
    }

    public void restoreActionBar() {
        // getActionBar may return null, for example under a theme without an action bar, so these
        // settings apply only when one exists.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        String frbaseId, frbaseName;

        // Only the two request codes this activity uses are handled; any other code falls through
        // with no action.
        switch (requestCode) {

            case PERMISSION_EXPORT: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Starts the same backup task as the menu path does when permission is already
                    // held.
                    ImportExportTask backupTask = new ImportExportTask(MainActivity.this);
                    backupTask.execute(ACTION_EXPORT);

                    frbaseId = getResources().getResourceEntryName(R.string.frbase_menu_export);
                    frbaseName = getResources().getString(R.string.frbase_menu_export) + " granted";
                    CommonUtils.analytics(mFirebaseAnalytics, frbaseId, frbaseName, "generic", "export");

                } else {

                    // A denial only logs the event; no task runs and no toast is shown.
                    frbaseId = getResources().getResourceEntryName(R.string.frbase_menu_export);
                    frbaseName = getResources().getString(R.string.frbase_menu_export) + " denied";
                    CommonUtils.analytics(mFirebaseAnalytics, frbaseId, frbaseName, "generic", "export");
                }
                return;
            }
            case PERMISSION_IMPORT: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    ImportExportTask restoreTask = new ImportExportTask(MainActivity.this);
                    restoreTask.execute(ACTION_IMPORT);

                    frbaseId = getResources().getResourceEntryName(R.string.frbase_menu_import);
                    frbaseName = getResources().getString(R.string.frbase_menu_import) + " granted";
                    CommonUtils.analytics(mFirebaseAnalytics, frbaseId, frbaseName, "generic", "import");

                } else {
                    frbaseId = getResources().getResourceEntryName(R.string.frbase_menu_import);
                    frbaseName = getResources().getString(R.string.frbase_menu_import) + " denied";
                    CommonUtils.analytics(mFirebaseAnalytics, frbaseId, frbaseName, "generic", "import");
                }
                return;
            }
        }
        // other 'case' lines to check for other
        // permissions this app might request
    }

    /**
     * Runs an export or an import off the main thread. onPreExecute and onPostExecute run on the
     * UI thread: the first shows the swipe layout's spinner, and the second hides it, reloads the
     * list and toasts the result string.
     */
    private static class ImportExportTask extends AsyncTask<Object, Integer, String> {

        private MainFragment mainFragment;
        Context context;

        public ImportExportTask(MainActivity context) {
            this.context = context;
            // The fragment is captured when the task is built, so the task updates the fragment
            // that existed when it started.
            this.mainFragment = context.mainFragment;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mainFragment.getSwipeLayout().setRefreshing(true);
        }

        @Override
        protected String doInBackground(Object... params) {
            // Any action other than ACTION_EXPORT runs the import.
            if(params[0].equals(MainActivity.ACTION_EXPORT)) {
                return exportTask();
            }else {
                return importTask();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mainFragment.getSwipeLayout().setRefreshing(false);
            mainFragment.updateSortAdapter();
            CommonUtils.customToast(context, result);
        }

        private String exportTask() {
            String response;
            // An empty path means no usable storage and is reported as an export failure. The path
            // is joined to the file name with no separator, so it is expected to end in one.
            String PathExternal = CommonUtils.getStoragePathFile(context);
            if(!PathExternal.equals("")) {
                File sd = new File(PathExternal+"backup_notes.db");
                // The app's own "notes.db" in its database directory is the source of the copy.
                File data = new File(context.getDatabasePath("notes.db").getPath());
                try{
                    if (!sd.exists()) {
                        sd.createNewFile();
                    }
                    // Opening the output stream truncates any older backup. try-with-resources
                    // closes both channels even when the copy throws, and transferFrom copies the
                    // whole source size starting at position 0.
                    try (FileChannel src = new FileInputStream(data).getChannel();
                         FileChannel dst = new FileOutputStream(sd).getChannel()) {
                        dst.transferFrom(src, 0, src.size());
                    }
                    // The success message includes the backup's absolute path on a new line.
                    response = context.getString(R.string.export_succeed) +"\n"+ sd.getAbsolutePath();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    response = context.getString(R.string.export_fail);
                } catch (IOException e) {
                    e.printStackTrace();
                    response = context.getString(R.string.export_fail);
                }
            }else {
                response = context.getString(R.string.export_fail);
            }
            return response;
        }

        private String importTask() {
            String response;
            // Notes present before the import are read into memory first, using sort 0, so they
            // can be added back once importDatabase has run.
            NotesDataSource dataSource = new NotesDataSource(context);
            dataSource.open();
            List<Notes> currentNotes = dataSource.getAllNotes(0);
            dataSource.close();

            String PathExternal = CommonUtils.getStoragePathFile(context);
            if(!PathExternal.equals("")) {
                MySQLiteHelper dbHelper = new MySQLiteHelper(context);
                try {
                    // Any IOException from importDatabase, such as a missing backup file, produces
                    // the no-file message.
                    dbHelper.importDatabase(PathExternal+"backup_notes.db");
                    // Re-add the notes that existed before the import
                    dataSource.open();
                    for (Notes note : currentNotes) {
                        // Each earlier note is inserted as a new row keeping its title, body, tag
                        // and modify date. Nothing compares it with what the import brought in.
                        dataSource.createNote(note.getTitle(), note.getNote(), note.getTag(), note.getModifyDate());
                    }
                    dataSource.close();
                    response = context.getString(R.string.import_succeed);
                } catch (IOException e) {
                    e.printStackTrace();
                    response = context.getString(R.string.import_fail_nofile);
                }
            } else {
                // An empty storage path gives the storage-failure message, distinct from the
                // missing-file case.
                response = context.getString(R.string.import_fail_storage);
            }
            return response;
        }

    }
}
