/*
 * Shows one named word list as a ListView in ItemDateComparator order, with a selection mode
 * entered by long-pressing a row. Each WordAdapter is built over a shallow copy of the list's
 * words, so the selection written through setEnabled and read through isFavorite lives on the same
 * WordSettings objects the WordListManager holds. updateButtons shows the copy and delete bar
 * whenever any row is selected; copy goes through a dialog that calls back onItemSelected, while
 * delete removes the rows and rebuilds the adapter. The first visible row is written into the
 * preferences JSON while rows bind and read back on each reload.
 */
package app.bookmarks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dalvifen.dictbox.AppConstants;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.WordSettings;
import com.dalvifen.dictbox.activity.BookmarkTranslatorActivity;
import com.dalvifen.dictbox.model.ItemDateComparator;
import com.dalvifen.dictbox.model.SortOption;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects to be hosted by a BookmarkTranslatorActivity, since clicks, long presses, deletion and
 * copying cast getActivity() to it.
 */
public class BookmarkListFragment extends Fragment implements AdapterView.OnItemClickListener, BookmarkListDialog.CopyListener, AdapterView.OnItemLongClickListener {
    ListView wordList;
    WordAdapter adapter;
    /**
     * True while row checkboxes and delete buttons are shown; getView reads it on every bind, so a
     * change needs notifyDataSetChanged to reach visible rows.
     */
    boolean editing = false;
    /**
     * When true, updateButtons keeps the copy button hidden even when rows are selected; the
     * delete button is unaffected.
     */
    boolean hideHeader;
    TextView copyButton,deleteButton,doneButton;
    /**
     * Replaced in onCreate by the "wordlist" argument; every load and save through WordListManager
     * uses this name.
     */
    String wordListName = "History";
    public BookmarkTranslatorActivity translatorActivity;
    /**
     * Carries the restored scroll index from reloadList into its posted Runnable.
     */
    int scrollPosition;
    String headerTitle = "Review words";

    /**
     * Adapts a fixed WordSettings array, so changing the list means building a new adapter, as
     * reloadList, deleteSelected and addWord do.
     */
    class WordAdapter extends ArrayAdapter {
        // Outer fragment, used by the row listeners in their own files
        final BookmarkListFragment fragment = BookmarkListFragment.this;
        /**
         * Same array handed to ArrayAdapter; getItem reads it directly to return the typed
         * element.
         */
        WordSettings[] words;
        int layoutId;
        Context context;

        public WordAdapter(Context context, int resource, WordSettings[] objects) {
            super(context, resource, objects);
            this.words = objects;
            this.layoutId = resource;
            this.context = context;
        }

        @Override
        public WordSettings getItem(int position) {
            return words[position];
        }

