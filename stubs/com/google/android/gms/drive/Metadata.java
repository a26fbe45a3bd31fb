// Stand-in for com.google.android.gms.drive.Metadata (play-services-drive, not served here):
// the title and modification date of a Drive file.
package com.google.android.gms.drive;

import java.util.Date;

public abstract class Metadata {
    public abstract String getTitle();

    public abstract Date getModifiedDate();
}
