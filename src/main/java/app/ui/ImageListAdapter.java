/*
 * Shows local image files, one per row, decoding each path from disk with BitmapFactory every time
 * a row is bound. Rows reuse an ImageHolder stored as the view tag. A path that does not exist or
 * cannot be decoded leaves the row's image empty, and the progress bar is hidden once each bind
 * finishes.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dalvifen.dictbox.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.util.List;

public class ImageListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private DisplayImageOptions options;
    /**
     * File paths as strings; getView casts each element to String, and a null list counts as
     * empty.
     */
    private List paths;

    static class ImageHolder {
        ImageView image;
        ProgressBar progress;

        ImageHolder() {
        }
    }

    public ImageListAdapter(Context _context, List _paths) {
        context = _context;
        paths = _paths;
        inflater = LayoutInflater.from(_context);
        options = new DisplayImageOptions.Builder().showImageOnLoading(com.dalvifen.dictbox.R.drawable.img_loading).showImageForEmptyUri(com.dalvifen.dictbox.R.drawable.img_empty).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    /**
     * Returns null when the file is missing or decoding throws; BitmapFactory.decodeFile also
     * returns null for a file it cannot decode, and callers handle every null the same way. The
     * image is decoded at full size, without sampling or caching.
     */
    public Bitmap loadBitmap(String url) {
        try {
            File path = new File(url);
            if (!path.exists()) {
                return null;
            }
            return BitmapFactory.decodeFile(path.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int getCount() {
        // A null path list yields zero rows, so getView is never asked for a position.
        if (paths != null) {
            return paths.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        if (paths != null) {
            return paths.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(com.dalvifen.dictbox.R.layout.row_image, parent, false);
            holder = new ImageHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.progress = (ProgressBar) convertView.findViewById(com.dalvifen.dictbox.R.id.progress);
            convertView.setTag(holder);
        } else {
            holder = (ImageHolder) convertView.getTag();
        }
        // Decoding runs synchronously on every bind, including when the user scrolls back to a row
        // already seen.
        Bitmap bitmap = loadBitmap((String) paths.get(position));
        // When decoding fails, the recycled row is cleared of its previous image and progress state.
        if (bitmap != null) {
            holder.image.setImageBitmap(bitmap);
        } else {
            holder.image.setImageDrawable(null);
        }
        holder.progress.setVisibility(View.GONE);
        return convertView;
    }
}
