/*
 * Renders one list that mixes section labels, text rows and a native ad, and picks the layout from
 * the type field of each ListItem. Type 1 is a label. Types 2 to 6 are plain text rows, and type 6
 * is drawn bold in the primary light color. Type 7 hosts a TemplateView filled with the ad given
 * to setNativeAd. Each kind keeps its views in its own holder class, stored as the row's tag, and
 * a recycled row is reused only when that tag matches the kind needed.
 */
package app.ui;

import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.R;

import java.util.List;

import nativead.NativeAdStyle;

public class MixedItemAdapter extends BaseAdapter  {

    List items;
    LayoutInflater inflater;
    /**
     * Stays null until set; while it is null, ad rows are inflated but left without ad content.
     */
    private NativeAd nativeAd;

    public MixedItemAdapter(List items) {
       
        this.items = items;
        inflater = LayoutInflater.from(DictBoxApp.getInstance().getApplicationContext());
       
    }

    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    @Override
    public int getCount() {

        return items == null ? 0: items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemViewType(int position) {
        // Each element must be a ListItem; its type field is both the view type and the switch key
        // in getView.
        return ((com.dalvifen.dictbox.model.ListItem)items.get(position)).type;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        int itemViewType = getItemViewType(position);
        switch (itemViewType) {
            case 1:
            {
                View rowView = view;
                MixedItemAdapter.LabelHolder holder = null;
                if (view == null) {
                    holder = new MixedItemAdapter.LabelHolder();
                    rowView = inflater.inflate(R.layout.label_layout, viewGroup, false);

                    holder.textView = rowView.findViewById(R.id.title);
                    rowView.setTag(holder);

                } else {
                    // A recycled row may have been built for another kind of item, so its tag is
                    // checked; any other holder leads to a fresh label layout.
                    if (view.getTag() instanceof MixedItemAdapter.LabelHolder) {
                        holder = (MixedItemAdapter.LabelHolder) view.getTag();
                    } else {
                        holder = new MixedItemAdapter.LabelHolder();
                        rowView = inflater.inflate(R.layout.label_layout, viewGroup, false);

                        holder.textView = rowView.findViewById(R.id.title);
                        rowView.setTag(holder);
                    }


                }
                // Label text comes from the same ListItem text field that the text rows use.
                holder.textView.setText(((com.dalvifen.dictbox.model.ListItem)items.get(position)).text);
                return rowView;
            }

            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            {
                View rowView = view;
                MixedItemAdapter.TextHolder holder = null;
                if (view == null) {
                    rowView = inflater.inflate(R.layout.content_simple_layout, viewGroup, false);
                    holder = new MixedItemAdapter.TextHolder();

                    holder.textView = rowView.findViewById(R.id.title);
                    rowView.setTag(holder);


                } else {
                    if (view.getTag() instanceof MixedItemAdapter.TextHolder) {
                        holder = (MixedItemAdapter.TextHolder) view.getTag();
                    }else {
                        rowView = inflater.inflate(R.layout.content_simple_layout, viewGroup, false);
                        holder = new MixedItemAdapter.TextHolder();

                        holder.textView = rowView.findViewById(R.id.title);
                        rowView.setTag(holder);
                    }


                }
                // Color and typeface are set in both branches, so a recycled row that last showed
                // a type 6 item does not keep its bold highlight.
                if (itemViewType == 6)
                {
                    holder.textView.setTextColor(ResourcesCompat.getColor(DictBoxApp.getInstance().getResources(),R.color.colorPrimaryLight, null));
                    holder.textView.setTypeface(Typeface.DEFAULT_BOLD);
                }
                else {
                    holder.textView.setTextColor(ResourcesCompat.getColor(DictBoxApp.getInstance().getResources(),R.color.textColorTitleLight, null));
                    holder.textView.setTypeface(Typeface.DEFAULT);
                }

                holder.textView.setText(((com.dalvifen.dictbox.model.ListItem)items.get(position)).text);

                return rowView;
            }

            case 7:
            {
                View rowView = view;
                NativeAdHolder holder = null;
                if (view == null) {

                    holder = new NativeAdHolder();
                    rowView = inflater.inflate(R.layout.native_ads, viewGroup, false);
                    holder.bind(rowView);
                    rowView.setTag(holder);


                } else {
                    if (view.getTag() instanceof NativeAdHolder) {
                        holder = (NativeAdHolder) view.getTag();
                    }
                    else {
                        holder = new NativeAdHolder();
                        rowView = inflater.inflate(R.layout.native_ads, viewGroup, false);
                        holder.bind(rowView);
                        rowView.setTag(holder);
                    }


                }

                // Style and ad are applied again on every bind, so each type 7 row shows the same
                // ad object.
                if (nativeAd != null) {

                    // Alpha is zero, so the template's main background is fully transparent.
                    ColorDrawable background = new ColorDrawable(0x00FFFFFF);
                    NativeAdStyle styles =
                            new NativeAdStyle.NativeAdStyleBuilder()
                                    .withMainBackgroundColor(background)
                                    .build();

                    TemplateView template = holder.templateView;
                    template.setStyles(styles);
                    template.setNativeAd(nativeAd);

                }

                return rowView;
            }

            // Unknown types return the passed view without binding anything.
            default:
            {
                return view;
            }

        }


    }
    /**
     * Keeps the ad row's TemplateView, which bind finds once when the row is inflated.
     */
    private class NativeAdHolder {

        TemplateView templateView;

        public void bind(View view) {
            templateView = (TemplateView) view.findViewById(R.id.my_template);



        }
    }
    /**
     * LabelHolder and TextHolder have the same field but are separate classes, so the instanceof
     * tag checks in getView can tell a label row from a text row.
     */
    private class LabelHolder {
        TextView textView;
    }

    private class TextHolder {
        TextView textView;
    }
}
