package com.dalvifen.dictbox;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.material.tabs.TabLayout;
import com.dalvifen.dictbox.model.DictionaryItem;
import app.bookmarks.BookmarkListDialog;
import app.bookmarks.ListPopupDialog;
import app.bookmarks.NoteEditDialog;
import app.bookmarks.PronunciationDialog;
import app.bookmarks.QuickManagerDialog;
import app.bookmarks.QuickNavigationDialog;
import app.bookmarks.ReminderSettingsDialog;
import app.bookmarks.VoiceLangDialog;
import app.bookmarks.WordReminderDialog;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import util.TextFormatter;

public class MainActivity extends BaseActivity implements Runnable, View.OnClickListener, ProgressListener, View.OnFocusChangeListener, View.OnKeyListener, AdapterView.OnItemClickListener, TextToSpeech.OnInitListener, View.OnTouchListener, RadioGroup.OnCheckedChangeListener, QuickNavigationDialog.NavigationListener, BookmarkListDialog.CopyListener, NoteEditDialog.NoteSaveListener, ReminderSettingsDialog.ToggleListener, PronunciationDialog.PronunciationListener, WordReminderDialog.ReminderListener, VoiceLangDialog.VoiceLangListener, QuickManagerDialog.ManagerListener {

    public boolean autoSpeak = true;
    RecyclerView recyclerView;
    TextView titleView;
    float fontScale;
    EditText searchInput;
    EditText searchInput2;
    String currentWord;
    ListView wordListView;
    public List items;
    List dictItems;
    View headerView;

    Toolbar toolbar;

    WebView onlineWebView;

    boolean isOnline;
    String emptyText = "";

    SoundPool soundPool;
    TabLayout tabLayout;

