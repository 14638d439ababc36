package com.lansatra.simplenote.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Static helpers shared by the screens: analytics events, toasts and the backup folder.
 */
public class CommonUtils {

    /**
     * Logs one select_content event carrying the item's id and name, the content type and the
     * content.
     */
    public static void analytics(FirebaseAnalytics firebaseAnalytics, String id, String name, String type, String content) {
        Bundle bundle = new Bundle();
        bundle.putString("item_id", id);
        bundle.putString("item_name", name);
        bundle.putString("content_type", type);
        bundle.putString("content", content);
        // The event name and the first three keys match Firebase's predefined select_content
        // names; "content" is custom.
        firebaseAnalytics.logEvent("select_content", bundle);
    }

    public static void customToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * The external storage folder, ending in "/", or "" when external storage is not mounted.
     */
    public static String getStoragePathFile(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // The trailing "/" lets callers append a file name, e.g. .../backup_notes.db.
            return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        }
        // An empty prefix leaves just the bare file name.
        return "";
    }
}
