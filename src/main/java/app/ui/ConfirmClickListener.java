/*
 * Handles the answer to the delete confirmation dialog: on the positive button it passes the site
 * name and URL held by the owning DeleteClickListener to the adapter's delete listener, if one is
 * set, and does nothing otherwise.
 */
package app.ui;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {
    final DeleteClickListener deleteListener;

    ConfirmClickListener(DeleteClickListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // -1 is the positive ("Yes") button
        if (which == -1 && this.deleteListener.adapter.listener != null) {
            this.deleteListener.adapter.listener.onDelete(this.deleteListener.siteName, this.deleteListener.siteUrl);
        }
    }
}