    ViewGroup contentPanel;

    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            MainActivity.refreshContent(MainActivity.this);
        }
    };

    private View.OnTouchListener gestureTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            MainActivity.getGestureDetector(MainActivity.this).a(event);
            return false;
        }
    };

    public void loadSubtitleSetting() {
        if (!DictBoxApp.getSettings().has(AppConstants.KEY_AUTO_SPEAK)) {
            autoSpeak = true;
        } else {
            autoSpeak = false;
        }
    }



    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        if (searchInput2 != null) {
            searchInput2.setVisibility(View.GONE);
        }

        if (contentPanel != null) {
            contentPanel.setVisibility(View.GONE);
        }
    }


    @Override
    public void onRemind(String word) {
        refreshSettings(word);
        DictBoxApp.logEvent("wordreminder", "memorized", "");
    }


    public void upgradeToUnlock(WebView view, String command) {
        reloadDicts();
    }


    void pasteClipboardWord() {
        try {
            boolean pasteClipboard = DictBoxApp.getSettings().optBoolean(AppConstants.KEY_PASTE_CLIPBOARD);
            if (DictBoxApp.getSettings().has(AppConstants.KEY_PASTE_CLIPBOARD) && !pasteClipboard) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                                        public void run() {
                                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                            if (clipboard.getPrimaryClip() != null && clipboard.getPrimaryClip().getItemCount() > 0) {
                                                // non-text clips have no text
                                                CharSequence clipText = clipboard.getPrimaryClip().getItemAt(0).getText();
                                                if (clipText != null) {
                                                    String pasteData = clipText.toString().trim();
                                                    Log.d("text","paste data:" + pasteData);
                                                    if (pasteData.length()  < 30)
                                                    {
                                                        if (DictUtils.isWord(pasteData)) {
                                                            currentWord = pasteData;
                                                            emptyText = pasteData;
                                                            loadWord(true, true);

                                                            DictUtils.recordLookup(pasteData);

                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                        , 100);
            }

        } catch (Exception exc) {

        }

    }



    public void webview_installMoreDictionaries(WebView view, String arg) {
        try {
            Intent intent = new Intent(this, DictsManagerActivity.class);
            Bundle b = new Bundle();
            b.putInt("SHOW_AS", 2);
            intent.putExtras(b);
            startActivity(intent);

        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    public void webview_onDictTitleClicked(WebView view, String arg) {
        if (arg == null) {
            return;
        }
        // need to find the title & its dict
        DictBase d = DictionaryManager.getInstance().findDictByName(arg);
        if (d == null) {
            return;
        }
        if (d instanceof OnlineTranslator) {
            return;
        }

        if (view == onlineWebView) {
            return;
        }


        DictBoxApp.logValue("dict_title", 1.0);

        boolean allowedAtStart = DictionaryManager.getInstance().isAllowedAtStart(arg, dictItems);
        List<DictionaryItem> options= new ArrayList<>();
        DictionaryItem item = new DictionaryItem("Move to First", 1, arg);
        if (allowedAtStart) {
            options.add(item);
        }

        boolean notAtFirst = DictionaryManager.getInstance().isNotFirstDict(arg, dictItems);
        if (notAtFirst) {
            item = new DictionaryItem("Move Up", 2, arg);
            options.add(item);
        }

        boolean allowedAtEnd = DictionaryManager.getInstance().isAllowedAtEnd(arg, dictItems);
        if (allowedAtEnd) {
            item = new DictionaryItem("Move Down", 3, arg);
            options.add(item);
        }

        item = new DictionaryItem("Manage Dictionaries", 4, arg);
        options.add(item);

        if (DictionaryManager.getInstance().isExternal(d)) {
            item = new DictionaryItem("Share", 6, arg);
            options.add(item);
        }

        // Create an instance of the dialog fragment and show it
        FragmentManager fragmentManager = getSupportFragmentManager();
        QuickManagerDialog dialog = new QuickManagerDialog();
        dialog.setStyle(DialogFragment.STYLE_NORMAL, 2131886392);
        dialog.setItems(options);

        dialog.setTitle2(d.getTitle());

        dialog.setListener(this);
        try {
            dialog.show(fragmentManager, "QuickDictOrderDialog");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void webview_onExSpeakerClicked(WebView view, String arg) {
        String lang = null;
        try {
            String value = Uri.decode(arg);

            JSONObject jsonObject = new JSONObject(value);
            lang = jsonObject.optString("lang");

        } catch (Exception exc) {
            Log.v("", "exc: " + exc.toString());
            return;
        }
        if (lang == null) {
            return;
        }
        String word =  currentWord;
        if (view == onlineWebView) {
            // clicked in online translator page
            word = searchInput.getText().toString();
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(AppConstants.KEY_EXTRA_SPEAKER, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        handleWordAction(word, lang, true, false, 4, jsonObject);
        DictBoxApp.logEvent("home_buttons", "id_button_ex_speaker", "");

    }


    public void webview_onTranslatorSpeakerClicked(WebView view, String arg) {
        String lang = null;
        String word = null;
        try {
            String value = Uri.decode(arg);
            JSONObject jsonObject = new JSONObject(value);
            lang = jsonObject.optString("lang");
            word = jsonObject.optString("sentences");

            word = word.replace("\u2022", "").trim();

        } catch (Exception exc) {
            Log.v("", "exc: " + exc.toString());
            return;
        }
        if (lang == null || word == null) {
            return;
        }


        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(AppConstants.KEY_EXTRA_SPEAKER, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        handleWordAction(word, lang, true, false, 7, jsonObject);

        DictBoxApp.logEvent("home_buttons", "id_button_ex_speaker", "");

    }


    Date lastUpdated;
    Date lastDoubleTapTime;

    public void webview_onWLinkClicked(WebView view, String arg) {

        DictBoxApp.logEvent("home_buttons", "id_button_wordlink", "");
        // check lastTap, if changed less than 1s, then ignore
        Date now = new Date();
        long diff = 0;
        boolean doubleTap = false;
        if (lastUpdated != null) {
            diff =  now.getTime() - lastUpdated.getTime();
        }
        if (lastUpdated != null && Math.abs(diff) < 1000) {
            doubleTap = true;
        }
        lastUpdated = new Date();
        if (doubleTap) {
            return;
        }

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
                                public void run() {
                                    if (lastDoubleTapTime != null) {
                                        Date later = new Date();
                                        long diff = later.getTime() - lastDoubleTapTime.getTime();
                                        Log.v("", "diff: " + diff );
                                        if (Math.abs(diff) < 1000) {
                                            return;
                                        }

                                    }


                                    // checking all texts
                                    List<String> words = new ArrayList<>();
                                    try {
                                        String value = Uri.decode(arg);
                                        JSONArray jsonArray = new JSONArray(value);

                                        Log.d("text","webview_onWLinkClicked:" + jsonArray.toString());

                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            String t = jsonArray.optString(i);
                                            if (t != null) {
                                                words.add(TextFormatter.trimChars(t, ".,?'\";:!|/()[]{}-_"));
                                            }
                                        }
                                    } catch (Exception exc) {
                                        Log.v("", "exc: " + exc.toString());
                                    }
                                    if (words.size() != 3) {
                                        return;
                                    }

                                    final List<String> possibleWords = new ArrayList<>();

                                    LinkedHashSet<String> correctWords = new LinkedHashSet<>();
                                    correctWords.add(words.get(1));
                                    String combined = String.format("%s %s", words.get(0), words.get(1));
                                    combined = combined.trim();
                                    correctWords.add(combined);

                                    combined = String.format("%s %s", words.get(1), words.get(2));
                                    combined = combined.trim();
                                    correctWords.add(combined);

                                    combined = String.format("%s %s %s", words.get(0), words.get(1), words.get(2));
                                    combined = combined.trim();
                                    correctWords.add(combined);

                                    combined = String.format("%s%s", words.get(0), words.get(1));
                                    combined = combined.trim();
                                    correctWords.add(combined);

                                    combined = String.format("%s%s", words.get(1), words.get(2));
                                    combined = combined.trim();
                                    correctWords.add(combined);

                                    combined = String.format("%s%s%s", words.get(0), words.get(1), words.get(2));
                                    combined = combined.trim();
                                    correctWords.add(combined);


                                    possibleWords.addAll(correctWords);
                                    for (int i = possibleWords.size() - 1; i >= 0; i--) {
                                        String possibleWord = possibleWords.get(i);
                                        if (DictionaryManager.getInstance().lookupWord(possibleWord) == null) {
                                            possibleWords.remove(i);
                                        }
                                    }

                                    if (possibleWords.size() > 1) {
                                        // show dialog
                                        FragmentManager fragmentManager = getSupportFragmentManager();
                                        ListPopupDialog dialog = new ListPopupDialog();
                                        dialog.items = possibleWords;
                                        dialog.setItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                                                // The user selected the which'th item
                                                String selectedWord = possibleWords.get(which);
                                                searchInput.setText(selectedWord);
                                                search(DictBoxApp.getSettings().optBoolean(AppConstants.KEY_AUTO_SEARCH_LINK, true) ? false: true);
                                                dialog.dismiss();

                                            }
                                        });

                                        // Create and show the dialog
                                        try {
                                            dialog.show(fragmentManager, "ListPopup");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        String word = words.get(1);
                                        word = TextFormatter.trimChars(word, ".,?'\";:!|/");
                                        searchInput.setText(word);
                                        search(DictBoxApp.getSettings().optBoolean(AppConstants.KEY_AUTO_SEARCH_LINK, true) ? false: true);

                                    }
                                }
                            }
                , 500);

    }


    public void webview_openComboTranslator(WebView view, String args) {
        if (currentWord != null) {
            openTranslatorApp(null, currentWord);
        }
    }


    public void webview_openGoogle(WebView view, String args) {
        if (currentWord != null) {
            String url = String.format("https://www.google.com/search?q=%s", currentWord);
            openUrl(url);
        }

    }


    public void webview_openWebDictionaries(WebView view, String args) {
        openOnlineActivity(view);
    }


    public void webview_switchToTapModeDone(WebView view, String args) {
        Log.d("text","webview_switchToTapModeDone:" + args);
    }


    void setupSearchInput() {
        String prompt = "Word, phrase or sentence";
        if (!DictBoxApp.getInstance().getAppLanguage().equals("en")) {
            String selKey = DictBoxApp.getInstance().getAppLanguage();
            String toLang = DictUtils.languageName(selKey);
            String fromLang = DictUtils.languageName("en");

            prompt = String.format("%s %s %s", fromLang, getResources().getString(2131820895), toLang);
        }
        searchInput2.setHint(prompt);

        searchInput2.addTextChangedListener(new TextWatcher() {
            Runnable runnable;
            public void afterTextChanged(Editable text) {
            }

            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence text, int start,
                                      int before, int count) {
                if (searchInput2 == null) {
                    return;
                }

                if (isOnline) {
                    isOnline = false;
                    return;
                }
                handleSearchTextChanged(MainActivity.this, searchInput2.getText().toString());

                if (text.length() == 0) return;

                final String query = searchInput2.getText().toString();
                if (runnable != null) {
                    searchInput2.removeCallbacks(runnable);
                }
                BaseTaskQueue.getInstance().clearPending();
                runnable = new Runnable() {
                    public void run() {
                        // if equal to current text, then execute
                        if (query.equals(searchInput2.getText().toString())) {
                            if (query.trim().length() > 0) {
                                lookupWord(query, false);
                            }

                        }
                    }
                };
                searchInput2.postDelayed(runnable, 300);
            }
        });

        if (currentWord.equals("")) {
            focusSearch();

            showQuickActions();
        }

    }



    private class DbEventWebClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            setPanelVisible(MainActivity.this, false);
            handlePageFinished(MainActivity.this);

            if (eventWebView != null) {
                eventWebView.loadUrl("javascript:switchToTapMode();");
            }
        }


        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            if (url.contains("dbevent://")) {

                // dbevent://<method name>&<argument>
                url = url.replace("dbevent://", "");
                String[] arr = url.split("&");
                url = arr[0];
                String arg = null;
                if (arr.length > 1) {
                    arg = arr[1];
                }
                try {

                    Class<?> c = MainActivity.class;
                    Method m = c.getMethod(url, new Class[]{WebView.class, String.class});
                    m.invoke(MainActivity.this, view, arg);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
            else{
                return (super.shouldOverrideUrlLoading(view, url));
            }
        }
    }
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

    }

    @Override
    public void run() {

    }


    public class DictListAdapter extends BaseAdapter implements  StringCallback {

        WordSettings[] items;
        Context context;
        LayoutInflater inflater;


        public DictListAdapter(Context context, WordSettings[] objects) {

            this.items = objects;
            this.context = context;
            inflater = LayoutInflater.from(context);
        }


        @Override
        public void onResult(String word) {
            int start = wordListView.getFirstVisiblePosition();
            for (int i = start ; i <= wordListView.getLastVisiblePosition(); i++) {

                if ( i >= 0 && i < items.length) {
                    if (items[i].getWord().equals(word)) {

                        View view = wordListView.getChildAt(i - start);
                        wordListView.getAdapter().getView(i, view, wordListView);
                        return;
                    }
                }
            }

        }


        @Override
        public int getCount() {
            if (items != null){
                return items.length;
            }

            return 0;
        }

        @Override
        public Object getItem(int position) {
            return items[position];
        }


        @Override
        public int getItemViewType(int position) {
            // Return the view type for the item at the specified position
            return items[position].getSize();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View cellView = view;
            int rowType = getItemViewType(position);


            switch (rowType) {
                case 2:
                    if (cellView == null) {
                        cellView = inflater.inflate(2131493004, parent, false);
                        AdHolder holder = new AdHolder();
                        holder.bindViews(cellView);
                        cellView.setTag(holder);
                    }
                    else if (!(cellView.getTag() instanceof AdHolder)) {
                        AdHolder holder = new AdHolder();
                        cellView = inflater.inflate(2131493004, parent, false);
                        holder.bindViews(cellView);
                        cellView.setTag(holder);
                    }

                    break;

                case 4:
                case 1:
                    if (cellView == null) {
                        cellView = inflater.inflate(2131493022, parent, false);

                        RowHolder holder = new RowHolder();

                        holder.titleText = (TextView) cellView.findViewById(2131297194);
                        holder.subtitleText = (TextView) cellView.findViewById(2131297195);
                        holder.favoriteButton = (ImageButton) cellView.findViewById(2131296811);
                        holder.moreButton = (ImageButton) cellView.findViewById(2131296503);
                        holder.extraFrame = (FrameLayout)cellView.findViewById(2131296696);

                        holder.speakButton = (ImageButton) cellView.findViewById(2131296517);
                        holder.progressBar = (ProgressBar) cellView.findViewById(2131297114);
                        cellView.setTag(holder);
                    } else {
                        // view already defined, reuse it only if it holds a word row
                        if (!(cellView.getTag() instanceof RowHolder)) {
                            RowHolder holder = new RowHolder();
                            cellView = inflater.inflate(2131493022, parent, false);

                            holder.titleText = (TextView) cellView.findViewById(2131297194);
                            holder.subtitleText = (TextView) cellView.findViewById(2131297195);
                            holder.favoriteButton = (ImageButton) cellView.findViewById(2131296811);
                            holder.moreButton = (ImageButton) cellView.findViewById(2131296503);
                            holder.extraFrame = (FrameLayout)cellView.findViewById(2131296696);

                            holder.speakButton = (ImageButton) cellView.findViewById(2131296517);
                            holder.progressBar = (ProgressBar) cellView.findViewById(2131297114);
                            cellView.setTag(holder);
                        }
                    }

                    WordSettings item = items[position];
                    final String word = item.getWord();
                    RowHolder holder = (RowHolder) cellView.getTag();
                    holder.titleText.setTypeface(null, Typeface.BOLD);
                    holder.titleText.setTextColor(getResources().getColor(2131100670));
                    holder.titleText.setText(word);
                    holder.titleText.setTag(word);

                    holder.subtitleText.setVisibility(View.GONE);
                    if (autoSpeak && !item.isEnabled()) {
                        if (item.getDefinition() != null && item.getDefinition().length() > 0) {
                            holder.subtitleText.setVisibility(View.VISIBLE);
                            holder.subtitleText.setText(item.getDefinition());
                        }
                        else {
                            if (DictionaryManager.getInstance().hasCachedMeaning(word)) {
                                holder.subtitleText.setVisibility(View.VISIBLE);
                                holder.subtitleText.setText(DictionaryManager.getInstance().getCachedMeaning(word));
                            }
                            else {
                                // show placeholder, fetch the meaning if the row is still on screen
                                holder.subtitleText.setVisibility(View.VISIBLE);
                                holder.subtitleText.setText("" );

                                new Handler().postDelayed(new Runnable() {
                                    public void run() {

                                        if (position >= wordListView.getFirstVisiblePosition() && position <= wordListView.getLastVisiblePosition()) {
                                            DictionaryManager.getInstance().fetchMeaningAsync(word, DictListAdapter.this);
                                        }

                                    }
                                }, 300);
                            }
                        }
                    }
                    else {
                        holder.subtitleText.setVisibility(View.GONE);

                        holder.subtitleText.setText(item.getPath());
                    }

                    holder.favoriteButton.setTag(position);
                    holder.favoriteButton.setVisibility(View.VISIBLE);

                    holder.favoriteButton.setFocusable(false);
                    if (WordListManager.getInstance().bookmarkList.containsWord(item.getWord())) {
                        holder.favoriteButton.setImageResource(2131231012);
                    }
                    else {
                        holder.favoriteButton.setImageResource(2131231010);
                    }
                    holder.favoriteButton.setOnClickListener(meaningClickListener);

                    holder.moreButton.setVisibility(View.GONE);

                    if (item.isSelected()) {
                        holder.speakButton.setVisibility(View.GONE);
                        holder.progressBar.setVisibility(View.VISIBLE);
                    }
                    else {
                        holder.speakButton.setVisibility(View.VISIBLE);
                        holder.progressBar.setVisibility(View.GONE);
                    }

                    holder.speakButton.setTag(position);

                    holder.extraFrame.setVisibility(View.GONE);

                    holder.speakButton.setTag(position);
                    holder.speakButton.setOnClickListener(wordClickListener);

                    holder.moreButton.setFocusable(false);
                    holder.speakButton.setFocusable(false);

                    holder.titleText.setLines(1);
                    holder.titleText.setMaxLines(1);
                    holder.titleText.setEllipsize(null);

                    holder.subtitleText.setLines(1);
                    holder.subtitleText.setMaxLines(1);
                    holder.subtitleText.setEllipsize(null);

                    holder.subtitleText.setTypeface(null, Typeface.NORMAL);
                    holder.subtitleText.setTextColor(getResources().getColor(2131100723));

                    if (item.isEnabled()) {

                        if (item.getSize() == 4) {
                            holder.subtitleText.setVisibility(View.GONE);
                            holder.favoriteButton.setVisibility(View.VISIBLE);


                            holder.extraFrame.setVisibility(View.VISIBLE);

                            holder.titleText.setLines(0);
                            holder.titleText.setMaxLines(3);
                            holder.titleText.setEllipsize(TextUtils.TruncateAt.END);
                            holder.titleText.setText(item.getPath());



                        } else {
                            holder.titleText.setText(getString(2131821097));
                            holder.subtitleText.setVisibility(View.GONE);
                            holder.titleText.setTextColor(getResources().getColor(2131100433));
                            holder.titleText.setTypeface(null, Typeface.NORMAL);

                            holder.favoriteButton.setVisibility(View.GONE);
                            holder.extraFrame.setVisibility(View.GONE);

                        }

                        holder.subtitleText.setText(item.getPath());

                    }


                    break;
                case 3: {
                    IconRowHolder iconHolder;
                    if (cellView == null) {
                        cellView = inflater.inflate(2131492996, parent, false);

                        iconHolder = new IconRowHolder();
                        iconHolder.icon = (ImageView) cellView.findViewById(2131296751);
                        iconHolder.titleText = (TextView) cellView.findViewById(2131297240);
                        iconHolder.subtitleText = (TextView) cellView.findViewById(2131297241);

                        cellView.setTag(iconHolder);

                    } else {
                        if (cellView.getTag() instanceof IconRowHolder) {
                            iconHolder = (IconRowHolder) cellView.getTag();
                        }
                        else {
                            iconHolder = new IconRowHolder();
                            cellView = inflater.inflate(2131492996, parent, false);
                            iconHolder.icon = (ImageView) cellView.findViewById(2131296751);
                            iconHolder.titleText = (TextView) cellView.findViewById(2131297240);
                            iconHolder.subtitleText = (TextView) cellView.findViewById(2131297241);

                            cellView.setTag(iconHolder);

                        }
                    }

                    WordSettings info = items[position];


                    iconHolder.titleText.setText(info.getWord());
                    iconHolder.icon.setImageResource(info.getPosition());
                    iconHolder.subtitleText.setText(info.getPath());
                    break;
                }
            }

            return cellView;
        }


        @Override
        public long getItemId(int position) {
            return position;
        }


        private class RowHolder {
            TextView titleText;
            TextView subtitleText;
            ImageButton favoriteButton;
            ImageButton moreButton;
            FrameLayout extraFrame;
            ImageButton speakButton;
            ProgressBar progressBar;
        }

        private class AdHolder {
            TemplateView adView;

            public void bindViews(View view) {
                adView = (TemplateView)view.findViewById(2131296779);
            }
        }


        private class IconRowHolder {
            TextView titleText;
            TextView subtitleText;
            ImageView icon;
        }
    }
}
