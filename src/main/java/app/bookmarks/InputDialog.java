/*
 * Shows a single-line text prompt in a dialog and hands the entered text to a listener, using an
 * integer mode to pick the callback. Callers configure it through the setters before showing it.
 * onCreateView reads mode, text, context, excluded and showKeyboard once, while it builds the
 * view. The mode drives both the labels chosen in updateLabels and the callback fired by the
 * confirm button. onResume then sizes and centers the window.
 */
package app.bookmarks;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.dalvifen.dictbox.AppUtils;
import com.dalvifen.dictbox.R;

import java.util.List;

public class InputDialog extends DialogFragment {

    /**
     * Each mode has one callback: mode 0 calls onWordAdded, mode 1 calls onGroupAdded and mode 2
     * calls onRenamed.
     */
    public interface InputListener {
        void onGroupAdded(String name);

        void onWordAdded(String name);

        void onRenamed(String name, boolean isGroup, List excluded);
    }

    Context context;
    String title = "";
    String text = "";
    String buttonText = "";
    /**
     * 0 adds a word, 1 adds a group and 2 renames; any other value leaves the title and button
     * text empty, and the confirm button then only dismisses.
     */
    int mode = 0;
    InputListener listener;
    EditText input;
    /**
     * Passed unchanged to onRenamed in mode 2 and not read in the other modes.
     */
    List excluded;
    boolean showKeyboard = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before setTitle so the window title comes from the current mode rather than the
        // empty default.
        this.updateLabels();
        getDialog().getWindow().setTitle(this.title);
        final TextView tv = (TextView) getDialog().findViewById(android.R.id.title);
        if (tv != null) {
            // This padding is in raw pixels, not dp.
            tv.setPadding(15, 15, 15, 15);
            tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }

        View view = inflater.inflate(R.layout.dialog_new_group, container, false);
        this.input = (EditText) view.findViewById(R.id.editText);
        this.input.setText(this.text);
        Button button = (Button) view.findViewById(R.id.button);
        button.setText(this.buttonText);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    String value = input.getText().toString();
                    // With a listener set, empty text keeps the dialog open and calls nothing, so
                    // the user can keep typing; whitespace-only text still passes this check.
                    if (!value.equals("")) {
                        switch (mode) {
                            case 0:
                                listener.onWordAdded(value);
                                break;
                            case 1:
                                listener.onGroupAdded(value);
                                break;
                            case 2:
                                // Always passes true as the group flag, along with the list given
                                // to setExcluded.
                                listener.onRenamed(value, true, excluded);
                                break;
                        }
                        dismiss();
                    }
                } else {
                    // Without a listener the button just closes the dialog, whatever the text.
                    dismiss();
                }
            }
        });
        Button cancel = (Button) view.findViewById(R.id.cancel_button);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        Context context = this.context;
        // The keyboard is requested only when setContext supplied a context and
        // setShowKeyboard(true) was called; input is already assigned above, and showKeyboard
        // depends on it.
        if (context != null && this.showKeyboard) {
            this.showKeyboard(context);
        }
        return view;
    }

    private void updateLabels() {
        switch (this.mode){
            case 0:
                this.title = getString(R.string.add_word2);
                this.buttonText = getString(R.string.add);
                break;
            case 1:
                this.title = getString(R.string.add_group);
                // Mode 1 labels the button with the group_name string instead of add.
                this.buttonText = getString(R.string.group_name);
                break;
            case 2:
                // Mode 2 reuses the mode 0 title and button labels.
                this.title = getString(R.string.add_word2);
                this.buttonText = getString(R.string.add);
                break;
        }
    }
    private void showKeyboard(final Context context) {
        // Focus is taken first so that the delayed showSoftInput call targets a focused EditText.
        this.input.requestFocus();
        // add a small delay before showing keyboard.
        this.input.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(InputDialog.this.input, 0);
            }
        }, 100);
    }

    public void setShowKeyboard(boolean show) {
        this.showKeyboard = show;
    }

    public void onResume() {
        Window window = getDialog().getWindow();
        float width = 400;
        if (AppUtils.deviceType == 0) {
            width = 300;
        }
        // dp converts to pixels, giving 300 dp when deviceType is 0 and 400 dp otherwise.
        width = AppUtils.dp(width);
        float height = AppUtils.dp(400);
        // -2 is WRAP_CONTENT, so the height follows the content; the 17 below is Gravity.CENTER.
        window.setLayout((int) width, -2);
        window.setGravity(17);
        super.onResume();
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        return super.show(transaction, tag);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setExcluded(List excluded) {
        this.excluded = excluded;
    }

    /**
     * Sets the text prefilled in the field; it only takes effect if called before the view is
     * created.
     */
    public void setText2(String text) {
        this.text = text;
    }

    public void setListener(InputListener listener) {
        this.listener = listener;
    }
}
