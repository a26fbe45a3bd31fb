/*
 * Static helper asking the activity whether a rationale should be shown before requesting the
 * named permission.
 */
package permission;

import com.dalvifen.dictbox.activity.PreferenceActivity;

public abstract class PermissionRationaleChecker {
    public static boolean shouldShowRationale(PreferenceActivity preferenceActivity, String str) {
        return preferenceActivity.shouldShowRequestPermissionRationale(str);
    }
}
