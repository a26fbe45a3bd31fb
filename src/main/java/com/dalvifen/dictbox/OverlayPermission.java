/*
 * Asks Settings.canDrawOverlays, available from API level 23, whether the app may draw over other
 * apps.
 */
package com.dalvifen.dictbox;

import android.content.Context;
import android.provider.Settings;

public abstract class OverlayPermission{
    public static boolean canDrawOverlays(Context context) {
        return Settings.canDrawOverlays(context);
    }
}
