/*
 * Handles the answer to a row's delete prompt: Yes asks the owning fragment to remove that item's
 * word, subtitle and source from the stored list and then refreshes its action bar, and No does
 * nothing.
 */
package app.bookmarks;

import android.content.DialogInterface;

class WordDeleteConfirmListener implements DialogInterface.OnClickListener {
    final WordDeleteListener owner;

    WordDeleteConfirmListener(WordDeleteListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                owner.adapter.fragment.addWord(owner.item.getWord(), owner.item.getSubtitle(), owner.item.getSource());
                owner.adapter.fragment.updateButtons();
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                break;
        }
    }
}
