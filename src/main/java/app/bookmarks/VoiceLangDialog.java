/*
 * Lets the user choose a language for voice input and reports its code to a listener. onCreateView
 * builds the language list and wraps it in VoiceLanguageAdapter. Clicks are routed back by
 * position through that same list. Every dismissal is reported with this dialog's tag.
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
import com.dalvifen.dictbox.DictionaryLookup;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.model.LanguageItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VoiceLangDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    String tag = "VoiceLangDialog";

    public interface VoiceLangListener {
        void onLanguageSelected(String lang);

        void onDismissed(String tag);
    }

    VoiceLangListener listener;
    List languages;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setTitle("Select an input language");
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
        // Example: app language "de" yields only [en, de].
        if (!appLanguage.equals("en")) {
            languages.add(new LanguageItem(appLanguage));
        }
        // Only when the app language is English are the source languages from DictionaryLookup
        // appended after "en"; nothing is filtered, so a returned "en" would be listed twice.
        if (DictBoxApp.getInstance().getAppLanguage().equals("en")) {
            List langs = DictionaryLookup.getInstance().getSourceLanguages(true);
            Iterator iterator = langs.iterator();

            while(iterator.hasNext()) {
                // Each element of the returned list must be a String language code.
                String lang = (String)iterator.next();
                languages.add(new LanguageItem(lang));
            }
        }

        listView.setAdapter(new VoiceLanguageAdapter(this.languages));
        return view;
    }

    public void onDismiss(DialogInterface dialog) {
        // The listener hears of every dismissal, including the one that follows a selection.
        super.onDismiss(dialog);
        if (this.listener != null) {
            this.listener.onDismissed(this.tag);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (this.listener != null) {
            // The adapter wraps this same list, so the position indexes it directly.
            LanguageItem item = (LanguageItem)this.languages.get(position);
            this.listener.onLanguageSelected(item.code);
        }
        // Closes even without a listener.
        dismiss();
    }

    /**
     * Renders each LanguageItem's label in a simple text row, in list order.
     */
    public class VoiceLanguageAdapter extends BaseAdapter {

        List items;
        LayoutInflater inflater;

        public VoiceLanguageAdapter(List src) {
            this.items = src;
            this.inflater = LayoutInflater.from(DictBoxApp.getInstance().getApplicationContext());
        }

        @Override
        public int getCount() {
            // A null list shows as zero rows.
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
                // Inflates only when no recycled row is available.
                convertView = this.inflater.inflate(R.layout.row_simple_text, parent, false);
            }
            TextView textLabel = (TextView) convertView.findViewById(R.id.label);
            LanguageItem item = (LanguageItem) this.items.get(position);
            textLabel.setText(item.label);
            return convertView;
        }
    }

    public void onResume() {
        Window window = getDialog().getWindow();
        float width = 400;
        if (AppUtils.deviceType == 0) {
            width = 300;
        }
        width = AppUtils.dp(width);
        float height = AppUtils.dp(400);
        // 300 dp wide on deviceType 0 and 400 dp otherwise, with wrap-content height (-2),
        // centered (17).
        window.setLayout((int) width, -2);
        window.setGravity(17);
        super.onResume();
    }

    public void setListener(VoiceLangListener listener) {
        this.listener = listener;
    }
}