        /**
         * Flips a row's selection: an item whose isFavorite is true gets setEnabled(false), any
         * other gets setEnabled(true), then the action bar is refreshed. The checkbox is not
         * touched here; it shows the new state when the row is next bound.
         */
        public void toggleItem(int position) {
            WordSettings p = words[position];
            if (p.isFavorite()) {
                p.setEnabled(false);
            } else {
                p.setEnabled(true);
            }
            updateButtons();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);
            }
            final WordSettings w = words[position];
            final String word = w.getWord();
            CheckBox cb = (CheckBox) convertView.findViewById(R.id.check_box);
            // The listener is replaced before setChecked below so a recycled view never writes
            // into the item it showed before; setChecked may then fire this listener, which only
            // writes back the value just read from w and refreshes the buttons.
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    w.setEnabled(isChecked);
                    updateButtons();
                }
            });
            if (w.isFavorite()) {
                cb.setChecked(true);
            } else {
                cb.setChecked(false);
            }
            // Checkboxes and per-row delete buttons appear only in editing mode.
            if (editing) {
                cb.setVisibility(View.VISIBLE);
            } else {
                cb.setVisibility(View.GONE);
            }
            TextView wordView = (TextView) convertView.findViewById(R.id.word);
            wordView.setText(word);
            wordView.setTag(word);

            TextView desc = (TextView) convertView.findViewById(R.id.description);
            desc.setVisibility(View.GONE);
            // An empty language keeps the description hidden; otherwise each "<br/>" in it becomes
            // a newline.
            if (!w.getLanguage().equals("")) {
                desc.setVisibility(View.VISIBLE);
                desc.setText(w.getLanguage().replace("<br/>", "\n"));
            }

            ImageButton deleteButton = (ImageButton) convertView.findViewById(R.id.delete_button);
            deleteButton.setVisibility(editing ? View.VISIBLE : View.GONE);
            ImageView historyIcon = (ImageView) convertView.findViewById(R.id.image);
            historyIcon.setVisibility(View.VISIBLE);

            // This is the row's own button, not the fragment's deleteButton field; a new listener
            // on each bind ties it to the item now shown.
            deleteButton.setOnClickListener(new WordDeleteListener(this, w, word));
            // Kept unfocusable so the row itself still receives ListView item clicks.
            deleteButton.setFocusable(false);
            historyIcon.setFocusable(false);
            // Remember the scroll position so the list reopens where it was left
            try {
                // Runs on every row bind, so the stored index follows the first visible row as the
                // list scrolls; a JSONException is only logged.
                JSONObject prefs = DictBoxApp.getPreferencesJson();
                prefs.put(AppConstants.KEY_SCROLL_POSITION, wordList.getFirstVisiblePosition());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * Rebuilds the adapter from the stored list in ItemDateComparator order and restores the saved
     * scroll index. With hideButton true, every item's selection is cleared first, and because the
     * items are shared this also clears it on the stored objects.
     */
    private void reloadList(boolean hideButton) {
        WordList list = WordListManager.getInstance().getOrCreateList(wordListName);
        // Shallow clone: sorting reorders only the copy, while the WordSettings elements stay
        // shared with list.words.
        ArrayList<WordSettings> sortedList = (ArrayList<WordSettings>) ((ArrayList) list.words).clone();
        Collections.sort(sortedList, new ItemDateComparator());
        adapter = new WordAdapter(getActivity(), R.layout.favorite_list_item, sortedList.toArray(new WordSettings[0]));
        if (hideButton) {
            uncheckAll();
        }
        wordList.setAdapter(adapter);
        JSONObject prefs = DictBoxApp.getPreferencesJson();
        scrollPosition = prefs.optInt(AppConstants.KEY_SCROLL_POSITION, 0);
        // Posted rather than run directly so the jump happens after the new adapter is attached;
        // the index defaults to 0 when none was saved.
        wordList.postDelayed(new Runnable() {
            @Override
            public void run() {
                wordList.setSelectionFromTop(BookmarkListFragment.this.scrollPosition, 0);
            }
        }, 0);
    }

    /**
     * Clears the selection on every adapter item and does nothing before an adapter exists; it
     * does not redraw rows.
     */
    private void uncheckAll() {
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                WordSettings p = adapter.getItem(i);
                p.setEnabled(false);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getArguments() must be non-null here. "HEADER_TITLE" is optional and "Review words"
        // stays when it is absent; "EDITING" defaults to false.
        super.onCreate(savedInstanceState);
        wordListName = getArguments().getString("wordlist");
        if (getArguments().getString("HEADER_TITLE") != null) {
            headerTitle = getArguments().getString("HEADER_TITLE");
        }
        editing = getArguments().getBoolean("EDITING", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds the action bar buttons, all hidden at first, then loads the list without clearing
        // selections. updateEditingView runs with editing already read from the arguments, so
        // starting with "EDITING" true shows the done button at once.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.bookmark_list_fragment, container, false);

        wordList = (ListView) root.findViewById(R.id.list);
        wordList.setOnItemClickListener(this);
        wordList.setOnItemLongClickListener(this);
        copyButton = (TextView) root.findViewById(R.id.copy_button);
        copyButton.setVisibility(View.GONE);
        // Opens the list-picking dialog with this fragment as its listener; of the CopyListener
        // callbacks, only onItemSelected does anything.
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                CopyToTranslatorWordListDialog dialog = new CopyToTranslatorWordListDialog();
                dialog.sourceList = wordListName;
                dialog.setListener(BookmarkListFragment.this);
                dialog.show(fm, "CopyToWordListTranslatorDialog");
            }
        });
        deleteButton = (TextView) root.findViewById(R.id.delete_selected_button);
        deleteButton.setVisibility(View.GONE);
        // Deletes the selection only after the user confirms; the negative button shares the
        // listener and does nothing.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            deleteSelected();
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.learn_delete_confirmation)).setPositiveButton(getString(R.string.learn_delete_confirmation_yes), dialogClickListener)
                        .setNegativeButton(getString(R.string.learn_delete_confirmation_no), dialogClickListener).show();
            }
        });
        doneButton = (TextView) root.findViewById(R.id.done_button);
        doneButton.setVisibility(View.GONE);
        // Marks every row selected, redraws and hides itself; updateButtons then shows copy and
        // delete unless the list is empty.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAll();
                adapter.notifyDataSetChanged();
                doneButton.setVisibility(View.GONE);
                updateButtons();
            }
        });
        // Both calls need the views found above: reloadList uses wordList, and updateEditingView
        // sets the buttons' visibility.
        reloadList(false);
        updateEditingView(false);
        return root;
    }

    /**
     * Hands the tapped item's word, update time, subtitle and source to the activity, together
     * with the current first visible row.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        WordSettings settings = (WordSettings) parent.getItemAtPosition(position);
        ((BookmarkTranslatorActivity) getActivity()).returnWord(settings.getWord(), settings.getUpdatedAt(), settings.getSubtitle(), settings.getSource(), wordList.getFirstVisiblePosition());
    }

    /**
     * Enters editing mode, tells the activity, and toggles the pressed row. Returning true
     * consumes the long press, so onItemClick does not also fire for it.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        editing = true;
        updateEditingView(true);
        adapter.notifyDataSetChanged();
        ((BookmarkTranslatorActivity) getActivity()).startEditing();
        adapter.toggleItem(position);
        return true;
    }

    /**
     * In editing mode only the done button is shown here, and copy and delete wait for
     * updateButtons. Leaving editing hides all three and, with hideButton true, clears every
     * selection.
     */
    private void updateEditingView(boolean hideButton) {
        if (editing) {
            doneButton.setVisibility(View.VISIBLE);
        } else {
            this.hideButtons();
            if (hideButton) {
                uncheckAll();
            }
        }
    }

    /**
     * Removes every selected item, matched by word, subtitle and source, from the stored list and
     * saves it, then rebuilds the adapter at the same scroll position and leaves editing mode. The
     * loop is unaffected by the removals because the adapter holds its own array.
     */
    private void deleteSelected() {
        WordList list = WordListManager.getInstance().getOrCreateList(wordListName);
        for (int i = 0; i < adapter.getCount(); i++) {
            WordSettings item = adapter.getItem(i);
            if (item.isFavorite()) {
                list.removeWordWithLang(item.getWord(), item.getSubtitle(), item.getSource());
            }
        }
        WordListManager.getInstance().saveListAs(wordListName, list);
        ArrayList<WordSettings> sortedList = (ArrayList<WordSettings>) ((ArrayList) list.words).clone();
        Collections.sort(sortedList, new ItemDateComparator());
        // Captured before the adapter is swapped so the view can return to the same first row.
        int currentPosition = wordList.getFirstVisiblePosition();
        editing = false;
        adapter = new WordAdapter(getActivity(), R.layout.favorite_list_item, sortedList.toArray(new WordSettings[0]));
        wordList.setAdapter(adapter);
        wordList.setSelection(currentPosition);
        hideButtons();
        ((BookmarkTranslatorActivity) getActivity()).reloadPages(false);
    }

    private void hideButtons() {
        this.copyButton.setVisibility(View.GONE);
        this.deleteButton.setVisibility(View.GONE);
        this.doneButton.setVisibility(View.GONE);
    }

    /**
     * Counterpart of uncheckAll, used by the done button; it does not redraw rows.
     */
    private void checkAll() {
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                WordSettings p = adapter.getItem(i);
                p.setEnabled(true);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (this.translatorActivity != null) {
                this.translatorActivity.setCurrentFragment(this);
            }
        }
    }

    /**
     * Removes the entry matching word, typeName and typeSource from the stored list, saves it and
     * rebuilds the adapter at the current scroll position; the per-row delete confirmation calls
     * it. Unlike deleteSelected, it leaves editing mode and the buttons as they are.
     */
    public void addWord(String word, String typeName, String typeSource) {
        WordList favList = WordListManager.getInstance().getOrCreateList(wordListName);
        favList.removeWordWithLang(word, typeName, typeSource);
        WordListManager.getInstance().saveListAs(wordListName, favList);
        ArrayList<WordSettings> sortedList = (ArrayList<WordSettings>) ((ArrayList) favList.words).clone();
        Collections.sort(sortedList, new ItemDateComparator());
        int currentPosition = wordList.getFirstVisiblePosition();
        adapter = new WordAdapter(getActivity(), R.layout.favorite_list_item, sortedList.toArray(new WordSettings[0]));
        wordList.setAdapter(adapter);
        wordList.setSelection(currentPosition);
    }

    /**
     * Shows copy and delete once any item reports isFavorite, stopping at the first; with none, or
     * no adapter, both are hidden. Example: three rows with only the last selected make the bar
     * visible after three checks. The done button is never changed here.
     */
    void updateButtons() {
        boolean hasSelection = false;
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                WordSettings p = adapter.getItem(i);
                if (p.isFavorite()) {
                    hasSelection = true;
                    break;
                }
            }
        }
        if (hasSelection) {
            copyButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            copyButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        }
        // hideHeader overrides the selection for the copy button only.
        if (this.hideHeader) {
            this.copyButton.setVisibility(View.GONE);
        }
    }


    /**
     * Adds each selected item to the target unless an entry with the same word, subtitle and
     * source is already there, so repeated copies add no duplicates; the caller saves the list.
     */
    private void copyWordsTo(WordList list) {
        for (int i = 0; i < adapter.getCount(); i++) {
            WordSettings item = adapter.getItem(i);
            if (item.isFavorite()) {
                if (!list.containsWordWithLang(item.getWord(), item.getSubtitle(), item.getSource())) {
                    list.updateWord(item.getWord(), item.getDefinition(), item.getUpdatedAt(), item.getSubtitle(), item.getSource(), false, false);
                }
            }
        }
    }

    /**
     * Copies into option.listName only for option types 1 and 4, which run the same steps; any
     * other type copies nothing, but the toast and page reload still happen.
     */
    @Override
    public void onItemSelected(SortOption option) {
        switch (option.type) {
            case 1:
                WordList list = WordListManager.getInstance().getOrCreateList(option.listName);
                copyWordsTo(list);
                WordListManager.getInstance().saveListAs(option.listName, list);
                break;
            case 4:
                list = WordListManager.getInstance().getOrCreateList(option.listName);
                copyWordsTo(list);
                WordListManager.getInstance().saveListAs(option.listName, list);
                break;
        }
        Toast.makeText(getActivity(), "Just copied words to " + option.title, Toast.LENGTH_SHORT).show();
        ((BookmarkTranslatorActivity) getActivity()).reloadPages(true);
    }

    @Override
    public void onItemQueried(SortOption option, String typedName) {

    }

    @Override
    public void onItemCopied(SortOption option) {

    }

    @Override
    public void onDismissed(String listName) {

    }

    /**
     * Must be called after onCreateView, since it uses the adapter. Turning editing off hides the
     * action bar and clears every selection; turning it on shows only the done button until a row
     * is selected.
     */
    public void setEditing(boolean editing) {
        this.editing = editing;
        updateEditingView(true);
        adapter.notifyDataSetChanged();
    }

    /**
     * Only stored here; it takes effect on the next updateButtons call.
     */
    public void setHideHeader(boolean hideHeader) {
        this.hideHeader = hideHeader;
    }
}
