/*
 * Static helper registering a broadcast receiver on the activity through the overload that takes
 * flags. It returns the framework's result, such as a matching sticky broadcast, or null.
 */
package permission;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import com.dalvifen.dictbox.activity.FlashCardActivity;

public abstract class ReceiverRegistrar {
    public static Intent registerReceiver(FlashCardActivity flashCardActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
        return flashCardActivity.registerReceiver(broadcastReceiver, intentFilter, flags);
    }
}
