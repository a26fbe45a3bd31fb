/*
 * Delete-button handler for one site row that captures that site's name and URL when the row is
 * bound and, on click, opens a Yes/No confirmation dialog; ConfirmClickListener reads these fields
 * back to report the deletion.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;

class DeleteClickListener implements View.OnClickListener {
    final FaviconListAdapter adapter;
    final String siteName;
    final String siteUrl;

    DeleteClickListener(FaviconListAdapter adapter, String siteName, String siteUrl) {
        this.adapter = adapter;
        this.siteName = siteName;
        this.siteUrl = siteUrl;
    }

    @Override
    public void onClick(View v) {
        // Both dialog buttons share this one listener, which acts only when the positive button is
        // pressed.
        ConfirmClickListener confirmListener = new ConfirmClickListener(this);
        new AlertDialog.Builder(FaviconListAdapter.getContext(this.adapter)).setMessage("This action can't be undone. Are you sure to delete '" + this.siteName + "'?").setPositiveButton("Yes", confirmListener).setNegativeButton("No", confirmListener).show();
    }
}
