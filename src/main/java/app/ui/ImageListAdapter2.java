/*
 * Shows a list of image items as rows, each with a title and an icon fetched by URL through the
 * Universal Image Loader singleton. Each element of the raw list is cast to ImageItem when bound,
 * so the list must hold only that type. Rows are reused as passed in, since every row uses the
 * same layout.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.R;

import java.util.List;

public class ImageListAdapter2 extends BaseAdapter {

    List items;
    LayoutInflater inflater;
    Context context;

    public ImageListAdapter2(List items) {
       
        this.items = items;
        // Both the context and the inflater come from the application singleton rather than from a
        // caller, so the constructor takes only the list.
        this.context = DictBoxApp.getInstance().getApplicationContext();
        inflater = LayoutInflater.from(DictBoxApp.getInstance().getApplicationContext());
       
    }


    @Override
    public int getCount() {

        // A null list reports zero rows.
        return items == null ? 0: items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position itself, so ids shift when items are inserted or removed.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        View rowView = view;
       
        if(view == null) {
           
            rowView = inflater.inflate(R.layout.image_list_item, viewGroup, false);
           
        }
       

        TextView titleTextView = (TextView) rowView.findViewById(R.id.list_item_text_view1);
       
        titleTextView.setText(((com.dalvifen.dictbox.model.ImageItem) (items.get(position))).title);
       
        ImageView image_view = (ImageView) rowView.findViewById(R.id.image_view);
       
        // An empty url skips loading and clears any image left from a recycled row. A
        // null url would throw here.
        if (!((com.dalvifen.dictbox.model.ImageItem) (items.get(position))).iconUrl.equals("")) {
           
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(((com.dalvifen.dictbox.model.ImageItem) (items.get(position))).iconUrl, image_view);
           
        } else {
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().cancelDisplayTask(image_view);
            image_view.setImageDrawable(null);
        }
       
        return rowView;
       
    }

}
