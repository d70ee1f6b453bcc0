/*
 * Keeps the service's foreground state in line with the foregroundService flag in a settings
 * message. updateService reads the real state from the system's list of running services and
 * compares it with the flag. Only on a mismatch does it start the service in the foreground with
 * an ongoing notification or stop foreground mode. Nothing changes unless icon, text and channel
 * were all supplied.
 */
package net.pelvevik.androidcolocator.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

import net.pelvevik.androidcolocator.messaging.ServerMessage;
import net.pelvevik.androidcolocator.utils.ColoLogger;
import net.pelvevik.androidcolocator.utils.LogLevel;
import net.pelvevik.androidcolocator.utils.TagStrings;

public class ServiceManager {

    /**
     * Must equal CoLocatorService's fully qualified class name, or isServiceForeground never finds
     * it and reports false.
     */
    private static final String SERVICE_NAME = "net.pelvevik.androidcolocator.service.CoLocatorService";

    private final Service service;
    private final Context applicationContext;
    private final String notificationText;
    private final int smallIcon;
    private String channelId;

    public ServiceManager(Service service, Context applicationContext, String notificationText,
                          int smallIcon, String channelId) {
        this.service = service;
        this.applicationContext = applicationContext;
        this.notificationText = notificationText;
        this.smallIcon = smallIcon;
        this.channelId = channelId;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void updateService(ServerMessage settingsMessage) {
        // -1 marks "no icon given"; any missing piece logs a warning and leaves the state as it
        // is.
        if (smallIcon != -1 && notificationText != null && channelId != null) {
            boolean isServiceInForegroundState = isServiceForeground();
            boolean isServiceInForegroundThroughSetting = isSettingForeground(settingsMessage);

            // Example: running in the background with the flag true starts foreground mode; flag
            // false while already in the background does nothing.
            if (isServiceInForegroundState != isServiceInForegroundThroughSetting) {
                if (isServiceInForegroundThroughSetting) {
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(applicationContext, channelId)
                            .setSmallIcon(smallIcon)
                            .setContentText(notificationText)
                            .setOngoing(true)
                            .setCategory(Notification.CATEGORY_SERVICE);
                    // Notification id 1; startForeground requires a non-zero id.
                    service.startForeground(1, builder.build());
                } else {
                    // Passing true also removes the notification.
                    service.stopForeground(true);
                }
            }
        } else {
            ColoLogger.logIfDebugging(LogLevel.WARN, TagStrings.SERVICE_MANAGER.toString(), "Service not updated because notification info is missing");
        }
    }

    private boolean isSettingForeground(ServerMessage settingsMessage) {
        // A null flag counts as false, which also avoids unboxing a null Boolean.
        return settingsMessage.androidSettings.foregroundService == null ? false : settingsMessage.androidSettings.foregroundService;
    }

    private boolean isServiceForeground() {
        ActivityManager manager = (ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            // Returns the foreground flag of the first entry whose class name matches; if the
            // manager is null or no entry matches, the result is false.
            for (ActivityManager.RunningServiceInfo value : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (SERVICE_NAME.equals(value.service.getClassName())) {
                    return value.foreground;
                }
            }
        }
        return false;
    }
}
