/*
 * Checks against the app's build under Robolectric: every field of four R classes that resolves by
 * name must carry the same id, the settings screen must list three keys in order and store a
 * click, and openMarket must start a viewing intent in a new task.
 */
package com.appspot.yourdepot.angryshark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.appspot.feedcontents.MainActivity;
import com.appspot.feedcontents.WallpaperHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The build's parts: R's ids, the settings activity and the store link. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void idsInRReachTheShippedResourcesOfTheSameNames() throws Exception {
        Resources res = app.getResources();
        int shipped = 0;
        for (Class<?> type : new Class<?>[] {R.drawable.class, R.raw.class, R.string.class,
                R.xml.class}) {
            for (Field field : type.getFields()) {
                // getIdentifier returns 0 for a field with no shipped resource of that name and
                // type, and such fields are skipped.
                int id = res.getIdentifier(field.getName(), type.getSimpleName(),
                        app.getPackageName());
                if (id != 0) {
                    assertEquals(field.getName(), field.getInt(null), id);
                    // The id must also map back to the same entry name.
                    assertEquals(field.getName(), res.getResourceEntryName(id));
                    shipped++;
                }
            }
        }
        // Adding or removing a drawable, raw, string or xml resource changes this total.
        assertEquals(43 + 4 + 9 + 2, shipped);
    }

    @Test
    public void settingsShowTheThreeOptionsAndSaveAChange() {
        // setupActivity runs onCreate, which loads the settings XML by name.
        MainActivity settings = Robolectric.setupActivity(MainActivity.class);
        PreferenceScreen screen = settings.getPreferenceScreen();
        assertEquals(3, screen.getPreferenceCount());
        assertEquals("sound_enabled", screen.getPreference(0).getKey());
        assertEquals("vibration_enabled", screen.getPreference(1).getKey());
        assertEquals("shake_enabled", screen.getPreference(2).getKey());

        WallpaperHost.clickSetting(settings, "shake_enabled");
        // The value is read with a default of true, so the check also fails if the click saved
        // nothing.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean("shake_enabled", true));
    }

    @Test
    public void openMarketStartsTheStorePageInANewTask() {
        // The application context is not an activity, which is why openMarket adds the new-task
        // flag.
        MainActivity.openMarket(app, "details?id=some.app");
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=some.app", market.getDataString());
        assertTrue((market.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
