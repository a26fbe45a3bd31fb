/*
 * Dialog that edits the note stored for one word in the notes word list, saves it back to that
 * list's file and tells an optional listener. setWord, setContext, setListener and setAutoFocus
 * must be called before the dialog is shown, since onCreateView reads their values.
 */
package app.bookmarks;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvifen.dictbox.AppUtils;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.WordEntry;
import com.dalvifen.dictbox.WordListManager;

import java.util.HashMap;
import java.util.Map;

import androidx.fragment.app.DialogFragment;

public class NoteEditDialog extends DialogFragment {
    NoteSaveListener listener;
    String defaultTitle = "Notes";
    String word = "";
    EditText input1;
    Context context;
    boolean autoFocus = false;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
		// The title joins the notes label with the quoted word, so an unset word leaves empty
		// quotes.
		getDialog().getWindow().setTitle(getString(R.string.notes) + " '" + word + "'");
		TextView title = getDialog().findViewById(android.R.id.title);
		if (title != null) {
			title.setPadding(15, 15, 15, 15);
			title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		}
        View v = inflater.inflate(
            R.layout.dialog_with_list, container, false);
        input1 = v.findViewById(R.id.input1);
        
		// Stored notes keep line breaks as <br/>
		WordEntry wordEntry = WordListManager.getInstance().notesList.findWordByWord(word);
		if (wordEntry!=null) {
			// The saved note is read from getUpdatedAt, and its <br/> tags become newlines for
			// editing; a<br/>b shows as two lines.
			String notes = wordEntry.getUpdatedAt().replace("<br/>", "\n");
			input1.setText(notes);
		}
		
		Button btnOk = v.findViewById(R.id.btn_ok);
		btnOk.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					String notes = input1.getText().toString();
					// An empty box saves nothing and only closes the dialog, so any stored note
					// stays as it was.
					if (!notes.equals("")) {
						Map<String, String> m = new HashMap<>();
						// Newlines are stored as <br/>, the reverse of the load step, while the
						// listener gets the text with its newlines.
						m.put("notes",notes.replace("\n","<br/>"));
						WordListManager.getInstance().notesList.recordLookupWithAction(word, null, false, false, m, new HashMap<String, String>());
						WordListManager.getInstance().notesList.saveToFile(true);

						if (listener != null) {
							listener.onNoteSaved(word, notes);
						}
					}
					dismiss();
				}
			});

		Button btnCancel = v.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					dismiss();
				}
			});

        if (context != null && autoFocus) {
            focusInputLater(context);
        }
        
        return v;
    }

    /**
     * Focus is taken at once, but the keyboard request is posted to run 100 ms later on the
     * input's queue.
     */
    private void focusInputLater(final Context ctx) {
        input1.requestFocus();
        input1.postDelayed(new Runnable() {
				@Override
				public void run() {
					InputMethodManager keyboard = (InputMethodManager) ctx
						.getSystemService(Context.INPUT_METHOD_SERVICE);
					keyboard.showSoftInput(input1, 0);
				}
			}, 100);
    }

	@Override
	public void onResume() {
		Window window = getDialog().getWindow();
		float width = AppUtils.dpToPx(400);
		// Width is 400 dp, or 300 dp when AppUtils.screenType is 0; height wraps the content.
		if (AppUtils.screenType == 0) {
			width = AppUtils.dpToPx(300);
		}
		window.setLayout((int) width, WindowManager.LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.CENTER);
		super.onResume();
	}
	
	/**
	 * Receives the word and the note text as typed, with newlines.
	 */
	public interface NoteSaveListener {
		public void onNoteSaved(String word, String note);
	}

	public void setContext(Context context) {
		this.context = context;
	}


	public void setListener(NoteSaveListener listener) {
		this.listener = listener;
	}


	public void setAutoFocus(boolean autoFocus) {
		this.autoFocus = autoFocus;
	}

	
	public void setWord(String word) {
		this.word = word;
	}
	
	
}
