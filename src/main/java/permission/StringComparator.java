/*
 * Raw Comparator that casts both arguments to String and delegates to
 * OnlineImagesActivity.compareByLength; non-String arguments throw ClassCastException.
 */
package permission;

import com.dalvifen.dictbox.activity.OnlineImagesActivity;

import java.util.Comparator;

public final class StringComparator implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object a, Object b) {
        return OnlineImagesActivity.compareByLength((String) a, (String) b);
    }
}
