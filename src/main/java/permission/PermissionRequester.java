/*
 * Static helper passing a runtime permission request to the activity; results come back through
 * its permission-result callback with requestCode.
 */
package permission;

import com.dalvifen.dictbox.activity.PreferenceActivity;

public abstract class PermissionRequester {
    public static void requestPermissions(PreferenceActivity preferenceActivity, String[] strArr, int requestCode) {
        preferenceActivity.requestPermissions(strArr, requestCode);
    }
}
