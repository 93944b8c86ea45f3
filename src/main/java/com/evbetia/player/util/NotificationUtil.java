/*
 * Builds notifications and notification channels without linking directly to API 26 members. When
 * the SDK check passes, setChannelId and NotificationChannel are reached through reflection; on
 * older levels those steps are skipped and the plain builder is used. Reflection failures are
 * logged and swallowed, so callers still get a builder without a channel.
 */
package com.evbetia.player.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class NotificationUtil {
    /**
     * Passed as the importance argument of the NotificationChannel constructor. The values 3 and 4
     * equal the platform's IMPORTANCE_DEFAULT and IMPORTANCE_HIGH.
     */
    public final static int IMPORTANCE_DEFAULT = 3;
    public final static int IMPORTANCE_WARN = 4;

    /**
     * Cached after the first successful lookup so the reflective search runs only once.
     */
    private static Method builderSetChannelId;

    public static Notification.Builder createNotificationBuilder(  Context context, String channelId,
                                                                         int smallIcon, String title, String text) {

        Notification.Builder res = new Notification.Builder(context);

        // If setting the channel fails, the builder is still returned and configured, just without
        // a channel id.
        setChannelId(res, channelId);

        return res.setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(text);
    }

    public static void setChannelId(  Notification.Builder nb,   String channelId){
        if(AndroidAppContext.isSdk26Plus()){
            // Notification.Builder.setChannelId is only available on API 26+, so it is called via reflection
            Method setChannelId = builderSetChannelId;

            // A failed lookup returns without caching, so the lookup is tried again on the next
            // call.
            if(setChannelId == null){
                try{
                    setChannelId = Notification.Builder.class.getMethod("setChannelId", String.class);
                    builderSetChannelId = setChannelId;
                }
                catch(Exception x){
                    AppContext.logger().error(NotificationUtil.class, "no method to set channel id", x);
                    return;
                }
            }
            try{
                setChannelId.invoke(nb, channelId);
            }
            catch(Exception x){
                AppContext.logger().error(NotificationUtil.class, "can't set channel id", x);
            }
        }
    }

    /**
     * Returns true only when the channel was actually created on API 26+. It returns false below
     * API 26 or when any reflective step throws.
     */
    public static boolean createNotificationChannel(  Context context, String channelId,
                                                     String channelName, int importanceLevel){
        if (AndroidAppContext.isSdk26Plus()) {
            // NotificationChannel is only available on API 26+, so it is created via reflection
            try{
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                        Context.NOTIFICATION_SERVICE);

                Class<?> notificationChannelClass = Class.forName("android.app.NotificationChannel");

                Constructor<?> notificationChannelConstructor =
                        notificationChannelClass.getDeclaredConstructor(String.class, CharSequence.class, int.class);
                Object nc = notificationChannelConstructor.newInstance(channelId, channelName, importanceLevel);

                Method createNotificationChannelMethod = notificationManager.getClass()
                        .getDeclaredMethod("createNotificationChannel", notificationChannelClass);
                createNotificationChannelMethod.invoke(notificationManager, nc);

                return true;
            }
            catch(Exception x){
                AppContext.logger().error(NotificationUtil.class, "can't create notification channel", x);
            }
        }

        return false;
    }

}
