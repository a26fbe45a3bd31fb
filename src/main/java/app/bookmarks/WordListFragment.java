/*
 * Shows one saved word list in a ListView and lets the user open, play, copy and remove its words.
 * Every rebuild takes the same path: fetch the list from WordListManager, clone and sort its words
 * by the "SORTBY" preference, and wrap them in a new WordListAdapter. In edit mode each row's
 * enabled flag is its checkbox state. getSelectedWords collects the enabled rows, and
 * CopyWordsTask or DeleteWordsTask then work on that snapshot in the background, registered with
 * BookmarkActivity in place of any earlier task. Tapping a row's action button stores an
 * id-to-position entry, which a later ItemInfo event uses to clear that row's starred flag.
 */
package app.bookmarks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.ads.nativetemplates.TemplateView;
import com.dalvifen.dictbox.AppConstants;
import com.dalvifen.dictbox.AppUtils;
import com.dalvifen.dictbox.BaseActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.DictionaryLookup;
import com.dalvifen.dictbox.ImageSearch;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.SpeechPlayer;
import com.dalvifen.dictbox.StringCallback;
import com.dalvifen.dictbox.WordEntry;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.WordSettings;
import com.dalvifen.dictbox.activity.BookmarkActivity;
import com.dalvifen.dictbox.model.ItemCountComparator;
import com.dalvifen.dictbox.model.ItemDateComparator;
import com.dalvifen.dictbox.model.ItemInfo;
import com.dalvifen.dictbox.model.SortOption;
import com.dalvifen.dictbox.model.TitleComparator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

public class WordListFragment extends Fragment implements AdapterView.OnItemClickListener, BookmarkListDialog.CopyListener, AdapterView.OnItemLongClickListener {
    ListView listView;
    /**
     * These are defaults: onCreate always replaces wordListName from the "wordlist" argument, and
     * replaces headerTitle only when "HEADER_TITLE" is present.
     */
    String wordListName = "History";
    WordListAdapter adapter;
    String headerTitle = "Review words";

    /**
     * True while rows show checkboxes. getView reads it on every bind, so the adapter must be
     * notified after it changes.
     */
    boolean editing = false;
    public BookmarkActivity bookmarkActivity;
    boolean flashcardPreviewMode = false;
    TextView copyButton;
    TextView deleteButton;
    TextView selectAllButton;
    /**
     * Set from the activity's night mode in onCreateView; when true, getView tints each row's
     * action button.
     */
    boolean useTint = false;
    /**
     * Last saved first-visible row, read back from preferences in reloadWordList.
     */
    int scrollPosition;
    /**
     * Maps ids from recordPosition to row positions. reloadWordList replaces it with an empty map,
     * so ids issued before a reload no longer match any event.
     */
    Map selectedWordsMap;
    View.OnClickListener itemClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The tag is the row position that getView sets on the action button. A tag at or
            // beyond the current count is ignored, which happens when the list has shrunk.
            int position = (int) v.getTag();
            if (position >= adapter.getCount())
                return;

