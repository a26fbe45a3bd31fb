/*
 * Lists sort options and puts a check icon on the one whose title matches the stored sort order.
 * The order is read from the SORTBY preference once, when the adapter is built, so later changes
 * show only after sortOrder is reassigned.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.model.SortOption;

import java.util.List;

import org.json.JSONException;

public class SortOptionAdapter extends MixedContentAdapter {

    public String sortOrder;

    public SortOptionAdapter(List items) {
        super(items);
        sortOrder = loadSortOrder();


    }
    public String loadSortOrder()
	{
		// A missing key is filled with the default By Date, and the default is returned even if
		// the write fails.
		if(DictBoxApp.getPreferencesJson().has("SORTBY"))
		{
			return DictBoxApp.getPreferencesJson().optString("SORTBY");
		}
		else
		{
			try {
				DictBoxApp.getPreferencesJson().put("SORTBY","By Date");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return "By Date";
		}
		   
	}
    @Override
	public View getView(int position, View view, ViewGroup parent) {
       
        View rowView = view;
       
        if(view == null) {
           
            rowView = inflater.inflate(R.layout.simple_item, parent, false);
           
        }
       

        TextView titleTextView = (TextView) rowView.findViewById(R.id.list_item_text_view);
        ImageView icon = (ImageView) (rowView.findViewById(R.id.list_item_image));
       
        // Visibility is reset before the check because a recycled row may have been hidden for an
        // unselected option.
        icon.setVisibility(View.VISIBLE);

        if (((SortOption)items.get(position)).title.equals(sortOrder)) {
           
            icon.setImageResource(R.drawable.ic_check_box_black_24dp);
           
        } else {
           
            icon.setVisibility(View.GONE);
           
        }

         titleTextView.setText(((SortOption)items.get(position)).title);
       
        return rowView;
       
    }
    
}
