/*
 * Lists word lists as SortOption rows, marks the one whose listName matches the selected name with
 * a green tick, and reports delete-icon taps by position to an ItemClickListener. The selected
 * name comes from PREF_WORD_LIST in the preferences JSON, defaulting to History, and is cached
 * until refreshSelectedList runs again.
 */
package app.ui;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.AppConstants;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.model.SortOption;

import java.util.List;

import org.json.JSONException;

public class WordListAdapter extends MixedContentAdapter {
	ItemClickListener listener;
    /**
     * Shared by every row's delete icon. The row position is read from the icon's tag, set in
     * getView, and passed on only when a listener is set.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int listPos = (Integer) view.getTag();
			if (listener != null) {
				listener.onItemClick2(listPos);
			}
		}
	};
    /**
     * When the key is absent, History is written into the preferences JSON and returned, so later
     * calls read it back.
     */
    public String getWordListName() {
        if (DictBoxApp.getPreferencesJson().has(AppConstants.PREF_WORD_LIST)) {
            return DictBoxApp.getPreferencesJson().optString(AppConstants.PREF_WORD_LIST);
        } else {
            try {
                DictBoxApp.getPreferencesJson().put(AppConstants.PREF_WORD_LIST, "History");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "History";
        }
    }
	public WordListAdapter(List userDefList) {
		super(userDefList);
		selectedListName = getWordListName();
        Log.d("TAG", "wordListNotification" + selectedListName);
    }


	public String selectedListName;
	
	/**
	 * Call this after the selected list changes, since getView compares against the cached value.
	 */
	public void refreshSelectedList() {
		selectedListName = getWordListName();
	}
	public interface ItemClickListener {
		void onItemClick2(int position);
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Views are reused without a type check, so every child is looked up and reset on each
		// bind.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_text_delete_textbox_icon, parent, false);

		}

		TextView txtName = (TextView) convertView.findViewById(R.id.textView1);

        ImageView imgIcon = (ImageView) convertView.findViewById(R.id.imageView1);
		// Reset to visible first because a recycled row may have been hidden; rows that are not
		// selected hide it again below.
		imgIcon.setVisibility(View.VISIBLE);

		ImageView deleteIcon = (ImageView) convertView.findViewById(R.id.deleteIcon);
		deleteIcon.setOnClickListener(this.clickListener);

		// The position tag tells the shared clickListener which row was tapped. It must be set on
		// each bind because rows are recycled.
		deleteIcon.setTag(position);
		
		if (((SortOption) items.get(position)).listName.equals(selectedListName)) {
			imgIcon.setImageResource(R.drawable.ic_tick_cicle_green);
		} else {
			imgIcon.setVisibility(View.GONE);
		}
		
		txtName.setText(((SortOption) items.get(position)).title);
		return convertView;
	}
	
	public void setOnItemClickListener(ItemClickListener listener) {
		this.listener = listener;
	}
	
}
