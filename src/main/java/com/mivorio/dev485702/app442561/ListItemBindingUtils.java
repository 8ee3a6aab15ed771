package com.mivorio.dev485702.app442561;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;

/** A list row: the item's thumbnail as an icon, then its title, description and date. */
public class ListItemBindingUtils extends ItemBindingUtils {
    @Override
    public void bind(View row, Cursor item, int placeholderResId, boolean showTitle) {
        // The thumbnail is preferred; media_link is used only when the item has no thumb.
        bindImage((ImageView) row.findViewById(R.id.image), item, placeholderResId, "thumb", "media_link");
        bindText(row, item, showTitle);
    }
}
