/*
 * Offers a short list of languages in which to speak a given word, and reports the chosen code to
 * a listener together with that word. onCreateView builds the list, with English first and the app
 * language second when it differs, and wraps it in LanguageAdapter. onItemClick maps the clicked
 * position back into that same list. Every dismissal, by choice or otherwise, is reported through
 * onDismissed with this dialog's tag.
 */
package app.bookmarks;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dalvifen.dictbox.AppUtils;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.model.LanguageItem;

import java.util.ArrayList;
import java.util.List;

public class PronunciationDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    /**
     * Sent to onDismissed so the listener can tell which dialog closed.
     */
    String tag = "PronunciationDialog";

    public interface PronunciationListener {
        void onLanguageSelected(String word, String lang);

        void onDismissed(String tag);
    }

    /**
     * Must be set before a row is clicked; it is passed back unchanged with the chosen language.
     */
    public String word = "";
    PronunciationListener listener;
    List languages;

    /**
     * Shows each LanguageItem's label in a plain text row; positions match the list it was given.
     */
    public class LanguageAdapter extends BaseAdapter {

        List items;
        LayoutInflater inflater;

        public LanguageAdapter(List src) {
            this.items = src;
            // Uses the application context, so the inflater does not depend on the dialog's
            // activity.
            this.inflater = LayoutInflater.from(DictBoxApp.getInstance().getApplicationContext());
        }

        @Override
        public int getCount() {
            // A null list shows as zero rows instead of failing.
            return this.items == null ? 0 : this.items.size();
        }

        @Override
        public Object getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are inflated only when the ListView has no recycled view to reuse.
                convertView = this.inflater.inflate(R.layout.row_simple_text, parent, false);
            }
            TextView textLabel = (TextView) convertView.findViewById(R.id.label);
            LanguageItem item = (LanguageItem) this.items.get(position);
            textLabel.setText(item.label);
            return convertView;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setTitle("Speak in");
        final TextView tv = (TextView) getDialog().findViewById(android.R.id.title);
        if (tv != null) {
            tv.setPadding(15, 15, 15, 15);
            tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }

        View view = inflater.inflate(R.layout.dialog_single_listview, container, false);
        ListView listView = (ListView) view.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        this.languages = new ArrayList();
        languages.add(new LanguageItem("en"));
        String appLanguage = DictBoxApp.getInstance().getAppLanguage();
        // Example: app language "fr" gives [en, fr], while app language "en" gives just [en], so
        // English never appears twice.
        if (!appLanguage.equals("en")) {
            languages.add(new LanguageItem(appLanguage));
        }
        listView.setAdapter(new LanguageAdapter(this.languages));
        return view;
    }

    public void onDismiss(DialogInterface dialog) {
        // Super runs first; the listener then hears of every dismissal, including the one after a
        // row click.
        super.onDismiss(dialog);
        if (this.listener != null) {
            this.listener.onDismissed(this.tag);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (this.listener != null) {
            // The adapter wraps this same list, so the clicked position indexes it directly.
            LanguageItem item = (LanguageItem)this.languages.get(position);
            this.listener.onLanguageSelected(this.word, item.code);
        }
        // Closes even without a listener, so a click never leaves the dialog open.
        dismiss();
    }

    public void onResume() {
        Window window = getDialog().getWindow();
        float width = 400;
        if (AppUtils.deviceType == 0) {
            width = 300;
        }
        width = AppUtils.dp(width);
        float height = AppUtils.dp(400);
        // Width is 300 dp when deviceType is 0 and 400 dp otherwise; -2 (WRAP_CONTENT) lets the
        // height follow the list, and 17 centers the window.
        window.setLayout((int) width, -2);
        window.setGravity(17);
        super.onResume();
    }

    public void setListener(PronunciationListener listener) {
        this.listener = listener;
    }
}
