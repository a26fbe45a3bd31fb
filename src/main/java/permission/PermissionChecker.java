/*
 * Static helper passing a permission check to the activity's checkSelfPermission and returning its
 * grant result.
 */
package permission;

import com.dalvifen.dictbox.activity.PreferenceActivity;

public abstract class PermissionChecker {
    public static int checkPermission(PreferenceActivity preferenceActivity, String str) {
        return preferenceActivity.checkSelfPermission(str);
    }
}
