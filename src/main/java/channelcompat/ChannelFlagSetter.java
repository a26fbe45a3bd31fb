package channelcompat;

import android.app.NotificationChannel;

/** Turns the channel's light and vibration on when the flags are non-zero (bit 1 lights, bit 2 vibration). */
public class ChannelFlagSetter {

    public static void apply(NotificationChannel channel, int flags) {
        channel.enableLights((flags & 1) != 0);
        channel.enableVibration((flags & 2) != 0);
    }
}
