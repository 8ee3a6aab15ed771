package com.mivorio.dev485702.app442561;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows a feed item (the current row of a cursor over the item table) in the views of a row
 * layout; each kind of row layout has its own subclass.
 */
public abstract class ItemBindingUtils {
    /**
     * Holds at most 64 images, counted per entry rather than by bytes, shared by every row.
     */
    private static final LruCache<String, Bitmap> IMAGES = new LruCache<>(64);
    /**
     * A cached pool makes threads as fetches need them.
     */
    private static final ExecutorService IMAGE_LOADER = Executors.newCachedThreadPool();

    /** Shows the cursor's current item in the row; the placeholder stands in for a missing image. */
    public abstract void bind(View row, Cursor item, int placeholderResId, boolean showTitle);

    /** The value of the first of the columns that the item fills, or null when it fills none. */
    protected static String getString(Cursor item, String... columns) {
        for (String column : columns) {
            int index = item.getColumnIndex(column);
            // An empty value counts as missing, so the next column is tried.
            if (index >= 0 && item.getString(index) != null && !item.getString(index).isEmpty()) {
                return item.getString(index);
            }
        }
        return null;
    }

    protected static void bindTitle(View row, Cursor item, boolean showTitle) {
        TextView title = (TextView) row.findViewById(R.id.title);
        title.setText(getString(item, "title"));
        title.setVisibility(showTitle ? View.VISIBLE : View.GONE);
    }

    /**
     * The title, how long ago the item was published, and its description (else its summary,
     * else its content) as plain text.
     */
    @SuppressWarnings("deprecation")
    protected static void bindText(View row, Cursor item, boolean showTitle) {
        bindTitle(row, item, showTitle);
        String published = getString(item, "pubdate");
        // When no date results, the date is left blank.
        Date date = published == null ? null : DateFormatter.parseDate(published);
        ((TextView) row.findViewById(R.id.date)).setText(date == null ? "" : DateFormatter.formatRelative(date, new Date()));
        // Html.fromHtml leaves U+FFFC where images were; these become spaces before trimming.
        String text = getString(item, "description", "summary", "content");
        ((TextView) row.findViewById(R.id.description)).setText(text == null ? "" : Html.fromHtml(text).toString().replace('\uFFFC', ' ').trim());
    }

    /**
     * Shows the image at the first of the columns the item has, fetched in the background; the
     * placeholder until it comes, or for good when there is none.
     */
    protected static void bindImage(final ImageView image, Cursor item, int placeholderResId, String... columns) {
        final String address = getString(item, columns);
        Bitmap loaded = address == null ? null : IMAGES.get(address);
        // The tag records which address the view shows now, so a view reused for another item
        // ignores the earlier fetch.
        image.setTag(address);
        if (loaded != null) {
            image.setImageBitmap(loaded);
            return;
        }
        image.setImageResource(placeholderResId);
        // Every uncached bind starts its own fetch, even when one for the same address is running.
        if (address != null) {
            IMAGE_LOADER.execute(() -> {
                try (InputStream in = new URL(address).openStream()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    // An image that does not decode leaves the placeholder.
                    if (bitmap != null) {
                        image.post(() -> {
                            // Cached even if the view has moved on, so the next bind of this
                            // address finds it.
                            IMAGES.put(address, bitmap);
                            // Set only while the view still shows this address.
                            if (address.equals(image.getTag())) {
                                image.setImageBitmap(bitmap);
                            }
                        });
                    }
                } catch (IOException e) {
                    // the placeholder stays
                }
            });
        }
    }
}
