package channelcompat;

import android.app.NotificationChannel;

/** Sets the light colour of a notification channel. */
public class ChannelLightColor {

    public static void apply(NotificationChannel channel, int color) {
        channel.setLightColor(color);
    }
}
