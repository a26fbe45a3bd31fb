/*
 * Spinner adapter over a LanguageInfo array whose closed view shows each language's code in
 * txtTitle and keeps the language's name as that TextView's tag. The dropdown is not overridden
 * and falls back to ArrayAdapter's own rendering of the same entries with the same layout.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalvifen.dictbox.LanguageInfo;
import com.dalvifen.dictbox.R;

public class SpinnerEntryAdapter extends ArrayAdapter {
    Context context;
    LanguageInfo[] entries;
    int layoutRes;

    public SpinnerEntryAdapter(Context _context, int _layoutRes, LanguageInfo[] _entries) {
        super(_context, _layoutRes, _entries);
        entries = _entries;
        layoutRes = _layoutRes;
        context = _context;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            // Casts the context to Activity, so building this adapter with a non-activity context
            // throws ClassCastException on the first bind.
            view = ((Activity) context).getLayoutInflater().inflate(layoutRes, parent, false);
        }
        LanguageInfo info = entries[position];
        TextView txtTitle = view.findViewById(R.id.txtTitle);
        // Only the code is shown on screen; the name travels with the view in its tag.
        txtTitle.setText(info.code);
        txtTitle.setTag(info.name);
        return view;
    }
}
