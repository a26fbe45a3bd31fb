/*
 * True when the system advises explaining to the user why the permission is needed before asking
 * again.
 */
package com.dalvifen.dictbox;

public abstract class PermissionRationale {
    public static boolean shouldShowRationale(MainActivity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
