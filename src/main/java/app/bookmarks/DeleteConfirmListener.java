/*
 * Handles the answer to the dialog opened by DeleteClickListener. On Yes it hands the stored word
 * to the owning fragment's addWordToList, which records an action on the word, saves and rebuilds
 * the list, and then updates the copy and delete buttons. No and every other button do nothing.
 */
package app.bookmarks;

import android.content.DialogInterface;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final DeleteClickListener listener;


    DeleteConfirmListener(DeleteClickListener deleteClickListener) {
        this.listener = deleteClickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                this.listener.adapter.fragment.addWordToList(this.listener.word);
                WordListFragment.showCopyViewsFor(this.listener.adapter.fragment, 4);
                return;
            case DialogInterface.BUTTON_NEGATIVE:
                return;
            default:
                return;
        }
    }
}
