/*
 * Drives UpdateService through broadcasts under Robolectric. Boot completion must schedule exactly
 * one repeating wakeup alarm whose PendingIntent broadcasts to UpdateService. Each tick lowers the
 * stored Energy and Hunger by one without going below zero, and a running wallpaper redraws its
 * energy colour from the stored value. A low value must in time post the hungry notification with
 * the app's texts, sound and launch intent, while high values never do.
 */
package com.appspot.yourdepot.angryshark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.appspot.feedcontents.MainActivity;
import com.appspot.feedcontents.WallpaperHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

/** Energy and hunger decay: the boot broadcast, the alarm's ticks and the hungry notification. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpdateServiceTest {

    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Idling the main looper lets the receivers run before the test reads any result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootSetsOneRepeatingAlarmWhoseTicksLowerEnergyAndHunger() throws Exception {
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager alarms =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Two boot broadcasts still leave one alarm, so setting it again replaces the alarm rather
        // than adding one.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // 240000 ms is four minutes between ticks.
        assertEquals(240000L, alarm.interval);
        assertTrue(shadowOf(alarm.operation).isBroadcast());
        assertEquals(UpdateService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        prefs.edit().putInt("Energy", 51).putInt("Hunger", 1).commit();
        WallpaperHost host = new WallpaperHost(false);
        host.run(100);
        // The box 40..41 by 140..141 is exactly one pixel.
        assertEquals(1, host.count(0xff00ff00, 40, 140, 41, 141)); // energy 51: green
        alarm.operation.send();
        host.run(100);
        // One tick takes Energy from 51 to 50 and Hunger from 1 to 0, and the same pixel turns
        // from green to yellow.
        assertEquals(50, prefs.getInt("Energy", 0));
        assertEquals(0, prefs.getInt("Hunger", -1));
        assertEquals(1, host.count(0xffffff00, 40, 140, 41, 141)); // energy 50: yellow
        alarm.operation.send();
        host.run(100);
        // A second tick leaves Hunger at 0, not -1.
        assertEquals(0, prefs.getInt("Hunger", -1));
        host.destroy();

        prefs.edit().clear().commit();
        broadcast(new Intent(app, UpdateService.class));
        // With the preferences cleared, a tick starts from the default 50 and stores 49.
        assertEquals(49, prefs.getInt("Energy", 0));
    }

    @Test
    public void aLowValueBringsTheHungryNotificationAndHighValuesNone() {
        prefs.edit().putInt("Energy", 100).putInt("Hunger", 100).commit();
        for (int i = 0; i < 50; i++) {
            broadcast(new Intent(app, UpdateService.class));
        }
        // Fifty ticks starting from 100 post no notification.
        assertNull(shadowOf(notifications).getNotification(UpdateService.NOTIFICATION_ID));

        prefs.edit().putInt("Energy", 9).commit();
        // Up to 200 ticks are sent from Energy 9, stopping at the first notification, so the check
        // allows for it not coming on the first tick.
        for (int i = 0; i < 200 && shadowOf(notifications)
                .getNotification(UpdateService.NOTIFICATION_ID) == null; i++) {
            broadcast(new Intent(app, UpdateService.class));
        }
        Notification n = shadowOf(notifications).getNotification(UpdateService.NOTIFICATION_ID);
        assertNotNull(n);
        assertEquals(app.getString(R.string.notifTicker), n.tickerText.toString());
        assertEquals(app.getString(R.string.app_name),
                n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.notifDescription),
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The sound is the raw resource's android.resource URI, built from the package and the
        // numeric id.
        assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.bubble_sound,
                n.sound.toString());
        // Auto-cancel removes the notification when it is tapped, and its content intent opens
        // MainActivity.
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent()
                .getComponent().getClassName());
    }
}
