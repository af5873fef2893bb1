/*
 * Keeps two counters, energy and hunger, ticking down in the background. On boot it schedules an
 * inexact repeating wake-up alarm every four minutes that broadcasts back to this receiver. Every
 * other broadcast counts as a tick: it lowers both values in the default shared preferences by
 * one, never below zero. When either value has dropped under 10, there is a one-in-five chance of
 * posting a reminder notification that opens MainActivity.
 */
package com.appspot.yourdepot.angryshark;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.appspot.feedcontents.MainActivity;

import java.util.Random;

public class UpdateService extends BroadcastReceiver {

    public static final String ENERGY = "Energy";
    public static final String HUNGER = "Hunger";
    public static final int NOTIFICATION_ID = 1;
    public static final long ALARM_INTERVAL = 240000L;
    private Random random = new Random();

    @Override
    public void onReceive(Context context, Intent receivedIntent) {

        if (Intent.ACTION_BOOT_COMPLETED.equals(receivedIntent.getAction())) {
            Intent intent = new Intent(context.getApplicationContext(),
                    UpdateService.class);
            // An equal PendingIntent replaces any alarm set earlier with it, so repeated boot
            // broadcasts do not stack alarms.
            PendingIntent pintent = PendingIntent.getBroadcast(
                    context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            // The first tick fires at once, then roughly every 240000 ms, since the system may
            // batch inexact alarms.
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis(), ALARM_INTERVAL, pintent);
        } else {
            SharedPreferences playerState = PreferenceManager
                    .getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = playerState.edit();

            // Missing values start at 50, so the first tick stores 49; a value falls under 10
            // after 41 ticks, about 164 minutes.
            int energy = playerState.getInt(ENERGY, 50) - 1;
            if (energy <= 0)
                energy = 0;
            editor.putInt(ENERGY, energy);

            int hunger = playerState.getInt(HUNGER, 50) - 1;
            if (hunger <= 0)
                hunger = 0;
            editor.putInt(HUNGER, hunger);

            // commit writes synchronously, so the lowered values are saved before the notification
            // check.
            editor.commit();

            // Each tick below the threshold has a one-in-five chance, so reminders are spread out
            // rather than sent every four minutes.
            if ((hunger < 10 || energy < 10) && random.nextInt(5) == 0) {

                NotificationManager nm = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                Intent intent = new Intent(context.getApplicationContext(),
                        MainActivity.class);
                // Brings an existing MainActivity to the top and closes the activities above it,
                // instead of opening a second copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pintent = PendingIntent.getActivity(context, 0,
                        intent, 0);

                final Notification notification = new Notification.Builder(context)
                        .setSmallIcon(R.drawable.icon)
                        .setTicker(context.getResources().getString(R.string.notifTicker))
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(context.getResources().getString(R.string.app_name))
                        .setContentText(context.getResources().getString(
                                R.string.notifDescription))
                        .setContentIntent(pintent)
                        .getNotification();

                // The notification disappears once tapped, and a repost under the same
                // NOTIFICATION_ID replaces it; ONLY_ALERT_ONCE keeps the sound from replaying
                // while the notification is still shown.
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
                // An android.resource URI that points at the raw bubble sound by package name and
                // resource id.
                notification.sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                                + "://"
                                + context.getPackageName()
                                + "/"
                                + R.raw.bubble_sound);

                nm.notify(NOTIFICATION_ID, notification);
            }
        }
    }
}
