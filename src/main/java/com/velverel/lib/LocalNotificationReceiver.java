/*
 * Shows one scheduled local notification and keeps the alarm chain going. The queue lives in the
 * "local_notification.xml" preferences written by VelverelActivity. "n" holds the count and "n0"
 * up to "n{count-1}" hold "time\ttext" entries ordered latest first, so the last entry is the
 * earliest. "localClass" names the activity that queued them. The notification is built from the
 * alarm's own extras, and the next alarm takes its time and text from the queue.
 */
package com.velverel.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.elnevex.clashlords.R;

import java.lang.reflect.Method;

/**
 * Fires the alarm set by VelverelActivity.postNotification, pops the last queue entry, and arms the
 * alarm for the new last entry.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {
    @SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
    public void onReceive(Context context, Intent intent)
    {
        String className = intent.getStringExtra("class");
        SharedPreferences pref = context.getSharedPreferences("local_notification.xml", Activity.MODE_PRIVATE);
        String localClass = pref.getString("localClass", "");
        // Drops the broadcast without showing or popping anything when its "class" extra differs
        // from the stored localClass; a missing extra never matches, because a stored value is
        // compared against null.
        if (!localClass.equals(className)) {
            return;
        }
        String title = intent.getStringExtra("title");
        if (title == null) title = "";
        int icon = R.mipmap.notify_icon;
        // num becomes the notification id, and each rescheduled alarm carries num + 1. A chain
        // therefore posts ids 0, 1, 2 and so on, and earlier notifications stay visible.
        int num = intent.getIntExtra("num", 0);
        NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            // Falls back to the current time when the alarm carried no "when"; here it is only the
            // timestamp shown on the notification.
            long when = intent.getLongExtra("when", System.currentTimeMillis());
            String content = intent.getStringExtra("content");

            // A class that cannot be found throws into the catch below, which skips the
            // notification but still lets the queue advance.
            Class targetActivity = Class.forName(className);
            Intent notificationIntent = new Intent(context, targetActivity);
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification= null;

            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                notification = new Notification();
                notification.tickerText = content;
                notification.icon = icon;
                notification.when = when;
                notification.defaults = Notification.DEFAULT_SOUND;
                Method m;
                try {
                    m = notification.getClass().getDeclaredMethod("setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
                    m.invoke(notification, context, title, content, contentIntent);
                } catch (Exception e) {}
            }
            else {
                Notification.Builder builder = new Notification.Builder(context);
                builder.setContentIntent(contentIntent);

                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon);
                builder.setLargeIcon(bitmap);
                builder.setSmallIcon(icon);

                builder.setTicker(content);
                builder.setWhen(when);
                builder.setDefaults(Notification.DEFAULT_SOUND);
                builder.setContentTitle(title);
                builder.setContentText(content);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    notification = builder.getNotification();
                }
                else {
                    notification = builder.build();
                }
            }
            mNotificationManager.notify(num, notification);

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Worked example: with n=3 and entries n0, n1, n2, the count drops to 2 and n2 is
            // removed. n1 then supplies the next alarm's time and text.
            int notifyNum = pref.getInt("n", 0);

            if (notifyNum > 0) {
                SharedPreferences.Editor editor = pref.edit();
                notifyNum--;
                editor.remove("n" + notifyNum);
                editor.putInt("n", notifyNum);
                editor.commit();

                if (notifyNum > 0) {
                    String notify = pref.getString("n" + (notifyNum-1), null);
                    // An absent or too-short entry ends the chain here; the count has already been
                    // lowered and saved.
                    if (notify == null || notify.length() < 10) return;

                    String[] items = notify.split("\t");
                    long nextTime = Long.parseLong(items[0]);

                    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                    Intent newIntent = new Intent(context, LocalNotificationReceiver.class);
                    newIntent.setAction("lib.action.notify");
                    newIntent.putExtra("content", items[1]);
                    // The title is carried over from the current intent, not re-read from the
                    // package.
                    newIntent.putExtra("title", title);
                    newIntent.putExtra("when", nextTime);
                    newIntent.putExtra("icon", icon);
                    newIntent.putExtra("class", className);
                    newIntent.putExtra("num", num + 1);
                    PendingIntent p = PendingIntent.getBroadcast(context, 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // Cancel-then-set on the same PendingIntent (same action and component,
                    // request code 0) replaces any alarm already armed, because extras do not
                    // count when intents are matched.
                    am.cancel(p);
                    am.set(AlarmManager.RTC_WAKEUP, nextTime, p);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

}
