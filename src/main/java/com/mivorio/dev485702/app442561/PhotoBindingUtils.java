package com.mivorio.dev485702.app442561;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;

/** A photo grid cell: the item's thumbnail, with its title as the caption. */
public class PhotoBindingUtils extends ItemBindingUtils {
    @Override
    public void bind(View row, Cursor item, int placeholderResId, boolean showTitle) {
        // The image and the caption both come from the cursor's current row, so the cursor must
        // already be positioned on the item.
        bindImage((ImageView) row.findViewById(R.id.image), item, placeholderResId, "thumb", "media_link");
        bindTitle(row, item, showTitle);
    }
}
