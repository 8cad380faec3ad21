/*
 * Turns an incoming Google Cloud Messaging broadcast into a system notification. onReceive reads
 * the "message" and "title" extras and picks the activity the notification will open. It then
 * builds the notification with whichever API the running platform offers and posts it under a
 * fixed id. Other message types, an empty extras bundle or a target class that cannot be loaded
 * lead to nothing being shown.
 */
package com.velverel.lib;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.elnevex.clashlords.R;

import java.lang.reflect.Method;

public class Coz2BGCMReceiver extends BroadcastReceiver
{
    @SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
    public void onReceive(Context context, Intent intent)
    {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        // The type decides below whether anything is shown; only ordinary data messages pass, and
        // every other GCM message type is ignored.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            String msg = intent.getStringExtra("message");
            String title = intent.getStringExtra("title");

            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                String className = "com.elnevex.clashlords.Coz2BActivity";

                try
                {
                    PackageManager packageManager = context.getPackageManager();
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
                    // Without a "title" extra the app's label is used; on NameNotFoundException
                    // both the title and the hard-coded class name stay as they were.
                    if (title == null) {
                        title = (String) packageManager.getApplicationLabel(applicationInfo);
                    }
                    // The default target is Coz2BActivity in this app's own package, e.g. package
                    // a.b gives a.b.Coz2BActivity.
                    className = context.getPackageName()+".Coz2BActivity";
                }
                catch (PackageManager.NameNotFoundException ex){

                }

                boolean classFromExtra = false;
                // A "class" extra overrides the target but is accepted only if it names a
                // VelverelActivity subclass; the default target is not checked. An unknown class
                // drops the message.
                if (intent.hasExtra("class")) {
                    className = intent.getStringExtra("class");
                    classFromExtra = true;
                }
                Intent notificationIntent = null;

                try {
                    // If the named class cannot be loaded, the method returns and no notification
                    // is posted.
                    Class<?> targetClass = Class.forName(className);
                    if (classFromExtra && !VelverelActivity.class.isAssignableFrom(targetClass)) {
                        return;
                    }
                    notificationIntent = new Intent(context, targetClass);
                }
                catch (ClassNotFoundException ex) {
                    return;
                }
                // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent for this
                // component, and its extras are refreshed by each message.
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                Notification notification= null;

                // Notification.Builder does not exist before Honeycomb, so the fields are set
                // directly and setLatestEventInfo is called through reflection; any failure there
                // is swallowed and posting goes ahead.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                    notification = new Notification();
                    notification.tickerText = msg;
                    notification.icon = R.mipmap.notify_icon;
                    notification.defaults = Notification.DEFAULT_SOUND;

                    Method m;
                    try {
                        m = notification.getClass().getDeclaredMethod("setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
                        m.invoke(notification, context, title, msg, contentIntent);
                    } catch (Exception e) {}


                }
                else {
                    Notification.Builder builder = new Notification.Builder(context);
                    builder.setContentIntent(contentIntent);

                    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon);
                    builder.setLargeIcon(bitmap);
                    builder.setSmallIcon(R.mipmap.notify_icon);

                    builder.setTicker(msg);
                    builder.setDefaults(Notification.DEFAULT_SOUND);
                    builder.setContentTitle(title);
                    builder.setContentText(msg);

                    // getNotification is the pre-Jelly Bean name for build; from Jelly Bean on,
                    // BigTextStyle lets a long message show in full when the notification is
                    // expanded.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        notification = builder.getNotification();
                    }
                    else {
                        Notification.BigTextStyle bigStyle = new Notification.BigTextStyle();
                        bigStyle.bigText(msg);
                        builder.setStyle(bigStyle);
                        notification = builder.build();
                    }

                }
                // The id is always 0, so each new push replaces the previous one instead of
                // stacking.
                mNotificationManager.notify(0, notification);

            }
        }
    }

}