            WordEntry item = (WordEntry) adapter.getItem(position);
            item.starred = true;
            adapter.notifyDataSetChanged();
            {
                // The id returned here is the key that onMessageEvent later looks up to clear this
                // row's starred flag.
                long recordPosition = recordPosition(position);
                SpeechPlayer.getInstance().speakWord(item.getWord(), false, recordPosition);
            }

        }
    };

    /**
     * Copies the checked words into the list passed to execute. A word already in the target is
     * skipped, so copying twice adds nothing new.
     */
    class CopyWordsTask extends AsyncTask<WordList, Integer, Void> {
        WordList targetList;
        Activity activity;
        List selectedWords;


        @Override
        protected void onPreExecute() {
            // Taken on the main thread before doInBackground runs, because getSelectedWords reads
            // the adapter.
            selectedWords = getSelectedWords();
            if (getActivity() != null) {
                ((BookmarkActivity) getActivity()).showProgress(getString(R.string.progress_copying));
            }
            super.onPreExecute();
        }

        protected Void copyInBackground(WordList... wordLists) {
            targetList = wordLists[0];
            // beginGroup and endGroup bracket every addition, and saveToFile(true) writes the
            // target once after the loop.
            targetList.beginGroup();
            // This loop reads the checked words captured on the main thread before the task
            // started, so later changes to the adapter do not affect which items are read.
            for (int i = 0; i < selectedWords.size(); i++) {
                WordSettings item = (WordSettings) selectedWords.get(i);
                if (!targetList.containsWord(item.getWord())) {
                    targetList.recordLookupSimple(item.getWord(), item.getDefinition(), true);
                }
            }
            targetList.endGroup();
            targetList.saveToFile(true);
            return null;
        }

        /**
         * Runs on the main thread. Each activity call is guarded because the fragment may have
         * been detached while the copy ran.
         */
        protected void onCopyFinished(Void result) {
            super.onPostExecute(result);
            if (getActivity() != null) {
                ((BookmarkActivity) getActivity()).hideProgress();
                Toast.makeText(getActivity(),
                        "Copied words to " + targetList.name,
                        Toast.LENGTH_SHORT).show();
            }
            activity = null;
            if (getActivity() != null) {
                ((BookmarkActivity) getActivity()).refreshWordLists();
            }

        }

        @Override
        protected Void doInBackground(WordList... params) {
            return copyInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onCopyFinished(result);
        }

    }

    /**
     * Removes the checked words from this fragment's own list, then rebuilds the list and leaves
     * edit mode.
     */
    class DeleteWordsTask extends AsyncTask<String, Integer, String> {
        WordList wordList;
        List selectedWords;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            selectedWords = getSelectedWords();
            if (getActivity() != null) {
                ((BookmarkActivity) getActivity()).showProgress(getString(R.string.progress_removing));
            }
        }

        protected String deleteInBackground(String... wordLists) {
            // The list is looked up by wordListName on the background thread, while the words to
            // remove come from the snapshot taken in onPreExecute.
            wordList = WordListManager.getInstance().getOrCreateList(wordListName);
            wordList.beginGroup();
            for (int i = 0; i < selectedWords.size(); i++) {
                WordSettings item = (WordSettings) selectedWords.get(i);
                wordList.removeWordAndNotify(item.getWord(), true);
            }
            wordList.endGroup();
            wordList.saveToFile(true);
            return null;
        }

        protected void onDeleteFinished(String result) {
            super.onPostExecute(result);
            if (getActivity() != null) {
                ((BookmarkActivity) getActivity()).hideProgress();
            }
            // Rebuilds from the list after removal, sorted with the same comparator choice that
            // reloadWordList uses.
            ArrayList selectedItems = (ArrayList) ((ArrayList) wordList.words).clone();


            Comparator<WordSettings> cmp = new ItemDateComparator();
            if (getSortOrder().equals("By Count")) {
                cmp = new ItemCountComparator();

            }
            if (getSortOrder().equals("By Word")) {
                cmp = new TitleComparator();
            }
            Collections.sort(selectedItems, cmp);
            // Read before the new adapter is set, so the list reopens at the row the user was
            // viewing.
            int firstPosition = listView.getFirstVisiblePosition();
            editing = false;


            // When the fragment is detached, the list is left as is and no UI is touched.
            if (getActivity() != null) {
                try {
                    refreshData(selectedItems);

                    adapter = new WordListAdapter(
                            getActivity(), (WordSettings[]) selectedItems.toArray(new WordSettings[selectedItems.size()]));
                    listView.setAdapter(adapter);
                    listView.setSelection(firstPosition);
                    hideEditViews();
                    ((BookmarkActivity) getActivity()).setEditMode(false);

                } catch (Exception e) {
                    // A failure during the rebuild is only printed. refreshWordLists below still
                    // runs.
                    e.printStackTrace();
                }
                ((BookmarkActivity) getActivity()).refreshWordLists();
            }
        }

        @Override
        protected String doInBackground(String... params) {

            return deleteInBackground(params);
        }

        @Override
        protected void onPostExecute(String s) {

            onDeleteFinished(s);
        }
    }

    /**
     * Calls markWordAction on the word in this fragment's list and saves the list under the same
     * name. It then rebuilds the adapter from the sorted words and keeps the first visible row.
     */
    public void addWordToList(String word) {
        WordList wordList = WordListManager.getInstance().getOrCreateList(wordListName);
        wordList.markWordAction(word);
        WordListManager.getInstance().saveListAs(wordListName, wordList);
        ArrayList selectedItems = (ArrayList) ((ArrayList) wordList.words).clone();


        // ItemDateComparator is the default; "By Count" selects ItemCountComparator and "By Word"
        // selects TitleComparator. For example, a preference of "By Word" sorts the rows
        // alphabetically through TitleComparator.
        Comparator<WordSettings> cmp = new ItemDateComparator();
        if (getSortOrder().equals("By Count")) {
            cmp = new ItemCountComparator();

        }
        if (getSortOrder().equals("By Word")) {
            cmp = new TitleComparator();
        }
        Collections.sort(selectedItems, cmp);
        int firstPosition = listView.getFirstVisiblePosition();


        refreshData(selectedItems);

        adapter = new WordListAdapter(
                getActivity(), (WordSettings[]) selectedItems.toArray(new WordSettings[selectedItems.size()]));
        listView.setAdapter(adapter);
        listView.setSelection(firstPosition);
    }

    /**
     * Entry point for the activity's edit toggle. Turning editing off also unchecks every row,
     * through updateEditBar(true).
     */
    public void setEditing(boolean editing) {
        this.editing = editing;

        updateEditBar(true);
        adapter.notifyDataSetChanged();
    }


    @SuppressWarnings("unchecked")
    private void reloadWordList(boolean clearSelection) {
        String file = wordListName;
        Log.d("text", "WordListFragment:" + wordListName);
        WordList list = WordListManager.getInstance().getOrCreateList(file);

        // Sorting a clone leaves the order of list.words unchanged.
        ArrayList<WordSettings> selectedItems = (ArrayList<WordSettings>) ((ArrayList) list.words).clone();
        Comparator<WordSettings> cmp = new ItemDateComparator();
        if (this.getSortOrder().equals("By Count")) {
            cmp = new ItemCountComparator();

        }
        if (this.getSortOrder().equals("By Word")) {
            cmp = new TitleComparator();
        }
        Collections.sort(selectedItems, cmp);
        refreshData(selectedItems);
        // The adapter is assigned before deselectAll and clearSelectionFlags, so those loops reset
        // the new rows rather than the old ones.
        adapter = new WordListAdapter(getActivity(), selectedItems.toArray(new WordSettings[0]));
        if (clearSelection)
            deselectAll();
        clearSelectionFlags();
        selectedWordsMap = new HashMap();
        this.listView.setAdapter(adapter);
        try {
            // getView stores this value each time it binds a word row. A missing or invalid value
            // falls back to 0.
            scrollPosition = DictBoxApp.getPreferencesJson().getInt(AppConstants.SCROLL_POSITION);
        } catch (JSONException e) {
            e.printStackTrace();
            scrollPosition = 0;
        }
        final int savedPosition = scrollPosition;
        View v = this.listView.getChildAt(0);
        // Pixel offset of the current top child. It is 0 when the list has no children yet, as on
        // first load.
        final int top = (v == null) ? 0 : v.getTop();
        // Delayed by 300 ms so the new adapter has laid out its rows before the position is
        // applied.
        this.listView.postDelayed(new Runnable() {

            @Override
            public void run() {
                listView.setSelectionFromTop(savedPosition, top);
            }
        }, 300);

    }

    /**
     * Returns the "SORTBY" preference. When the key is missing, it stores "By Date" and returns
     * that, so later calls find the key.
     */
    public String getSortOrder() {
        if (DictBoxApp.getPreferencesJson().has("SORTBY")) {
            return DictBoxApp.getPreferencesJson().optString("SORTBY");
        } else {
            try {
                DictBoxApp.getPreferencesJson().put("SORTBY", "By Date");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "By Date";
        }
    }

    /**
     * Resets starred on every WordEntry row and skips rows of any other type. With no adapter it
     * does nothing.
     */
    private void clearSelectionFlags() {
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof WordEntry) {
                WordEntry item = (WordEntry) adapter.getItem(i);
                item.starred = false;
            }
        }
    }

    /**
     * Unchecks WordEntry rows only. It does not notify the adapter, so callers redraw when needed.
     */
    private void deselectAll() {
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof WordEntry) {
                WordSettings item = (WordSettings) adapter.getItem(i);
                item.setEnabled(false);
            }
        }
    }

    /**
     * Checks every WordEntry row. Like deselectAll, it leaves the redraw to the caller.
     */
    private void selectAll() {
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof WordEntry) {
                WordSettings item = (WordSettings) adapter.getItem(i);
                item.setEnabled(true);
            }
        }
    }

    /**
     * In edit mode only select-all is shown; copy and delete appear later through showCopyViews,
     * once a row is checked. Outside edit mode all three buttons are hidden, and the rows are
     * unchecked when clearSelection is true.
     */
    private void updateEditBar(boolean clearSelection) {
        if (editing) {
            selectAllButton.setVisibility(View.VISIBLE);
        } else {
            hideEditViews();
            if (clearSelection) {
                deselectAll();
            }
        }

    }

    private void hideEditViews() {
        copyButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        selectAllButton.setVisibility(View.GONE);

    }

    /**
     * Shows copy and delete as soon as it finds one enabled WordEntry row, and hides both when
     * there is none. viewItem is only logged. With no adapter, the buttons keep their current
     * visibility.
     */
    private void showCopyViews(int viewItem) {
        Log.d("text", "showCopyTextView" + viewItem);
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof WordEntry) {
                WordSettings item = (WordSettings) adapter.getItem(i);
                if (item.isEnabled()) {
                    copyButton.setVisibility(View.VISIBLE);
                    deleteButton.setVisibility(View.VISIBLE);
                    return;
                }
            }
        }
        copyButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
    }

    /**
     * Static bridge that lets DeleteConfirmListener, in the same package, reach the private
     * showCopyViews.
     */
    static void showCopyViewsFor(WordListFragment fragment, int viewItem) {
        fragment.showCopyViews(viewItem);
    }

    /**
     * Calls getOfferConfig only when canShowFullAds returns false; otherwise it returns at once.
     */
    private void refreshData(ArrayList<WordSettings> arr){
        if (DictBoxApp.canShowFullAds()) {
            return;
        }

        DictBoxApp.getInstance().getOfferConfig();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must not be null: the fragment has to be created with a Bundle that holds
        // "wordlist". EDITING and FLASHCARD_PREVIEW_MODE default to false.
        wordListName = getArguments().getString("wordlist");
        if (getArguments().getString("HEADER_TITLE")!=null) {
            headerTitle = getArguments().getString("HEADER_TITLE");
        }
        editing = getArguments().getBoolean("EDITING", false);
        flashcardPreviewMode = getArguments().getBoolean("FLASHCARD_PREVIEW_MODE", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_wordlist, container, false);
        listView = (ListView) rootView.findViewById(R.id.history_list);
        // In flashcard preview, rows get no tap or long-press listeners, so edit mode cannot be
        // entered from the list.
        if (!flashcardPreviewMode) {
            listView.setOnItemClickListener(this);
            listView.setOnItemLongClickListener(this);
        }


        copyButton = (TextView) rootView.findViewById(R.id.btnCopy);

        copyButton.setVisibility(View.GONE);
        // The dialog reports the chosen target back through onItemSelected, because this fragment
        // is registered as its listener.
        copyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FragmentManager manager = getActivity().getSupportFragmentManager();
                CopyToWordListDialog copyDialog = new CopyToWordListDialog();
                copyDialog.sourceList = wordListName;
                copyDialog.setListener(WordListFragment.this);
                copyDialog.show(manager, "CopyToWordListDialog");

            }
        });
        deleteButton = (TextView) rootView.findViewById(R.id.btnDelete);
        deleteButton.setVisibility(View.GONE);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only Yes starts the delete; No just closes the dialog.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                deleteSelectedWords();
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:

                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.confirm_delete_selected_group)).setPositiveButton(getString(R.string.action_yes), dialogClickListener)
                        .setNegativeButton(getString(R.string.action_no), dialogClickListener).show();


            }
        });

        selectAllButton = (TextView) rootView.findViewById(R.id.btnSelectAll);
        selectAllButton.setVisibility(View.GONE);
        // Checks every row, redraws the list and hides select-all. showCopyViews then shows copy
        // and delete whenever the list holds a WordEntry row.
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectAll();
                adapter.notifyDataSetChanged();
                selectAllButton.setVisibility(View.GONE);
                showCopyViews(1);
            }
        });
        if (getActivity() != null) {
            useTint = ((BaseActivity) getActivity()).isNightMode();
        }
        // Must follow the findViewById calls above, because reloadWordList sets the list's adapter
        // and updateEditBar changes button visibility. updateEditBar(false) does not uncheck the
        // rows again, since reloadWordList(true) already did.
        reloadWordList(true);
        updateEditBar(false);

        return rootView;
    }

    /**
     * Cancels the task the activity is running, then registers this delete in its place before
     * starting it with no arguments.
     */
    private void deleteSelectedWords() {
        if (getActivity() != null) {
            ((BookmarkActivity) getActivity()).cancelRunningTask();
            DeleteWordsTask deleteTask = new DeleteWordsTask();
            ((BookmarkActivity) getActivity()).setRunningTask(deleteTask);
            AppUtils.executeTask(deleteTask, new String[0]);
        }
    }

    /**
     * Returns the checked WordEntry rows in adapter order. The items are the adapter's own
     * objects, not copies.
     */
    private List getSelectedWords() {
        List<WordSettings> selectedItems = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof WordEntry) {
                WordSettings item = (WordSettings) adapter.getItem(i);
                if (item.isEnabled()) {
                    selectedItems.add(item);
                }
            }
        }
        return selectedItems;
    }

    /**
     * The id is the current time in milliseconds. Two calls in the same millisecond share a key,
     * and the later position replaces the earlier one.
     */
    private long recordPosition(int position) {
        long recordId = System.currentTimeMillis();
        selectedWordsMap.put(recordId, position);
        return recordId;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the tapped word in the activity and passes the first visible row so the list can
        // be restored. Any exception, such as a failed cast, is printed and ignored.
        try {
            WordSettings item = (WordSettings) parent.getItemAtPosition(position);
            ((BookmarkActivity) getActivity()).openWord(item.getWord(), listView.getFirstVisiblePosition());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds a fixed array of entries. sortBy is read once in the constructor, so a changed sort
     * order needs a new adapter, as every rebuild in this fragment creates.
     */
    public class WordListAdapter extends BaseAdapter implements StringCallback {
        public WordSettings[] items;
        LayoutInflater inflater;
        Context context;
        String sortBy = "";
        /**
         * Gives DeleteClickListener and DeleteConfirmListener a path back to the owning fragment.
         */
        final WordListFragment fragment = WordListFragment.this;

        private class ItemViewHolder {

            TextView wordView;
            TextView detailView;
            ImageButton speakButton, menuButton;
            FrameLayout itemContainer;
            ImageButton actionButton;
            ProgressBar progressBar;
            CheckBox checkBox;
            ImageView imageView;
        }

        private class TemplateViewHolder {

            TemplateView templateView;

            public void bindTemplateView(View convertView) {
                this.templateView = ((TemplateView) convertView
                        .findViewById(R.id.template));
            }
        }

        public WordListAdapter(Context context, WordSettings[] items) {
            this.items = items;
            this.context = context;
            inflater = LayoutInflater.from(context);
            // items may be null, in which case getCount reports 0 rows.
            sortBy = getSortOrder();
        }

        @Override
        public int getCount() {
            if (items == null) {
                return 0;
            }
            return items.length;
        }

        @Override
        public void onResult(String word) {

            // Callback for the fetchMeaningAsync call in getView. It scans the visible rows for
            // the word and rebinds the first match in place by passing its current child view to
            // getView. For example, with first visible row 10 and a match at row 12, child 2 is
            // rebound. A word scrolled out of view is skipped and gets its meaning when it is
            // bound again.
            int firstVisiblePosition = listView.getFirstVisiblePosition();
            for (int i = firstVisiblePosition; i <= listView.getLastVisiblePosition(); i++) {
                // Skips positions outside the array, such as rows beyond items.length.
                if (i < 0 || i >= items.length) {
                    continue;
                }
                if (items[i].getWord().equals(word)) {
                    // This is the one we need to update.
                    View view = listView.getChildAt(i
                            - firstVisiblePosition);
                    listView.getAdapter().getView(i, view,
                            listView);
                    return;
                }
            }
        }

        public void toggleSelection(int position) {
            // Flips the row's checked state and updates the visibility of copy and delete.
            WordSettings item = items[position];
            if (item.isEnabled()) {
                item.setEnabled(false);
            } else {
                item.setEnabled(true);
            }
            showCopyViews(2);

        }

        @Override
        public Object getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id.
            return position;
        }

        @Override
        public int getItemViewType(int position) {

            // The view type is the entry's getSize(): 1 builds a word row and 2 an ad template
            // row. Any other value returns convertView as given.
            return items[position].getSize();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            switch (type) {
                case 1: {
                    final ItemViewHolder holder;
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.wordlist_list_item, parent, false);
                        holder = new ItemViewHolder();
                        holder.wordView = (TextView) convertView
                                .findViewById(R.id.list_item_text);
                        holder.detailView = (TextView) convertView
                                .findViewById(R.id.list_item_detail);
                        holder.speakButton = (ImageButton) convertView.findViewById(R.id.list_item_speaker);
                        holder.menuButton = (ImageButton) convertView.findViewById(R.id.list_item_menu);

                        holder.itemContainer = (FrameLayout) convertView.findViewById(R.id.listitem_container);
                        holder.checkBox = (CheckBox) convertView.findViewById(R.id.cbx_enable);
                        holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
                        holder.actionButton = (ImageButton) convertView.findViewById(R.id.btn_action);
                        holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar2);
                        convertView.setTag(holder);
                    } else {
                        // A recycled view may carry a TemplateViewHolder from an ad row; in that
                        // case a fresh word row is inflated instead.
                        if (convertView.getTag() instanceof ItemViewHolder) {
                            holder = (ItemViewHolder) convertView.getTag();
                        } else {
                            holder = new ItemViewHolder();
                            convertView = inflater.inflate(R.layout.wordlist_list_item, parent, false);
                            holder.wordView = (TextView) convertView
                                    .findViewById(R.id.list_item_text);
                            holder.detailView = (TextView) convertView
                                    .findViewById(R.id.list_item_detail);
                            holder.speakButton = (ImageButton) convertView.findViewById(R.id.list_item_speaker);
                            holder.menuButton = (ImageButton) convertView.findViewById(R.id.list_item_menu);

                            holder.itemContainer = (FrameLayout) convertView.findViewById(R.id.listitem_container);
                            holder.checkBox = (CheckBox) convertView.findViewById(R.id.cbx_enable);
                            holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
                            holder.actionButton = (ImageButton) convertView.findViewById(R.id.btn_action);
                            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar2);
                            convertView.setTag(holder);
                        }
                    }


                    final WordSettings entry = items[position];
                    final String word = entry.getWord();
                    // The listener is removed before setChecked, so setting a recycled row's state
                    // does not fire the previous entry's listener and change that entry's enabled
                    // flag.
                    holder.checkBox.setOnCheckedChangeListener(null);

                    if (entry.isEnabled()) {
                        holder.checkBox.setChecked(true);
                    } else {
                        holder.checkBox.setChecked(false);
                    }

                    holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            entry.setEnabled(isChecked);
                            showCopyViews(3);
                        }
                    });

                    if (editing) {
                        holder.checkBox.setVisibility(View.VISIBLE);
                    } else {
                        holder.checkBox
                                .setVisibility(View.GONE);
                    }

                    holder.wordView.setText(word);
                    // When sorting "By Count", a count above 1 is appended; a count of 3 shows as
                    // "apple (3)".
                    if (sortBy.equals("By Count")
                            && entry.getCount() > 1) {
                        holder.wordView.setText(word + " (" + entry.getCount()
                                + ")");

                    }
                    holder.wordView.setTypeface(holder.wordView
                            .getTypeface(), Typeface.BOLD);
                    holder.wordView.setTag(word);


                    // The detail text is chosen in this order: updatedAt with "<br/>" turned into
                    // line breaks, then the definition, then the cached meaning. If none exists,
                    // the text is left blank and fetched asynchronously.
                    holder.detailView.setVisibility(View.GONE);

                    if (!entry.getUpdatedAt().equals("")) {
                        holder.detailView
                                .setVisibility(View.VISIBLE);
                        holder.detailView
                                .setText(entry.getUpdatedAt().replace("<br/>", "\n"));
                    } else {
                        if (entry.getDefinition() != null
                                && entry.getDefinition().length() > 0) {
                            holder.detailView
                                    .setVisibility(View.VISIBLE);
                            holder.detailView
                                    .setText(entry.getDefinition());
                        } else {
                            if (DictionaryLookup.getInstance().hasCachedMeaning(word)) {
                                holder.detailView
                                        .setVisibility(View.VISIBLE);
                                holder.detailView.setText(
                                        DictionaryLookup.getInstance().getCachedMeaning(word));
                            } else {
                                holder.detailView
                                        .setVisibility(View.VISIBLE);
                                holder.detailView.setText("");
                                // After 300 ms the meaning is fetched only if the row is still
                                // visible, which skips rows that were scrolled past quickly. The
                                // result arrives in onResult.
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (position >= listView
                                                .getFirstVisiblePosition()
                                                && position <= listView
                                                .getLastVisiblePosition()) {
                                            DictionaryLookup.getInstance().fetchMeaningAsync(word, WordListAdapter.this);
                                        }

                                    }
                                }, 300);

                            }

                        }
                    }
                    DictionaryLookup.getInstance().getUserDict();
                    String path = ImageSearch.getThumbPath(word);
                    File imgFile = new File(path);
                    // The thumbnail is decoded from its file on every bind when the file exists;
                    // otherwise the image is hidden.
                    if (imgFile.exists()) {

                        Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                        holder.imageView.setImageBitmap(myBitmap);
                        holder.imageView.setVisibility(View.VISIBLE);
                    } else {
                        holder.imageView.setVisibility(View.GONE);
                    }


                    holder.menuButton.setVisibility(editing == true ? View.GONE : View.GONE);

                    // In night mode the action button's background is tinted grey.
                    if (useTint) {
                        Drawable drawable = holder.actionButton.getBackground();

                        drawable = DrawableCompat.wrap(drawable);
                        DrawableCompat.setTint(drawable, ContextCompat.getColor(context, R.color.greyDarkColor));
                        holder.actionButton.setBackground(drawable);

                    }


                    holder.actionButton.setVisibility(editing == true ? View.GONE : View.VISIBLE);

                    // While the entry is selected, a progress bar replaces the action button.
                    if (entry.isSelected()) {
                        holder.actionButton.setVisibility(View.GONE);
                        holder.progressBar.setVisibility(View.VISIBLE);

                    } else {
                        holder.actionButton.setVisibility(View.VISIBLE);
                        holder.progressBar.setVisibility(View.GONE);

                    }

                    // itemClickListener reads this position tag.
                    holder.actionButton.setTag(position);
                    holder.menuButton.setOnClickListener(new DeleteClickListener(this, word));

                    holder.actionButton.setOnClickListener(itemClickListener);

                    // Keeping the buttons non-focusable lets the row itself stay clickable, so
                    // ListView still delivers item clicks and long clicks.
                    holder.menuButton.setFocusable(false);
                    holder.actionButton.setFocusable(false);

                    try {
                        // Every bind saves the current first visible row, which reloadWordList
                        // reads to restore the scroll position.
                        DictBoxApp.getPreferencesJson().put(AppConstants.SCROLL_POSITION, listView.getFirstVisiblePosition());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }

                case 2:
                    if (convertView == null) {
                        final TemplateViewHolder templateHolder = new TemplateViewHolder();
                        convertView = inflater.inflate(R.layout.ad_template_view, parent, false);
                        templateHolder.bindTemplateView(convertView);
                        convertView.setTag(templateHolder);
                    } else {
                        TemplateViewHolder templateHolder;
                        // Same recycling check as for word rows: a view holding an ItemViewHolder
                        // is replaced by a fresh ad template.
                        if (convertView.getTag() instanceof TemplateViewHolder) {
                            templateHolder = (TemplateViewHolder) convertView.getTag();
                        } else {
                            templateHolder = new TemplateViewHolder();
                            convertView = inflater.inflate(R.layout.ad_template_view, parent, false);
                            templateHolder.bindTemplateView(convertView);
                            convertView.setTag(templateHolder);

                        }
                    }
                    DictBoxApp.getInstance().getOfferConfig();

                    break;
                default:
                    break;
            }


            return convertView;
        }
    }

    @Override
    public void onItemSelected(SortOption selectedProfile) {

        // Maps the option type to a target: 1 is the bookmark list, 2 the list named by listName,
        // 8 the remembered list and 4 the history list. Type 9 builds flashcards from the checked
        // words without copying. Other types do nothing.
        switch (selectedProfile.type) {
            case 1:
                copyWordsTo(WordListManager.getInstance().bookmarkList);
                break;
            case 2:
                copyWordsTo(WordListManager.getInstance().getOrCreateList(selectedProfile.listName));
                break;
            case 8:
                copyWordsTo(WordListManager.getInstance().rememberedList);
                break;
            case 4:
                copyWordsTo(WordListManager.getInstance().historyList);
                break;
            case 9: {
                BookmarkActivity activity = (BookmarkActivity) getActivity();
                activity.createFlashcards(getSelectedWords());

                break;
            }
        }
    }

    /**
     * Uses the same cancel-then-register sequence as deleteSelectedWords. The target is passed to
     * execute and read back as wordLists[0].
     */
    private void copyWordsTo(WordList wordList) {
        if (getActivity() != null) {
            ((BookmarkActivity) getActivity()).cancelRunningTask();
            CopyWordsTask copyTask = new CopyWordsTask();
            ((BookmarkActivity) getActivity()).setRunningTask(copyTask);
            AppUtils.executeTask(copyTask, new WordList[]{wordList});
        }
    }

    @Override
    public void onDismissed(String positionItem) {

    }

    @Override
    public void onItemCopied(SortOption selectedProfile) {

    }

    @Override
    public void onItemQueried(SortOption selectedProfile, String query) {

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A long press enters edit mode: it shows select-all, redraws so the checkboxes appear,
        // tells the activity and checks the pressed row. Returning true consumes the event, so
        // onItemClick does not also fire.
        editing = true;
        updateEditBar(true);
        adapter.notifyDataSetChanged();

        ((BookmarkActivity) getActivity()).enterEditMode();
        adapter.toggleSelection(position);
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ItemInfo itemInfo) {
        // Runs on the main thread. The event's sortOrder is compared with the ids from
        // recordPosition. If id 42 was stored for row 5, an event whose sortOrder is 42 clears row
        // 5's starred flag, provided row 5 still exists.
        if (selectedWordsMap != null && selectedWordsMap.containsKey(itemInfo.sortOrder)) {
            int position = (int) selectedWordsMap.get(itemInfo.sortOrder);
            if (adapter != null && position < adapter.getCount()) {
                if (adapter.getItem(position) instanceof WordEntry) {
                    WordEntry item = (WordEntry) adapter.getItem(
                            position);
                    item.starred = false;
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so events posted outside that window do not
        // reach this fragment.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When this page becomes visible, it reports itself to bookmarkActivity as the current
        // fragment. bookmarkActivity is a public field set from outside, and the call is skipped
        // while it is null.
        if (isVisibleToUser) {
            if (bookmarkActivity != null) {
                bookmarkActivity.setCurrentFragment(this);
            }
        }
    }
}
