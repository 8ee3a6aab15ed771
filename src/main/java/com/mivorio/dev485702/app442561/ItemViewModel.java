/*
 * Backs a drawer row through data binding: the title comes from the entry, there is never a
 * subtitle or description, and a tap asks the activity to open the entry's screen.
 */
package com.mivorio.dev485702.app442561;

import android.databinding.BaseObservable;
import android.view.View;

/** What a drawer row shows and does: the entry's title, and a tap opens the entry. */
public class ItemViewModel extends BaseObservable {
    private final MivorioActivity activity;
    private final ItemData item;

    public ItemViewModel(MivorioActivity activity, ItemData item) {
        this.activity = activity;
        this.item = item;
    }

    public String getTitle() {
        return item.title;
    }

    public CharSequence getSubtitle() {
        return null;
    }

    public CharSequence getDescription() {
        return null;
    }

    public boolean isTitleVisible() {
        return true;
    }

    public boolean isSubtitleVisible() {
        return false;
    }

    /**
     * Opens the entry the binding passes in, not the one this model holds.
     */
    public void onClick(View view, ItemData data) {
        activity.openScreen(data.className);
    }

    public boolean onLongClick(View view, ItemData data) {
        // False leaves the long press unconsumed.
        return false;
    }
}
