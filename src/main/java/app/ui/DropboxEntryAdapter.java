/*
 * Shows a list of Dropbox metadata entries in a standard two-line activated row: the first line
 * holds the entry's normalized display path, and the second labels folders. Folder rows are drawn
 * disabled, and isEnabled lets only FileMetadata rows be clicked, so the list is used to pick
 * files rather than folders. The entries list is stored as given, so the caller's list and this
 * adapter see the same elements. The title colour is chosen once, in the constructor, from the
 * theme mode.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.dalvifen.dictbox.AppSettings;
import com.dalvifen.dictbox.R;
import util.FileNameUtils;

import java.util.List;

public class DropboxEntryAdapter extends BaseAdapter {
    private final Context context;
    List entries;
    private final LayoutInflater inflater;
    /**
     * Title colour resource used by every row; the constructor switches it to the glowy variant
     * when the theme mode is 2, and it is never changed after construction.
     */
    int textColorRes = R.color.colorTextMain;

    public DropboxEntryAdapter(Context _context, List _entries) {
        entries = _entries;
        context = _context;
        inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (AppSettings.getThemeMode(_context) == 2) {
            textColorRes = R.color.colorTextMainGlowy;
        }
    }

    private String displayPath(Metadata metadata) {
        return FileNameUtils.normalizePath(metadata.getPathDisplay());
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Only one layout is used, so a recycled row is reused as is; every view in it is
            // rebound below.
            convertView = inflater.inflate(android.R.layout.simple_list_item_activated_2, parent, false);
        }
        Metadata metadata = (Metadata) entries.get(position);
        TextView textView1 = (TextView) convertView.findViewById(android.R.id.text1);
        textView1.setTextColor(ContextCompat.getColor(context, textColorRes));
        textView1.setText(displayPath(metadata));
        TextView textView2 = (TextView) convertView.findViewById(android.R.id.text2);
        // A file row clears text2, so a recycled folder row does not keep its "folder" label.
        if (metadata instanceof FolderMetadata) {
            textView2.setText(R.string.folder);
            // Folder rows are greyed out to match isEnabled returning false for them.
            textView1.setEnabled(false);
            textView2.setEnabled(false);
        } else {
            textView2.setText("");
            textView1.setEnabled(true);
            textView2.setEnabled(true);
        }
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only file entries are clickable; folders and any other Metadata subtype are disabled.
        return entries.get(position) instanceof FileMetadata;
    }
}
