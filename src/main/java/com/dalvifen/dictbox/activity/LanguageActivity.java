/*
 * Lets the user pick the source or target language for translation from one list with a "Recent
 * languages" section and an alphabetical "All languages" section, and lets them download or
 * uninstall an offline pack from each row. onCreate reads the intent extras and the saved pair
 * "GTSource"/"GTTarget" from DictBoxApp's preferences JSON, loads the recent lists, and only then
 * builds LanguageAdapter, which reads those lists and the activity's sourceMode, sourceLanguage
 * and targetLanguage while drawing rows. A row tap moves the code to the front of the matching
 * recent list, saves the pair, and reloads the adapter. Leaving after a pick returns RESULT_OK
 * with "change_languages". Pack state comes from OfflinePackManager, and this activity listens to
 * it only between onStart and onStop.
 */
package com.dalvifen.dictbox.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.dalvifen.dictbox.AppUtils;
import com.dalvifen.dictbox.BaseActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.OfflinePackManager;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.model.LanguageItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

import models.TaskClient;
import translate.TranslateModel;

public class LanguageActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        OfflinePackManager.PackListener {

    /**
     * Codes listed under "All languages", also used in onCreate to accept the device language as a
     * default target. "auto" is the first entry and only becomes a row under the rule in
     * toLanguageItems. getLanguageCodes hands out this same array.
     */
    private static String[] languageCodes = new String[]{"auto", "af", "ar", "az", "be", "bg", "bn", "bs",
            "ca", "ceb", "cs", "cy",
            "da", "de", "el", "en", "eo", "es", "et", "eu", "fa", "fi", "fr", "ga", "gl", "gu", "ha", "hi",
            "hmn", "hr", "ht", "hu", "hy", "id", "ig", "is", "it", "iw", "ja", "jw", "ka", "kk", "km", "kn",
            "ko", "ku", "la", "lo", "lt", "lv", "mg", "mi", "mk", "ml", "mn", "mr", "ms", "mt", "my", "ne",
            "nl", "no", "ny", "pa", "pl", "pt", "ps", "ro", "ru", "si", "sk", "sl", "so", "sq", "sr", "st",
            "su", "sv", "sw", "ta", "te", "tg", "th", "tl", "tr", "uk", "ur", "uz", "vi", "yi", "yo", "zh_CN", "zh_TW", "zu"};

    /**
     * True while the source language is being chosen. It selects which recent list the adapter
     * shows, which row gets the selection marker, which field onItemClick writes, and whether
     * "auto" is offered.
     */
    boolean sourceMode = true;
    String sourceLanguage = "";
    String targetLanguage = "";
    LanguageAdapter adapter;
    ListView languageList;
    /**
     * Raw lists of String codes, most recent first. They are filled by loadRecentLanguages, kept
     * at four entries by addRecentSource/addRecentTarget, and saved back on every change.
     */
    List recentSourceLanguages;
    List recentTargetLanguages;
    /**
     * Set once any language row is picked. onBackPressed uses it to decide whether the caller is
     * told that the languages changed.
     */
    boolean itemChosen;
    boolean fromTranslateBox = false;
    boolean translateFromSource = true;

    Button doneButton;
    RadioButton sourceRadio;
    RadioButton targetRadio;

