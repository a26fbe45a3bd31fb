/*
 * Wraps the NotificationChannel constructor. Callers must first check that the device runs API 26
 * or later, because that class does not exist before then.
 */
package notifycompat;

import android.app.NotificationChannel;

/** Builds a notification channel (API 26+). */
public class NotificationChannelFactory {

    public static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
