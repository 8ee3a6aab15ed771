package com.mivorio.dev485702.app442561;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;

/** A wide card: the item's large image, its title and date over it, its description below. */
public class WideCardBindingUtils extends ItemBindingUtils {
    @Override
    public void bind(View row, Cursor item, int placeholderResId, boolean showTitle) {
        // The image comes from the media_link and thumb columns; the base class decides how it
        // uses them.
        bindImage((ImageView) row.findViewById(R.id.image), item, placeholderResId, "media_link", "thumb");
        bindText(row, item, showTitle);
    }
}
