package channelcompat;

import android.app.NotificationChannel;

/** Sets the lock-screen visibility of a notification channel. */
public class ChannelLockscreenVisibility {

    public static void apply(NotificationChannel channel, int visibility) {
        channel.setLockscreenVisibility(visibility);
    }
}
