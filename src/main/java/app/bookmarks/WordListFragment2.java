/*
 * Shows one named word list as a date-sorted ListView and lets the user open a word, or long-press
 * into a selection mode to copy or delete several words at once. Each load takes the list from
 * WordListManager, sorts a shallow copy with ItemDateComparator and wraps it in a new WordAdapter.
 * The selection lives on the shared WordSettings objects: it is written with setEnabled and read
 * back with isFavorite. The selectionMode field decides which footer buttons show and whether each
 * row shows its checkbox and delete button. The first visible row is written into the app's
 * preferences JSON as rows are drawn, and restored on the next load.
 */
package app.bookmarks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dalvifen.dictbox.AppConstants;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.activity.BookmarkTranslatorActivity;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordSettings;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.model.ItemDateComparator;
import com.dalvifen.dictbox.model.SortOption;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class WordListFragment2 extends Fragment implements OnItemClickListener, CopyToWordListDialog.CopyListener,
        OnItemLongClickListener {
    /**
     * Replaced in onCreate by the required "wordlist" argument, so this default only holds until
     * then.
     */
    String wordListName = "History";
    /**
     * Kept unless a HEADER_TITLE argument is given; it is not read anywhere else in this class.
     */
    String headerTitle = "Review words";

    ListView listView;
    WordAdapter adapter;

    TextView copyButton;
    TextView deleteButton;
    TextView doneButton;

    /**
     * Set from outside; setUserVisibleHint registers with it only when non-null, and rows use it
     * as the context for the fallback flag drawable. The methods below use getActivity() through
     * locals of the same name instead.
     */
    public BookmarkTranslatorActivity activity;
    /**
     * True while checkboxes and per-row delete buttons are shown; set from the EDITING argument,
     * by a long press or by setSelectionMode, and reset after a bulk delete.
     */
    boolean selectionMode = false;
    /**
     * Only effect is hiding the copy button in updateButtonVisibility.
     */
    boolean editing;
    /**
     * Holds the position read from preferences so the posted Runnable can restore it after the
     * adapter is attached.
     */
    int scrollPosition;

    /**
     * Rebuilds the adapter from the stored list; with clearSelection true, every item's flag is
     * reset before the list is shown.
     */
    private void loadWordList(boolean clearSelection) {
        WordList theList = WordListManager.getInstance().getOrCreateList(wordListName);
        // ArrayList.clone is shallow: sorting this copy leaves the stored order alone, but the
        // rows share WordSettings objects with theList. The raw cast assumes words is an
        // ArrayList.
        ArrayList<WordSettings> chosenBookmarks = (ArrayList<WordSettings>) ((ArrayList) theList.words).clone();
        ItemDateComparator itemDateComparator = new ItemDateComparator();
        Collections.sort(chosenBookmarks, itemDateComparator);

        adapter = new WordAdapter(getActivity(), R.layout.fragment_wordlist_item, chosenBookmarks.toArray(new WordSettings[0]));
        // Must follow the adapter assignment, since clearSelection walks whatever adapter is
        // current.
        if (clearSelection)
            clearSelection();
        listView.setAdapter(adapter);
        JSONObject preferences = DictBoxApp.getPreferencesJson();
        // Falls back to 0, the top row, when no position has been stored yet.
        scrollPosition = preferences.optInt(AppConstants.SCROLL_POSITION_KEY, 0);
        // Posting runs the scroll on a later pass of the main thread, after the adapter change in
        // progress has been handled.
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.setSelectionFromTop(scrollPosition, 0);
            }
        }, 0);
    }

    /**
     * Does nothing before the first adapter exists; rows only show the change after
     * notifyDataSetChanged.
     */
    private void clearSelection() {
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                WordSettings item = adapter.getItem(i);
                item.setEnabled(false);
            }
        }
    }

    /**
     * Used by the done button, with the same null guard as clearSelection.
     */
    private void selectAllItems() {
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                WordSettings item = adapter.getItem(i);
                item.setEnabled(true);
            }
        }
    }

    /**
     * Shows copy and delete when at least one item is selected, hides both otherwise, then hides
     * copy again while editing. Example: three items, only the second selected, editing true: the
     * loop stops at index 1 and shows both, hidden stays false, and the editing check leaves only
     * delete visible. An empty or missing adapter hides both.
     */
    private void updateButtonVisibility() {
        boolean hidden = true;
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                WordSettings item = adapter.getItem(i);
                if (item.isFavorite()) {
                    hidden = false;
                    copyButton.setVisibility(View.VISIBLE);
                    deleteButton.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }
        if (hidden) {
            copyButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        }
        if (editing) {
            copyButton.setVisibility(View.GONE);
        }
    }

    private void hideActionButtons() {
        copyButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        doneButton.setVisibility(View.GONE);
    }

    /**
     * In selection mode only done is shown and copy and delete keep their state; otherwise all
     * three are hidden and, if asked, the selection is cleared without redrawing rows.
     */
    private void updateSelectionUi(boolean clearSelectionOnHide) {
        if (selectionMode) {
            doneButton.setVisibility(View.VISIBLE);
            return;
        }

        hideActionButtons();
        if (clearSelectionOnHide)
            clearSelection();
    }

    /**
     * Copies each selected item into theList unless the same word, subtitle and source are already
     * there, so repeating a copy adds no duplicates. The caller saves theList afterward.
     */
    private void addSelectedTo(WordList theList) {
        for (int i = 0; i < adapter.getCount(); i++) {
            WordSettings item = adapter.getItem(i);
            if (item.isFavorite()) {
                if (!theList.containsWordWithLang(item.getWord(), item.getSubtitle(), item.getSource()))
                    theList.updateWord(item.getWord(), item.getDefinition(), item.getUpdatedAt(), item.getSubtitle(), item.getSource(), false, false);
            }
        }
    }

    /**
     * Removes every selected item from the stored list, saves it, then rebuilds the adapter while
     * keeping the first visible row.
     */
    private void removeSelectedWords() {
        WordList theList = WordListManager.getInstance().getOrCreateList(wordListName);
        for (int i = 0; i < adapter.getCount(); i++) {
            WordSettings item = adapter.getItem(i);
            if (item.isFavorite())
                theList.removeWordWithLang(item.getWord(), item.getSubtitle(), item.getSource());
        }
        WordListManager.getInstance().saveListAs(wordListName, theList);

        ArrayList<WordSettings> chosenBookmarks = (ArrayList<WordSettings>) ((ArrayList) theList.words).clone();
        ItemDateComparator itemDateComparator = new ItemDateComparator();
        Collections.sort(chosenBookmarks, itemDateComparator);

        // Taken before the adapter swap, because setting a new adapter puts the ListView back at
        // its top.
        int position = listView.getFirstVisiblePosition();
        // Cleared before the new adapter draws, so its rows appear without checkboxes or delete
        // buttons.
        selectionMode = false;
        adapter = new WordAdapter(getActivity(), R.layout.fragment_wordlist_item, chosenBookmarks.toArray(new WordSettings[0]));
        listView.setAdapter(adapter);
        listView.setSelection(position);
        hideActionButtons();
        BookmarkTranslatorActivity activity = (BookmarkTranslatorActivity) getActivity();
        activity.reloadPages(false);
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
    }

    @Override
    public void onItemQueried(SortOption sortOption, String subChoiceId) {

    }

    @Override
    public void onDismissed(String message) {

    }

    @Override
    public void onItemCopied(SortOption sortOption) {

    }

    @Override
    public void onItemSelected(
            SortOption sortOption) {
        // Actions 1 and 4 copy the selected words into the target list
        switch (sortOption.type) {
            case 1:
            case 4:
                WordList theList = WordListManager.getInstance().getOrCreateList(sortOption.listName);
                addSelectedTo(theList);
                // Saves the target list under its own name once all selected words are added.
                WordListManager.getInstance().saveListAs(sortOption.listName, theList);
                break;
        }

        // The toast and reload run for every option type, including ones that copied nothing.
        Toast toast = Toast.makeText(getActivity(), "Just copied words to " + sortOption.title, Toast.LENGTH_SHORT);
        toast.show();
        BookmarkTranslatorActivity activity = (BookmarkTranslatorActivity) getActivity();
        activity.reloadPages(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments carrying a "wordlist" string; a fragment created without arguments
        // fails here.
        wordListName = getArguments().getString("wordlist");
        if (getArguments().getString("HEADER_TITLE") != null)
            headerTitle = getArguments().getString("HEADER_TITLE");
        // The EDITING argument sets selectionMode, not the editing field, so the fragment can open
        // with checkboxes already visible.
        selectionMode = getArguments().getBoolean("EDITING", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_wordlist,
                container, false);

        // All views are looked up before loadWordList and updateSelectionUi run below, since both
        // touch listView and the buttons.
        listView = view.findViewById(R.id.listView1);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        copyButton = view.findViewById(R.id.copyButton);
        copyButton.setVisibility(View.GONE);
        copyButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog reports the chosen target back through onItemSelected on this
                // fragment.
                FragmentManager fm = getActivity().getSupportFragmentManager();
                CopyToTranslatorWordListDialog filterDialog = new CopyToTranslatorWordListDialog();
                filterDialog.sourceList = wordListName;
                filterDialog.setListener(WordListFragment2.this);
                filterDialog.show(fm, "CopyToWordListTranslatorDialog");
            }
        });

        deleteButton = view.findViewById(R.id.deleteButton);
        deleteButton.setVisibility(View.GONE);
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // -1 is DialogInterface.BUTTON_POSITIVE, so only the Yes button deletes;
                        // No just closes the dialog.
                        if (which == -1) {
                            removeSelectedWords();
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.bookmark_translator_delete_dialog_message)).setPositiveButton(getString(R.string.dialog_yes_text),
                        dialogClickListener).setNegativeButton(getString(R.string.dialog_no_text), dialogClickListener).show();
            }
        });
        doneButton = view.findViewById(R.id.doneButton);
        doneButton.setVisibility(View.GONE);
        doneButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selects every row, redraws the checkboxes, and lets updateButtonVisibility show
                // copy and delete for the whole list.
                selectAllItems();
                adapter.notifyDataSetChanged();
                doneButton.setVisibility(View.GONE);
                updateButtonVisibility();
            }
        });

        // false keeps any flags already on the items; updateSelectionUi then shows done if the
        // EDITING argument started selection mode.
        loadWordList(false);
        updateSelectionUi(false);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view,
                            int position, long id) {
        // Hands the word's keys, together with the current first visible row, to the activity.
        WordSettings item = (WordSettings) parent.getItemAtPosition(position);
        BookmarkTranslatorActivity activity = (BookmarkTranslatorActivity) getActivity();
        activity.returnWord(item.getWord(), item.getUpdatedAt(), item.getSubtitle(), item.getSource(), listView.getFirstVisiblePosition());
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view,
                                   int position,
                                   long id) {
        // Order matters: show done, clear earlier selections, redraw rows with checkboxes, tell
        // the activity, then select the pressed row. If toggleItem ran before clearSelection, the
        // pressed row would be cleared too. Returning true consumes the press, so onItemClick does
        // not also fire.
        selectionMode = true;
        updateSelectionUi(true);
        clearSelection();
        adapter.notifyDataSetChanged();
        BookmarkTranslatorActivity activity = (BookmarkTranslatorActivity) getActivity();
        activity.startEditing();
        adapter.toggleItem(position);
        return true;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The fragment registers as current only after the activity field has been set from
        // outside.
        if (isVisibleToUser && activity != null) {
            activity.setCurrentFragment(this);
        }
    }

    // Removes the given word from this list and reloads the adapter at the current position
    public void addWord(String word, String language, String source) {
        WordList theList = WordListManager.getInstance().getOrCreateList(wordListName);
        theList.removeWordWithLang(word, language, source);
        WordListManager.getInstance().saveListAs(wordListName, theList);

        ArrayList<WordSettings> wordList = (ArrayList<WordSettings>) ((ArrayList) theList.words).clone();
        ItemDateComparator itemDateComparator = new ItemDateComparator();
        Collections.sort(wordList, itemDateComparator);

        int position = listView.getFirstVisiblePosition();
        adapter = new WordAdapter(getActivity(), R.layout.fragment_wordlist_item, wordList.toArray(new WordSettings[0]));
        listView.setAdapter(adapter);
        listView.setSelection(position);
    }

    /**
     * Needs onCreateView to have run, since it uses adapter. Leaving the mode hides the buttons
     * and clears the selection; the refresh redraws every row's checkbox and delete button.
     */
    public void setSelectionMode(boolean mode) {
        selectionMode = mode;
        updateSelectionUi(true);
        adapter.notifyDataSetChanged();
    }


    /**
     * Keeps its own reference to the array, which getItem and getView index directly. The context
     * must be an Activity, because getView casts it to inflate rows.
     */
    class WordAdapter extends ArrayAdapter<WordSettings> {
        Context context;
        int layoutResId;
        WordSettings data[] = null;

        public WordAdapter(Context context, int layoutResourceId,
                           WordSettings[] data) {
            super(context, layoutResourceId, data);
            this.data = data;
            this.layoutResId = layoutResourceId;
            this.context = context;
        }

        @Override
        public WordSettings getItem(int position) {
            return data[position];
        }


        public void toggleItem(int position) {
            // Flips one item's selection and refreshes the footer buttons; the row itself is only
            // redrawn on the next notifyDataSetChanged or layout.
            WordSettings item = data[position];
            if (item.isFavorite())
                item.setEnabled(false);
            else
                item.setEnabled(true);
            updateButtonVisibility();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            // Recycled rows are reused as they are, so every view below is set again for the new
            // item.
            if (row == null) {
                LayoutInflater inflater = ((Activity) context)
                        .getLayoutInflater();
                row = inflater.inflate(layoutResId, parent, false);
            }
            final WordSettings item = data[position];
            String dataItem = item.getWord();
            final CheckBox checkBox = (CheckBox) row
                    .findViewById(R.id.checkBox);

            // The listener is replaced before setChecked, so a recycled row's old listener cannot
            // write the previous item's flag. setChecked then reports to this item only, and only
            // if the state actually changes.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    item.setEnabled(isChecked);
                    updateButtonVisibility();
                }
            });

            if (item.isFavorite())
                checkBox.setChecked(true);
            else
                checkBox.setChecked(false);

            if (selectionMode)
                checkBox.setVisibility(View.VISIBLE);
            else
                checkBox.setVisibility(View.GONE);

            TextView textViewItem = (TextView) row
                    .findViewById(R.id.word);
            textViewItem.setText(dataItem);
            textViewItem.setTag(dataItem);

            TextView langTextView = (TextView) row
                    .findViewById(R.id.lang);
            langTextView.setVisibility(View.GONE);
            // An empty language hides the label; any <br/> tags become line breaks.
            if (!item.getLanguage().equals(""))
            {
                langTextView.setVisibility(View.VISIBLE);
                langTextView.setText(item.getLanguage().replace("<br/>", "\n"));
            }
            // Both flags come from assets named flags/flag_<code>.png: subtitle for the first,
            // source for the second. A subtitle of "de" opens flags/flag_de.png, and a missing or
            // undecodable file falls back to the world flag drawable.
            String locale = item.getSubtitle();
            String flagAsset = "flag_" + locale + ".png";
            Bitmap bitmap = loadFlagBitmap("flags/" + flagAsset);
            ImageView flagIV = row.findViewById(R.id.flagIV);
            if (bitmap != null)
                flagIV.setImageBitmap(bitmap);
            else
                flagIV.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.flag_world));
            locale = item.getSource();
            flagAsset = "flag_" + locale + ".png";
            bitmap = loadFlagBitmap("flags/" + flagAsset);
            flagIV = row.findViewById(R.id.sourceFlagIV);
            if (bitmap != null)
                flagIV.setImageBitmap(bitmap);
            else
                flagIV.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.flag_world));
            ImageButton deleteButton = row.findViewById(R.id.deleteImageButton);

            // The per-row delete button only appears in selection mode.
            deleteButton.setVisibility((selectionMode) ? View.VISIBLE : View.GONE);

            OnClickListener deleteClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {

                    DialogInterface.OnClickListener confirmDeleteListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == -1) {
                                // addWord removes the word and rebuilds the adapter, so the flag
                                // check that follows runs against the new adapter.
                                addWord(item.getWord(), item.getSubtitle(), item.getSource());

                                updateButtonVisibility();
                            }
                        }
                    };
                    AlertDialog.Builder confirmDialog = new AlertDialog.Builder(getActivity());
                    confirmDialog.setMessage("This action can't be undone. Are you sure to delete '" + dataItem + "'?").setPositiveButton("Yes", confirmDeleteListener)
                            .setNegativeButton("No", confirmDeleteListener).show();
                }
            };

            deleteButton.setOnClickListener(deleteClickListener);
            // Leaving the button unfocusable lets the surrounding list row still receive item
            // clicks.
            deleteButton.setFocusable(false);
            try {
                // Each row bind records the current first visible position in the preferences
                // JSON, which loadWordList reads back as its scroll position. A JSONException is
                // only printed.
                JSONObject preferences = DictBoxApp.getPreferencesJson();
                preferences.put(AppConstants.SCROLL_POSITION_KEY, listView.getFirstVisiblePosition());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return row;
        }

    }

    /**
     * Returns null when the asset cannot be opened, because the IOException is caught, and also
     * when BitmapFactory cannot decode the stream. Every call opens and decodes the file again.
     */
    public Bitmap loadFlagBitmap(String strName)
    {
        AssetManager assetManager = this.getContext().getAssets();
        InputStream istr;
        Bitmap bitmap = null;
        try {
            istr = assetManager.open(strName);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

}
