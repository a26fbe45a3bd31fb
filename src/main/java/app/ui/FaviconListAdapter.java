/*
 * Lists saved sites, with each row showing the site's name, its URL, an optional delete button and
 * a favicon fetched by Universal Image Loader. Rows keep their child views in a SiteHolder stored
 * as the view tag, so recycled rows skip findViewById. Deleting goes through a chain: every bind
 * attaches a DeleteClickListener carrying that row's name and URL, which asks for confirmation and
 * then calls the OnDeleteListener set through setListener. A null site array counts as empty in
 * getCount and getItem.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.model.SiteItem;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.net.MalformedURLException;
import java.net.URL;

public class FaviconListAdapter extends BaseAdapter {
    /**
     * Receives confirmed deletions; it may stay null, and then a confirmed delete does nothing. It
     * is package-visible so that ConfirmClickListener can reach it.
     */
    OnDeleteListener listener;
    /**
     * Read on each bind, so a change takes effect only when rows are bound again.
     */
    public boolean showDelete;
    private Context context;
    private LayoutInflater inflater;
    private DisplayImageOptions options;
    private SiteItem[] sites;
    /**
     * Static accessor that DeleteClickListener uses to get the context for its dialog.
     */
    static Context getContext(FaviconListAdapter adapter) {
        return adapter.context;
    }

    static class SiteHolder {
        ImageButton deleteButton;
        ImageView icon;
        TextView title;
        TextView url;

        SiteHolder() {
        }
    }

    public interface OnDeleteListener {
        void onDelete(String siteName, String siteUrl);
    }

    public FaviconListAdapter(Context _context, SiteItem[] _sites) {
        context = _context;
        sites = _sites;
        inflater = LayoutInflater.from(_context);
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.img_loading).showImageForEmptyUri(R.drawable.img_empty).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    /**
     * Builds a favicon address at the site root from only the protocol and host, dropping any
     * port, path and query; an https page on host h with any path gives https, then ://h, then
     * /favicon.ico. A malformed URL logs the exception and yields an empty string, which is then
     * handed to the image loader.
     */
    private String faviconUrl(String url) {
        String result;
        try {
            URL u = new URL(url);
            result = u.getProtocol() + "://" + u.getHost() + "/favicon.ico";
        } catch (MalformedURLException e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }

    public void setListener(OnDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        if (sites != null) {
            return sites.length;
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        if (sites != null) {
            return sites[position];
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SiteHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_word_favicon, parent, false);
            holder = new SiteHolder();
            holder.title = (TextView) convertView.findViewById(R.id.siteName);
            holder.url = (TextView) convertView.findViewById(R.id.url);
            holder.icon = (ImageView) convertView.findViewById(R.id.favicon);
            holder.deleteButton = (ImageButton) convertView.findViewById(R.id.deleteButton);
            convertView.setTag(holder);
        } else {
            holder = (SiteHolder) convertView.getTag();
        }
        // Unlike getCount, this assumes sites is non-null; a ListView requests only positions
        // below getCount, which is 0 when sites is null.
        SiteItem site = sites[position];
        String siteName = site.name();
        String siteUrl = site.url();
        holder.title.setText(site.name());
        holder.url.setText(site.url());
        if (showDelete) {
            holder.deleteButton.setVisibility(View.VISIBLE);
        } else {
            holder.deleteButton.setVisibility(View.GONE);
        }
        // A fresh listener is attached on every bind, so a recycled button always deletes the site
        // its row now shows, not the one the row was first built for.
        holder.deleteButton.setOnClickListener(new DeleteClickListener(this, siteName, siteUrl));
        // The favicon loads asynchronously; only the failure callback does anything.
        ImageLoader.getInstance().displayImage(faviconUrl(site.url()), holder.icon, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                // On any load failure, the generic placeholder replaces whatever the loader had
                // shown.
                holder.icon.setImageResource(R.drawable.favicon_placeholder);
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap loadedImage) {
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
            }
        });
        return convertView;
    }
}
