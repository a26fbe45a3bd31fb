/*
 * Shows a confirmation dialog when a word row's menu button is tapped. One DeleteConfirmListener
 * handles both Yes and No, and it reads the adapter and word stored here.
 */
package app.bookmarks;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import app.bookmarks.WordListFragment.WordListAdapter;

class DeleteClickListener implements View.OnClickListener {
    final WordListAdapter adapter;
    final String word;

    DeleteClickListener(WordListAdapter wordListAdapter, String str) {
        this.adapter = wordListAdapter;
        this.word = str;
    }

    @Override
    public void onClick(View v) {
        DialogInterface.OnClickListener dialogClickListener = new DeleteConfirmListener(this);
        // The dialog is built on the activity of the fragment that owns the adapter, so that
        // fragment must be attached when the button is tapped.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.adapter.fragment.getActivity());
        builder.setMessage("This action can't be undone. Are you sure to delete '" + this.word + "'?").setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener).show();
    }
}
