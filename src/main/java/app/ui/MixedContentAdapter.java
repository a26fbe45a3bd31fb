/*
 * Renders a list of SortOption items whose type picks both the row layout and the row's icon: type
 * 11 rows show a native ad in a TemplateView, and every other row shows a title with an icon. For
 * types 1, 2 and 8, the icon is a star that is on when the current query word is in the matching
 * word list. Callers set query and the ad before the list is drawn, because getView reads both at
 * bind time. Each row kind keeps its own holder in the view tag, and a recycled view of the other
 * kind is replaced by a newly inflated one.
 */
package app.ui;

import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.model.SortOption;
import nativead.NativeAdStyle;

import java.util.List;

public class MixedContentAdapter extends BaseAdapter {
    /**
     * Word whose membership in the word lists decides each star; empty by default.
     */
    public String query = "";
    protected List items;
    protected LayoutInflater inflater;
    /**
     * Null until setNativeAd is called; ad rows bound before then are not given an ad or styles.
     */
    private NativeAd nativeAd;

    private class NativeAdHolder {
        TemplateView adView;

        public void bind(View convertView) {
            adView = (TemplateView) convertView.findViewById(R.id.adView);
        }
    }

    private class RowHolder {
        ImageView icon;
        TextView title;
    }

    public MixedContentAdapter(List _list) {
        items = _list;
        // Uses the application context, so the adapter can be built without an activity.
        inflater = LayoutInflater.from(DictBoxApp.getInstance().getApplicationContext());
    }

    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    @Override
    public int getCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // view type 11 is a native ad row
        if (getItemViewType(position) == 11) {
            NativeAdHolder holder;
            if (convertView == null) {
                holder = new NativeAdHolder();
                view = inflater.inflate(R.layout.row_ad, parent, false);
                holder.bind(view);
                view.setTag(holder);
            } else if (convertView.getTag() instanceof NativeAdHolder) {
                holder = (NativeAdHolder) convertView.getTag();
                view = convertView;
            } else {
                holder = new NativeAdHolder();
                view = inflater.inflate(R.layout.row_ad, parent, false);
                holder.bind(view);
                view.setTag(holder);
            }
            if (nativeAd != null) {
                // Styles are rebuilt and applied on every bind of an ad row, followed by the ad
                // itself.
                NativeAdStyle styles = new NativeAdStyle.NativeAdStyleBuilder()
                        .withMainBackgroundColor(new ColorDrawable(16777215))
                        .build();
                holder.adView.setStyles(styles);
                holder.adView.setNativeAd(nativeAd);
            }
        } else {
            RowHolder holder;
            if (convertView == null) {
                holder = new RowHolder();
                view = inflater.inflate(R.layout.row_simple, parent, false);
                holder.title = (TextView) view.findViewById(R.id.title);
                holder.icon = (ImageView) view.findViewById(R.id.icon);
                view.setTag(holder);
            } else if (convertView.getTag() instanceof RowHolder) {
                holder = (RowHolder) convertView.getTag();
                view = convertView;
            } else {
                holder = new RowHolder();
                view = inflater.inflate(R.layout.row_simple, parent, false);
                holder.title = (TextView) view.findViewById(R.id.title);
                holder.icon = (ImageView) view.findViewById(R.id.icon);
                view.setTag(holder);
            }
            // Visibility is reset first, because a recycled row may come from a type 3 or 6 item
            // whose icon was hidden.
            holder.icon.setVisibility(View.VISIBLE);
            // Type 1 checks the bookmark list, type 2 the list named by the item's listName, and
            // type 8 the remembered list; types 3 and 6 hide the icon.
            switch (((SortOption) items.get(position)).type) {
                case 1:
                    if (WordListManager.getInstance().bookmarkList.containsWord(query)) {
                        holder.icon.setImageResource(R.drawable.star_on);
                        break;
                    } else {
                        holder.icon.setImageResource(R.drawable.star_off);
                        break;
                    }
                case 2:
                    // The list is fetched through getOrCreateList by the item's own listName, not
                    // by the query.
                    WordList wordList = WordListManager.getInstance().getOrCreateList(((SortOption) items.get(position)).listName);
                    if (wordList.containsWord(query)) {
                        holder.icon.setImageResource(R.drawable.star_on);
                    } else {
                        holder.icon.setImageResource(R.drawable.star_off);
                    }
                    break;
                case 3:
                case 6:
                    holder.icon.setVisibility(View.GONE);
                    break;
                case 8:
                    if (WordListManager.getInstance().rememberedList.containsWord(query)) {
                        holder.icon.setImageResource(R.drawable.star_on);
                        break;
                    } else {
                        holder.icon.setImageResource(R.drawable.star_off);
                        break;
                    }
            }
            holder.title.setText(((SortOption) items.get(position)).title);
        }
        return view;
    }

    /**
     * Returns the raw SortOption type; getView compares it with 11 to choose an ad row or a simple
     * row.
     */
    @Override
    public int getItemViewType(int position) {
        return ((SortOption) items.get(position)).type;
    }
}
