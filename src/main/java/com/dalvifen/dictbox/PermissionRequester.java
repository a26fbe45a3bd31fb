/*
 * Starts the system permission request; the answer arrives in the activity's
 * onRequestPermissionsResult with the same requestCode.
 */
package com.dalvifen.dictbox;

public abstract class PermissionRequester {
    public static void requestPermissions(MainActivity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
