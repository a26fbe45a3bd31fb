package com.dalvifen.dictbox.service;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;

/**
 * The floating meaning popup of ServiceFloating: a Dialog that reports every touch it dispatches
 * to a listener, so the service can move the popup window.
 */
public class MeaningDialog extends Dialog {

    public interface DialogTouchListener {
        void onDialogTouch(MotionEvent event);
    }

    private DialogTouchListener dialogTouchListener;

    public MeaningDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public void setDialogTouchListener(DialogTouchListener listener) {
        this.dialogTouchListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (dialogTouchListener != null) {
            dialogTouchListener.onDialogTouch(event);
        }
        return super.dispatchTouchEvent(event);
    }
}
