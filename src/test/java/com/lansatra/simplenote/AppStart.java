package com.lansatra.simplenote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: launches the app from its launcher intent, as a device would, and prints what the
 * screen shows. Not a test (surefire's default includes leave it out): mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Null, and so a NullPointerException below, when the manifest declares no launcher
        // activity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() drives create through resume, so the list is filled before it is read.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        System.out.println("== " + activity.getActionBar().getTitle());
        ListView list = (ListView) activity.findViewById(R.id.list_notes);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView inflates a fresh row for each position.
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("* " + ((TextView) row.findViewById(R.id.tv_row_title)).getText());
            System.out.println("  " + ((TextView) row.findViewById(R.id.tv_row_note)).getText());
        }
    }
}
