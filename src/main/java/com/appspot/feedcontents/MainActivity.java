/*
 * A settings screen filled from an XML preference resource that lives in the app's package and is
 * found by name, plus a static helper that opens a market: link.
 */
package com.appspot.feedcontents;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The app's launcher and the wallpaper's settings: shows the app's xml/livewallpaper_settings,
 * which saves to the default preferences that every running scene listens to.
 */
public class MainActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The application must extend BaseApplication, or the cast below throws
        // ClassCastException.
        super.onCreate(savedInstanceState);
        // This package does not import the app's R, so the settings are found by name.
        String appPackage = ((BaseApplication) getApplication()).getAppPackageName();
        addPreferencesFromResource(getResources().getIdentifier("livewallpaper_settings", "xml",
                appPackage));
    }

    /**
     * Opens a store page, e.g. "details?id=" + a package, in a new task.
     */
    public static void openMarket(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + path));
        // The flag is needed because callers may pass a context that is not an activity, such as
        // the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

}