    /**
     * Mode changes only when the tapped radio ends up checked. The adapter is rebuilt either way
     * so the recent rows and the marker follow sourceMode.
     */
    View.OnClickListener radioClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean checked = ((RadioButton) v).isChecked();
            if (v.getId() == R.id.radio_button_source) {
                if (checked)
                    sourceMode = true;
                rebuildAdapter();
            } else if (v.getId() == R.id.radio_button_target) {
                if (checked)
                    sourceMode = false;
                rebuildAdapter();
            }
        }

    };

    /**
     * Moves lang to the front, drops any earlier copy, and trims the list to four, then persists
     * it. Example: ["en","es","fr","vi"] plus "de" gives ["de","en","es","fr"], while plus "fr"
     * gives ["fr","en","es","vi"].
     */
    private void addRecentSource(String lang) {
        if (recentSourceLanguages.contains(lang)) {
            recentSourceLanguages.remove(lang);
        }
        recentSourceLanguages.add(0, lang);
        // Only the last entry is removed, so the size stays at four when the list held at most
        // four before the add.
        if (recentSourceLanguages.size() > 4) {
            recentSourceLanguages.remove(recentSourceLanguages.size() - 1);
        }
        saveRecentSource();
    }

    /**
     * Target-side twin of addRecentSource, with the same move-to-front and four-entry limit, saved
     * under "lang-target-recent".
     */
    private void addRecentTarget(String lang) {
        if (recentTargetLanguages.contains(lang)) {
            recentTargetLanguages.remove(lang);
        }
        recentTargetLanguages.add(0, lang);
        if (recentTargetLanguages.size() > 4) {
            recentTargetLanguages.remove(recentTargetLanguages.size() - 1);
        }
        saveRecentTarget();
    }

    /**
     * Replaces the adapter instead of reloading it, because LanguageAdapter fixes its recent
     * section to one list when it is constructed.
     */
    private void rebuildAdapter() {
        if (sourceMode) {
            adapter = new LanguageAdapter(true);
            languageList.setAdapter(adapter);
        } else {
            adapter = new LanguageAdapter(false);
            languageList.setAdapter(adapter);
        }
    }

    // "auto" is only offered as a source language when opened from the translate box
    private List<LanguageItem> toLanguageItems(List codes) {
        List<LanguageItem> items = new ArrayList<>();
        for (int i = 0; i < codes.size(); i++) {
            // Each element must be a String or the cast throws. Example: for ["auto","en"] with
            // fromTranslateBox and sourceMode both true, both become items; in any other case only
            // "en" does.
            if (((String) codes.get(i)).equals("auto")) {
                if (fromTranslateBox)
                    if (sourceMode)
                        items.add(new LanguageItem((String) codes.get(i)));
            } else {
                items.add(new LanguageItem((String) codes.get(i)));
            }
        }
        return items;
    }

    public static String[] getLanguageCodes() {
        return languageCodes;
    }

    /**
     * Rebuilds the adapter's rows from the current recent lists and redraws. It must run after a
     * recent list changes, because the adapter keeps its own row list.
     */
    private void refreshAdapterData() {
        if (sourceMode) {
            adapter.reloadItems();
            adapter.notifyDataSetChanged();
        } else {
            adapter.reloadItems();
            adapter.notifyDataSetChanged();
        }

    }

    private void showDoneButton() {
        doneButton.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing here; row redraws for pack changes come through onRefresh.
     */
    @Override
    public void onPackDownloaded(String code) {
    }

    /**
     * The new pair is not put in the intent; saveLanguagePair has already written it to the
     * preferences JSON. The slide transition is set right after finish() so it applies to this
     * exit.
     */
    public void finishWithChanges() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("change_languages", true);
        setResult(RESULT_OK, returnIntent);
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Returns null when the asset cannot be opened or decoded. getView hides the flag icon in that
     * case, so a missing flag file only drops the image.
     */
    public Bitmap loadFlagBitmap(String name) {
        AssetManager assetManager = getApplicationContext().getAssets();
        Bitmap bitmap = null;
        InputStream istr = null;
        try {
            istr = assetManager.open(name);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Any failure, including a missing "lang-source-recent" key, yields an empty array, which
     * makes loadRecentLanguages fall back to its defaults.
     */
    public JSONArray getRecentSourceLanguages() {
        JSONArray recent = null;
        try {
            recent = DictBoxApp.getPreferencesJson().getJSONArray("lang-source-recent");
        } catch (Exception e) {
            e.printStackTrace();
            recent = new JSONArray();
        }
        return recent;
    }

    public JSONArray getRecentTargetLanguages() {
        JSONArray recent = null;
        try {
            recent = DictBoxApp.getPreferencesJson().getJSONArray("lang-target-recent");
        } catch (Exception e) {
            e.printStackTrace();
            recent = new JSONArray();
        }
        return recent;
    }

    /**
     * Returns false before loadRecentLanguages has created the list, instead of throwing.
     */
    boolean isInRecentSource(String lang) {
        if (recentSourceLanguages != null) {
            return recentSourceLanguages.contains(lang);
        } else {
            return false;
        }
    }

    boolean isInRecentTarget(String lang) {
        if (recentTargetLanguages != null) {
            return recentTargetLanguages.contains(lang);
        } else {
            return false;
        }
    }

    /**
     * Both keys are written on every pick, so the side that was not edited is stored again
     * unchanged. Exceptions are printed and swallowed, so a failed save leaves the screen working.
     */
    void saveLanguagePair(String source, String target) {
        try {
            DictBoxApp.getPreferencesJson().put("GTSource", source);
            DictBoxApp.getPreferencesJson().put("GTTarget", target);
            DictBoxApp.getInstance();
            DictBoxApp.savePreferences();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds both lists from preferences and seeds fixed defaults when a list is empty. Example:
     * with nothing saved, the source list is [en,es,fr,vi]; onCreate's addRecentTarget("de") then
     * turns the target default [es,en,fr,vi] into [de,es,en,fr].
     */
    public void loadRecentLanguages() {
        recentSourceLanguages = new ArrayList();
        JSONArray recent = getRecentSourceLanguages();
        for (int i = 0; i < recent.length(); i++) {
            String item = recent.optString(i);
            recentSourceLanguages.add(item);
        }
        if (recentSourceLanguages.size() == 0) {
            recentSourceLanguages.add("en");
            recentSourceLanguages.add("es");
            recentSourceLanguages.add("fr");
            recentSourceLanguages.add("vi");
        }
        recentTargetLanguages = new ArrayList();
        recent = getRecentTargetLanguages();
        for (int i = 0; i < recent.length(); i++) {
            String item = recent.optString(i);
            recentTargetLanguages.add(item);
        }
        if (recentTargetLanguages.size() == 0) {
            recentTargetLanguages.add("es");
            recentTargetLanguages.add("en");
            recentTargetLanguages.add("fr");
            recentTargetLanguages.add("vi");
        }
    }

    /**
     * Writes the whole list in its current order over the previous "lang-source-recent" value,
     * then persists the preferences.
     */
    public void saveRecentSource() {
        JSONArray recent = new JSONArray();
        for (int i = 0; i < recentSourceLanguages.size(); i++) {
            recent.put(recentSourceLanguages.get(i));
        }
        try {
            DictBoxApp.getPreferencesJson().put("lang-source-recent", recent);
            DictBoxApp.savePreferences();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveRecentTarget() {
        JSONArray recent = new JSONArray();
        for (int i = 0; i < recentTargetLanguages.size(); i++) {
            recent.put(recentTargetLanguages.get(i));
        }
        try {
            DictBoxApp.getPreferencesJson().put("lang-target-recent", recent);
            DictBoxApp.savePreferences();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPackFailed(String code) {
    }

    /**
     * With a pick, the caller gets the change result. Without one, no result is set, so the caller
     * sees the activity's default result, RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        if (itemChosen) {
            finishWithChanges();
        } else {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            super.onBackPressed();
        }
    }

    /**
     * Step order matters here: the extras decide the title, the mode and the layout, and the
     * recent lists must exist before the adapter reads them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra keeps the defaults: not from the translate box, and translating from the
        // source side.
        if (getIntent() != null && getIntent().getExtras() != null) {
            fromTranslateBox = getIntent().getExtras().getBoolean("translate_box_app", false);
            translateFromSource = getIntent().getExtras().getBoolean("translate_box_app_translate_from", true);
        }

        // Outside the translate box, the layout's own top bar (back, radios, done) replaces the
        // action bar; inside it, that top bar is hidden at the end of onCreate.
        if (!fromTranslateBox) {
            getSupportActionBar().hide();
        }

        if (fromTranslateBox) {
            if (translateFromSource) {
                setTitle("Translate From");
            } else {
                setTitle("Translate To");
            }
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_language);

        // The layout's back arrow just finishes, without the change result that onBackPressed
        // would set.
        itemChosen = false;
        this.languageList = (ListView) findViewById(R.id.language_list);
        ImageView backButton = (ImageView) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        doneButton = (Button) findViewById(R.id.done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        doneButton.setVisibility(View.GONE);
        sourceRadio = (RadioButton) findViewById(R.id.radio_button_source);
        targetRadio = (RadioButton) findViewById(R.id.radio_button_target);

        // Only the translate box can open the screen in target mode; otherwise sourceMode keeps
        // its initial true.
        if (fromTranslateBox) {
            sourceMode = translateFromSource;
        }

        if (sourceMode) {
            sourceRadio.setChecked(true);
        } else {
            targetRadio.setChecked(true);
        }

        sourceRadio.setOnClickListener(radioClickListener);
        targetRadio.setOnClickListener(radioClickListener);

        // optString gives "" for a missing key, so a first run falls through to the defaults
        // below.
        try {
            sourceLanguage = DictBoxApp.getPreferencesJson().optString("GTSource");
            targetLanguage = DictBoxApp.getPreferencesJson().optString("GTTarget");
        } catch (Exception e) {
            e.printStackTrace();
            sourceLanguage = "";
            targetLanguage = "";
        }
        if (sourceLanguage.equals("")) {
            sourceLanguage = "en";
        }
        // Uses the device language unless it is English or not in languageCodes. Example: "fr"
        // stays "fr", "en" becomes "es", and "zh" becomes "es" because only "zh_CN" and "zh_TW"
        // are listed.
        if (targetLanguage.equals("")) {
            String code = Locale.getDefault().getLanguage();
            if (code.equals("en")) {
                code = "es";
            }
            if (!Arrays.asList(languageCodes).contains(code)) {
                code = "es";
            }
            targetLanguage = code;
        }

        // Loading must come first; the two adds then put the current pair at the front of the
        // recent lists and save them, before the adapter copies the lists into rows.
        loadRecentLanguages();
        addRecentSource(sourceLanguage);
        addRecentTarget(targetLanguage);

        if (sourceMode) {
            adapter = new LanguageAdapter(true);
            languageList.setAdapter(adapter);
        } else {
            adapter = new LanguageAdapter(false);
            languageList.setAdapter(adapter);
        }
        languageList.setOnItemClickListener(this);

        if (fromTranslateBox) {
            ViewGroup top = (ViewGroup) findViewById(R.id.top_layout);
            top.setVisibility(View.GONE);
        }
    }

    /**
     * Position 0 is always the "Recent languages" header, hence i > 0; the "All languages" header
     * is caught by its "view_header" code. A code already in the recent list keeps its place. In
     * the translate box, onBackPressed returns at once, and since itemChosen is now true it
     * returns with the change result.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (sourceMode) {
            if (i > 0) {
                final String language = (String) adapter.getItem(i);
                if (language.equals("view_header")) {
                    return;
                }
                itemChosen = true;
                if (!isInRecentSource(language)) {
                    addRecentSource(language);
                }
                refreshAdapterData();
                sourceLanguage = language;
                saveLanguagePair(sourceLanguage, targetLanguage);

                if (!fromTranslateBox) {
                    showDoneButton();
                } else {
                    onBackPressed();
                }
            }
        } else {
            if (i > 0) {
                final String language = (String) adapter.getItem(i);
                if (language.equals("view_header")) {
                    return;
                }
                itemChosen = true;
                if (!isInRecentTarget(language)) {
                    addRecentTarget(language);
                }
                refreshAdapterData();
                targetLanguage = language;
                saveLanguagePair(sourceLanguage, targetLanguage);
                if (!fromTranslateBox) {
                    showDoneButton();
                } else {
                    onBackPressed();
                }
            }
        }
    }

    /**
     * The action bar's up arrow goes through onBackPressed, so a pick made here is still reported.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The pack listener is registered only while the screen is visible; onStop removes it.
     */
    @Override
    public void onStart() {
        super.onStart();
        OfflinePackManager.getInstance().addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        OfflinePackManager.getInstance().removeListener(this);
    }

    /**
     * Redraws rows so that each row's download, progress or uninstall state is read again from
     * OfflinePackManager. adapter is null until onCreate sets it.
     */
    @Override
    public void onRefresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Flat row list: a header, the recent codes, a second header, then all codes sorted by
     * LanguageItem's natural ordering. Headers carry the code "view_header". getItem returns a
     * row's code, not the LanguageItem.
     */
    private class LanguageAdapter extends BaseAdapter {
        private List<LanguageItem> items;
        LayoutInflater inflater;
        boolean isSourceMode;

        /**
         * Example: in source mode, outside the translate box, with recents [en,es,fr,vi], there
         * are 99 rows: header at 0, recents at 1 to 4, header at 5, and the 93 codes other than
         * "auto" from 6 on. The "auto" filter follows the activity's sourceMode, not isSourceMode.
         */
        public LanguageAdapter(boolean isSourceMode) {
            this.items = new ArrayList();
            this.isSourceMode = isSourceMode;
            this.items.add(new LanguageItem("view_header", "Recent languages"));
            if (isSourceMode) {
                items.addAll(toLanguageItems(recentSourceLanguages));
            } else {
                items.addAll(toLanguageItems(recentTargetLanguages));
            }

            this.items.add(new LanguageItem("view_header", "All languages"));
            List tmp = toLanguageItems(Arrays.asList(languageCodes));
            Collections.sort(tmp);
            this.items.addAll(tmp);

            inflater = LayoutInflater.from(DictBoxApp.getInstance().getApplicationContext());
        }

        /**
         * Runs when the user confirms uninstall. On success the pack is dropped from
         * OfflinePackManager's installed set and the rows redraw. On failure the rows redraw and a
         * toast tells it. The dialog cannot be cancelled, so it stays up until one of the two callbacks
         * runs.
         */
        private void downloadLanguage(final String code) {
            final ProgressDialog dialog = ProgressDialog.show(LanguageActivity.this, getString(R.string.app_name), getString(R.string.language_downloading));
            dialog.setCancelable(false);
            TranslateModel model = new TranslateModel.Builder(code).build();
            TaskClient.getInstance()
                    .deleteModel(model)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void unused) {
                            // The pack is removed from the manager before the redraw, so the row
                            // no longer shows the uninstall state.
                            OfflinePackManager.getInstance().removeInstalledPack(code);
                            adapter.notifyDataSetChanged();
                            dialog.dismiss();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            adapter.notifyDataSetChanged();
                            Toast.makeText(LanguageActivity.this, "Uninstall failed", Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                        }
                    });

        }

        /**
         * Only queues the pack with OfflinePackManager; the row shows progress while hasPack(code)
         * is true.
         */
        public void startDownload(String code) {
            OfflinePackManager.getInstance().downloadPack(code);
        }

        private String getItemTitle(int position) {
            if (position >= 0 && position < items.size()) {
                LanguageItem item = items.get(position);
                return item.name;
            }
            return "";
        }


        /**
         * True when OfflinePackManager.isSupported returns true for the row's code; this decides
         * whether the row has an action icon. Out-of-range positions give false.
         */
        private boolean isDownloadable(int position) {
            if (position >= 0 && position < items.size()) {
                LanguageItem item = items.get(position);
                return isInstalled(item.code);
            }
            return false;
        }

        public boolean isInstalled(String lang) {
            boolean isSupported = OfflinePackManager.getInstance().isSupported(lang);
            return isSupported;
        }

        /**
         * Clears and refills the same list in place, with the same layout as the constructor, so
         * the ListView keeps this adapter and needs only notifyDataSetChanged.
         */
        public void reloadItems() {
            this.items.clear();
            this.items.add(new LanguageItem("view_header", "Recent languages"));
            if (isSourceMode) {
                items.addAll(toLanguageItems(recentSourceLanguages));
            } else {
                items.addAll(toLanguageItems(recentTargetLanguages));
            }

            this.items.add(new LanguageItem("view_header", "All languages"));
            List tmp = toLanguageItems(Arrays.asList(languageCodes));
            Collections.sort(tmp);
            this.items.addAll(tmp);
        }

        /**
         * Headers and language rows share one recycling pool, so a recycled view can belong to the
         * other kind. The instanceof checks inflate a new view in that case instead of reusing the
         * wrong holder.
         */
        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            final ItemHolder itemHolder;
            final HeaderHolder headerHolder;

            if (items.get(i).code.equals("view_header")) {
                if (view == null) {
                    view = inflater.inflate(R.layout.view_header, viewGroup, false);
                    headerHolder = new HeaderHolder();
                    headerHolder.titleView = (TextView) view.findViewById(R.id.text_title);
                    view.setTag(headerHolder);
                } else {
                    if (!(view.getTag() instanceof HeaderHolder)) {
                        view = inflater.inflate(R.layout.view_header, viewGroup, false);
                        headerHolder = new HeaderHolder();
                        headerHolder.titleView = (TextView) view.findViewById(R.id.text_title);
                        view.setTag(headerHolder);
                    } else {
                        headerHolder = (HeaderHolder) view.getTag();
                    }
                }
                String title = getItemTitle(i);
                headerHolder.titleView.setText(title);
            } else {
                if (view == null) {
                    view = inflater.inflate(R.layout.view_item_language, viewGroup, false);
                    itemHolder = new ItemHolder();
                    itemHolder.nameView = (TextView) view.findViewById(R.id.text_name);
                    itemHolder.flagView = (ImageView) view.findViewById(R.id.flag_image);
                    itemHolder.selectedIcon = (ImageView) view.findViewById(R.id.flag_selected_icon);
                    itemHolder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
                    itemHolder.actionIcon = (ImageView) view.findViewById(R.id.action_icon);
                    view.setTag(itemHolder);
                } else {
                    if (!(view.getTag() instanceof ItemHolder)) {
                        view = inflater.inflate(R.layout.view_item_language, viewGroup, false);
                        itemHolder = new ItemHolder();
                        itemHolder.nameView = (TextView) view.findViewById(R.id.text_name);
                        itemHolder.flagView = (ImageView) view.findViewById(R.id.flag_image);
                        itemHolder.selectedIcon = (ImageView) view.findViewById(R.id.flag_selected_icon);
                        itemHolder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
                        itemHolder.actionIcon = (ImageView) view.findViewById(R.id.action_icon);
                        view.setTag(itemHolder);
                    } else {
                        itemHolder = (ItemHolder) view.getTag();
                    }
                }

                // flagView works as the selection marker: it appears only on the row whose code
                // equals the language of the current mode. The flag picture itself goes into
                // selectedIcon.
                itemHolder.flagView.setVisibility(View.GONE);
                if (sourceMode) {
                    if (items.get(i).code.equals(sourceLanguage)) {
                        itemHolder.flagView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (items.get(i).code.equals(targetLanguage)) {
                        itemHolder.flagView.setVisibility(View.VISIBLE);
                    }
                }

                itemHolder.nameView.setText(getItemTitle(i));
                // Example: code "de" loads "flags_big/flag_de.png". The bitmap is decoded again
                // each time the row is bound.
                String flagName = "flag_" + items.get(i).code + ".png";
                Bitmap image = loadFlagBitmap("flags_big/" + flagName);
                if (image != null) {
                    itemHolder.selectedIcon.setImageBitmap(image);
                    itemHolder.selectedIcon.setVisibility(View.VISIBLE);
                } else {
                    itemHolder.selectedIcon.setVisibility(View.GONE);
                }

                // statusText is stored on the item so the click handler can read the row's state.
                // A pack still in progress (hasPack) takes precedence over an installed one; with
                // neither, the row offers a download.
                if (isDownloadable(i)) {
                    items.get(i).statusText = getString(R.string.download);
                    itemHolder.actionIcon.setVisibility(View.VISIBLE);
                    itemHolder.actionIcon.setImageResource(R.drawable.ic_download_white_24dp);
                    itemHolder.progressBar.setVisibility(View.GONE);
                    itemHolder.actionIcon.setEnabled(true);
                    String code = items.get(i).code;

                    if (OfflinePackManager.getInstance().hasPack(code)) {
                        items.get(i).statusText = getString(R.string.downloading);
                        itemHolder.progressBar.setVisibility(View.VISIBLE);
                        itemHolder.actionIcon.setImageResource(R.drawable.ic_clear_white_24dp);
                        itemHolder.actionIcon.setEnabled(false);
                    } else if (OfflinePackManager.getInstance().isInstalled(code)) {
                        items.get(i).statusText = getString(R.string.uninstall);
                        itemHolder.actionIcon.setImageResource(R.drawable.ic_delete_forever_white_24dp);
                    }

                    // The position is kept in the icon's tag, and the handler reads it back at
                    // click time. The size check guards against rows removed by a reload after
                    // binding.
                    itemHolder.actionIcon.setTag(i);
                    itemHolder.actionIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final ImageView tagvView = (ImageView) view;
                            final int pos = (int) tagvView.getTag();
                            if (pos >= items.size()) {
                                return;
                            }
                            final LanguageItem item = items.get(pos);
                            // first tap on an installed pack asks for confirmation, second tap opens the dialog
                            if (item.statusText.equals(getString(R.string.uninstall))) {
                                item.statusText = getString(R.string.uninstall_confirm);
                                tagvView.setImageResource(R.drawable.ic_delete_forever_red_24dp);
                                return;
                            }
                            // Second state of the two-tap uninstall: a dialog that cannot be
                            // cancelled. Confirming calls downloadLanguage, which removes the pack
                            // as its own comment describes; cancelling restores the "uninstall"
                            // state and redraws the row.
                            if (item.statusText.equals(getString(R.string.uninstall_confirm))) {
                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                String code = items.get(pos).code;
                                                downloadLanguage(code);
                                                break;

                                            case DialogInterface.BUTTON_NEGATIVE:
                                                item.statusText = getString(R.string.uninstall);
                                                adapter.notifyDataSetChanged();
                                                break;
                                        }
                                    }
                                };

                                AlertDialog.Builder builder = new AlertDialog.Builder(LanguageActivity.this);
                                builder.setMessage("Are you sure to uninstall '" + item.name + "'?").setPositiveButton(getString(R.string.uninstall_uppercase), dialogClickListener)
                                        .setNegativeButton(getString(R.string.cancel), dialogClickListener).setCancelable(false).show();
                                return;
                            }
                            // The network check applies only to starting a download; the uninstall
                            // steps above run without it.
                            if (!AppUtils.isNetworkAvailable()) {
                                Toast.makeText(LanguageActivity.this, "Download data requires an internet connection", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // The icon is disabled so repeated taps do not queue the pack again.
                            // itemHolder is the holder captured when this row was bound.
                            view.setEnabled(false);
                            String code = items.get(pos).code;
                            startDownload(code);
                            item.statusText = getString(R.string.download_queued);
                            tagvView.setImageResource(R.drawable.ic_clear_white_24dp);
                            itemHolder.progressBar.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    itemHolder.actionIcon.setVisibility(View.GONE);
                    itemHolder.progressBar.setVisibility(View.GONE);
                }
            }

            return view;
        }

        /**
         * The count includes the two header rows.
         */
        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * onItemClick casts this to String and compares it with "view_header" to skip header rows.
         */
        @Override
        public Object getItem(int i) {
            return items.get(i).code;
        }

        @Override
        public long getItemId(int i) {
            return (long) i;
        }

        class HeaderHolder {
            TextView titleView;
        }

        class ItemHolder {
            TextView nameView;
            ImageView flagView;
            ImageView selectedIcon;
            ProgressBar progressBar;
            ImageView actionIcon;
        }
    }
}
