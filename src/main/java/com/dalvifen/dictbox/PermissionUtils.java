/*
 * Forwards a runtime permission check to the given activity's own check.
 */
package com.dalvifen.dictbox;

public abstract class PermissionUtils {
	public static int checkPermission(DictsManagerActivity activity, String permission)
	{
		return activity.checkSelfPermission(permission);
	}
}
