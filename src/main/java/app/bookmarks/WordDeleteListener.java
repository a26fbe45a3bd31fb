/*
 * Opens the confirmation prompt for one row's delete button, quoting that row's word; the item and
 * adapter it carries let WordDeleteConfirmListener reach the fragment once the user answers.
 */
package app.bookmarks;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.dalvifen.dictbox.WordSettings;

class WordDeleteListener implements View.OnClickListener {
    final WordSettings item;
    final BookmarkListFragment.WordAdapter adapter;
    final String word;

    WordDeleteListener(BookmarkListFragment.WordAdapter adapter, WordSettings item, String word) {
        this.adapter = adapter;
        this.item = item;
        this.word = word;
    }

    @Override
    public void onClick(View v) {
        // One listener instance serves both buttons and tells them apart by the button constant it
        // receives.
        DialogInterface.OnClickListener dialogClickListener = new WordDeleteConfirmListener(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(adapter.fragment.getActivity());
        builder.setMessage("This action can't be undone. Are you sure to delete '" + word + "'?").setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();
    }
}
