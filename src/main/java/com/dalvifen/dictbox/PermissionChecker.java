/*
 * Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED from the app's
 * checkSelfPermission.
 */
package com.dalvifen.dictbox;

public abstract class PermissionChecker {
    public static int checkPermission(DictBoxApp app, String permission) {
        return app.checkSelfPermission(permission);
    }
}
