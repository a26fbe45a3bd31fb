/*
 * Shows a dialog for one word with a short plain meaning and two buttons, each of which reports
 * the word to the ReminderListener, when one is set, and then dismisses. The word, listener and
 * highlight flag are plain fields read in onCreateView, so their setters must be called before the
 * dialog's view is created. onResume sizes the window to a fixed width and centers it.
 */
package app.bookmarks;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dalvifen.dictbox.AppConstants;
import com.dalvifen.dictbox.AppUtils;
import com.dalvifen.dictbox.DictionaryLookup;
import com.dalvifen.dictbox.R;

public class WordReminderDialog extends DialogFragment {
    ReminderListener listener;
    String word = "";
    TextView wordView;
    String dialogTag = "WordReminderAlertDialog";
    Button remindButton,laterButton;
    boolean highlightWord = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window features must be requested before the dialog's content is set, which has not yet
        // happened inside onCreateView.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        TextView title = (TextView) getDialog().findViewById(android.R.id.title);
        if (title != null) {
            title.setPadding(15,15,15,15);
            title.setGravity(Gravity.CENTER);
        }
        View root = inflater.inflate(R.layout.word_reminder_dialog, container, false);
        wordView = (TextView) root.findViewById(R.id.reminder_word);
        laterButton = (Button) root.findViewById(R.id.later_button);
        remindButton = (Button) root.findViewById(R.id.remind_button);
        remindButton.setText(getString(R.string.remind_me_when) + " " + AppConstants.APP_NAME);
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onLater(word);
                }
                dismiss();
            }
        });
        remindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRemind(word);
                }
                dismiss();
            }
        });
        wordView.setText(word);
        // A null or empty word skips the lookup and leaves the meaning view as inflated.
        if (word != null && word.length() > 0) {
            String meaning = DictionaryLookup.getInstance().getPlainMeaning(word);
            // Longer meanings are cut to their first 99 characters: a 150-character meaning shows
            // characters 0 to 98, while one of exactly 100 is kept whole.
            if (meaning.length() > 100) {
                meaning = meaning.substring(0, 99);
            }
            TextView meaningView = (TextView) root.findViewById(R.id.meaning);
            meaningView.setText(meaning);
        }

        if (highlightWord) {
            wordView.setTextColor(getResources().getColor(R.color.electic_blue_highlight));
        }
        return root;
    }

    @Override
    public void onResume() {
        Window window = getDialog().getWindow();
        int defaultWidth = (int)AppUtils.dpToPx(400.f);
        // Width is 300dp when AppUtils.deviceType is 0 and 400dp otherwise; the height wraps the
        // content.
        int width = AppUtils.deviceType == 0 ? (int)AppUtils.dpToPx(300.f) : defaultWidth;
        int height = LinearLayout.LayoutParams.WRAP_CONTENT;
        window.setLayout(width, height);
        window.setGravity(Gravity.CENTER);
        super.onResume();
    }

    public void setWord(String word) {
        this.word = word;
    }

    public void setListener(ReminderListener listener) {
        this.listener = listener;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlightWord = highlighted;
    }

    public interface ReminderListener {
        void onRemind(String word);
        void onLater(String word);
    }
}
