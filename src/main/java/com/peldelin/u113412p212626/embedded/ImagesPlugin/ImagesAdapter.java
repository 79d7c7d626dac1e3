/*
 * Shows the gallery items in a grid and fills their image cache in the background. setCachePath
 * starts one thread that downloads each uncached item's URL into the cache folder, sets the item's
 * path and posts a refresh; getView then decodes that path or falls back to the no_image drawable.
 * The item list is shared between that thread and getView. setImageSize should come before the
 * grid asks for views, since every cell takes that size.
 */
package com.peldelin.u113412p212626.embedded.ImagesPlugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.peldelin.u113412p212626.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * The gallery grid's adapter. Downloads the images into the cache folder and, once all are there,
 * writes cache.data (the item list) and cache.md5 (the widget's md5), which ImagesPlugin reads to
 * reuse the cache.
 */
public class ImagesAdapter extends BaseAdapter {

    private Context context = null;
    private ArrayList<ImageItem> items = null;
    private int imageWidth = 0;
    private int imageHeight = 0;
    /**
     * Bound to the looper of the thread that builds the adapter, so the download thread's refresh
     * posts run on that thread.
     */
    private Handler handler = new Handler();

    public ImagesAdapter(Context context, ArrayList<ImageItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setImageSize(int width, int height) {
        this.imageWidth = width;
        this.imageHeight = height;
    }

    /**
     * Downloads, off the main thread, each image that has no cached file yet.
     */
    public void setCachePath(final String cachePath, final String widgetMD5) {
        new Thread() {
            @Override
            public void run() {
                // Any failed download clears this, and then neither cache file is written, so a
                // partial cache is not recorded as complete.
                boolean complete = true;
                for (int i = 0; i < items.size(); i++) {
                    ImageItem item = items.get(i);
                    // An item whose cached file still exists is skipped; a path that points to a
                    // deleted file is downloaded again.
                    if (item.path.length() > 0 && new File(item.path).exists()) {
                        continue;
                    }
                    // Files are named by list position: for example, the third item goes to
                    // image-2.
                    File file = new File(cachePath, "image-" + i);
                    try {
                        InputStream in = new URL(item.url).openStream();
                        try {
                            OutputStream out = new FileOutputStream(file);
                            try {
                                byte[] buffer = new byte[8192];
                                int count;
                                while ((count = in.read(buffer)) > 0) {
                                    out.write(buffer, 0, count);
                                }
                            } finally {
                                out.close();
                            }
                        } finally {
                            in.close();
                        }
                        // The path is set only after the file is fully written and closed, so
                        // getView does not pick up a partly written file.
                        item.path = file.getAbsolutePath();
                        handler.post(new Runnable() {
                            public void run() {
                                notifyDataSetChanged();
                            }
                        });
                    } catch (Exception e) {
                        Log.w("ImagesAdapter", e);
                        complete = false;
                    }
                }
                if (complete) {
                    try {
                        // The item list, now holding the cached paths, is written first; if that
                        // throws, cache.md5 is not written at all.
                        ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(cachePath + "/cache.data"));
                        oos.writeObject(items);
                        oos.close();
                        FileWriter md5 = new FileWriter(cachePath + "/cache.md5");
                        md5.write(widgetMD5);
                        md5.close();
                    } catch (Exception e) {
                        Log.w("ImagesAdapter", e);
                    }
                }
            }
        }.start();
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused when it is an ImageView. Its size and scale type are set again
        // because setImageSize may have changed them.
        ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
        imageView.setLayoutParams(new GridView.LayoutParams(imageWidth, imageHeight));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Bitmap bitmap = null;
        // An empty path means the image is not cached yet; a path that fails to decode also leaves
        // bitmap null and shows no_image.
        if (items.get(position).path.length() > 0) {
            bitmap = BitmapFactory.decodeFile(items.get(position).path);
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageResource(R.drawable.no_image);
        }
        return imageView;
    }
}
