/*
 * Fills one list row from a view model, an observable icon colour and the row's item data. The row
 * is a clickable root with title, subtitle and description text and a tinted icon. setVariable and
 * the change callbacks only OR bits into one shared dirty mask under the lock and request a
 * rebind. executeBindings then takes and clears that mask, reads only the values whose masks it
 * hits, and writes them to the views. Clicks on the root pass through generated listener objects
 * into onClick and onLongClick, which hand the current item data to the current view model.
 */
package com.mivorio.dev485702.app442561.databinding;

import android.databinding.ObservableInt;
import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import com.mivorio.dev485702.app442561.ItemData;
import com.mivorio.dev485702.app442561.ItemViewModel;
import com.mivorio.dev485702.app442561.R;
import com.mivorio.dev485702.app442561.TintableImageView;

/**
 * Binds one list row. Dirty bits: 0x1 is the whole view model, 0x20 to 0x200 are its single
 * properties, 0x2 is observed slot 1, 0x4 is the icon colour, 0x10 is the item data, and 0x400 is
 * a full refresh.
 */
public final class ItemRowBinding extends ViewDataBinding implements
        android.databinding.generated.callback.OnClickListener.Listener,
        android.databinding.generated.callback.OnLongClickListener.Listener {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        // The guideline is the only view found by id, at slot 5 of the 6-slot array; slots 0 to 4
        // come from layout binding tags, which the constructor clears after reading.
        sViewsWithIds.put(R.id.guideline, 5);
    }
    public final Guideline guideline;
    private final View.OnClickListener clickListener;
    private final View.OnLongClickListener longClickListener;
    public final TextView titleView;
    public final TextView subtitleView;
    public final TintableImageView icon;
    public final ConstraintLayout root;
    public final TextView descriptionView;
    private ItemViewModel viewModel;
    private ObservableInt iconColor;
    private int position;
    private ItemRowBinding childBinding;
    /**
     * The starting -1 never survives construction, because invalidateAll replaces it with 0x400.
     */
    private long mDirtyFlags = -1;
    private ItemData itemData;
    public ItemRowBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // 3 is the number of observed slots. Slot 0 is the view model, slot 2 is the icon colour,
        // and slot 1 maps to bit 0x2.
        super(bindingComponent, root, 3);
        final Object[] bindings = mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds);
        this.guideline = (Guideline) bindings[5];
        this.titleView = (TextView) bindings[4];
        this.titleView.setTag(null);
        this.subtitleView = (TextView) bindings[3];
        this.subtitleView.setTag(null);
        this.icon = (TintableImageView) bindings[1];
        this.icon.setTag(null);
        this.root = (ConstraintLayout) bindings[0];
        this.root.setTag(null);
        this.descriptionView = (TextView) bindings[2];
        this.descriptionView.setTag(null);
        setRootTag(root);
        // The listeners are built once here, but they are attached to the root only in a pass
        // whose mask has 0x400.
        this.clickListener = new android.databinding.generated.callback.OnClickListener(this);
        this.longClickListener = new android.databinding.generated.callback.OnLongClickListener(this);
        this.invalidateAll();
    }

    @Override
    public boolean setVariable(int localFieldId, Object variable) {
        // Variable ids are the generated BR constants.
        boolean variableSet = true;
        if (9 == localFieldId) {
            // Observes the new view model in slot 0 in place of the previous one, so its property
            // changes arrive at onFieldChange case 0.
            updateRegistration(0, (ItemViewModel) variable);
            this.viewModel = (ItemViewModel) variable;
            synchronized(this) {
                mDirtyFlags |= 0x1L;
            }
            // Tells anything observing this binding that variable 9 changed, before the rebind is
            // queued.
            notifyPropertyChanged(9);
            super.requestRebind();
        }
        else if (36 == localFieldId) {
            childBinding = (ItemRowBinding) variable;
        }
        else if (4 == localFieldId) {
            updateRegistration(2, (ObservableInt) variable);
            this.iconColor = (ObservableInt) variable;
            synchronized(this) {
                mDirtyFlags |= 0x4L;
            }
            notifyPropertyChanged(4);
            super.requestRebind();
        }
        else if (14 == localFieldId) {
            // The cast unboxes the value, so a null throws NullPointerException and a value that
            // is not an Integer throws ClassCastException.
            this.position = (int) variable;
        }
        else if (50 == localFieldId) {
            itemData = (ItemData) variable;
            synchronized(this) {
                mDirtyFlags |= 0x10L;
            }
            notifyPropertyChanged(50);
            super.requestRebind();
        }
        else {
            // Returning false tells the caller this layout has no variable with that id.
            variableSet = false;
        }
        return variableSet;
    }

    /**
     * Maps a view model property id to its own bit. Id 0 means the whole object changed and sets
     * 0x1, which every view model mask includes.
     */
    private boolean markViewModelDirty(int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        // Example: property id 28 sets 0x20, and among the masks in executeBindings only the
        // description mask 0x421 contains 0x20, so only the description text is reloaded.
        if (fieldId == 28) {
            synchronized(this) {
                mDirtyFlags |= 0x20L;
            }
            return true;
        }
        if (fieldId == 10) {
            synchronized(this) {
                mDirtyFlags |= 0x40L;
            }
            return true;
        }
        if (fieldId == 22) {
            synchronized(this) {
                mDirtyFlags |= 0x80L;
            }
            return true;
        }
        if (fieldId == 38) {
            synchronized(this) {
                mDirtyFlags |= 0x100L;
            }
            return true;
        }
        if (fieldId == 3) {
            synchronized(this) {
                mDirtyFlags |= 0x200L;
            }
            return true;
        }
        // Any other property id sets no bit and returns false, so no rebind is requested.
        return false;
    }

    private boolean markSecondFieldDirty(int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    private boolean markIconColorDirty(int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onFieldChange(int localFieldId, int fieldId) {
        // localFieldId is the slot number given to updateRegistration; slot 0 holds the view model
        // and slot 2 the icon colour.
        switch (localFieldId) {
            case 0 :
                return markViewModelDirty(fieldId);
            case 1 :
                return markSecondFieldDirty(fieldId);
            case 2 :
                return markIconColorDirty(fieldId);
        }
        return false;
    }

    @Override
    public void executeBindings() {
        long dirtyFlags;
        synchronized(this) {
            // Taking and clearing the mask under one lock means a change that arrives during this
            // pass sets fresh bits for the next pass rather than being wiped.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // 0x404 is the icon colour bit plus full refresh. Without either, the tint stays as it is.
        final long iconColorDirty = dirtyFlags & 0x404L;
        // A dirty colour with no ObservableInt set applies tint 0.
        final int iconColorGet = (iconColorDirty != 0 && iconColor != null) ? iconColor.value : 0;
        // Each mask is its property bit plus 0x400 and 0x1. For example, title uses 0x601 = 0x400
        // | 0x200 | 0x1, so property id 3, a new view model, or a full refresh each reload the
        // title.
        final java.lang.String viewModelGetTitle = ((dirtyFlags & 0x601L) != 0 && (viewModel != null)) ? viewModel.getTitle() : null;
        final int viewModelGetSubtitleVisibility =
                (dirtyFlags & 0x441L) != 0 ? ((viewModel != null) ? viewModel.isSubtitleVisible() : false) ? View.VISIBLE : View.GONE : 0;
        final int viewModelGetTitleVisibility =
                (dirtyFlags & 0x501L) != 0 ? ((viewModel != null) ? viewModel.isTitleVisible() : false) ? View.VISIBLE : View.GONE : 0;
        final CharSequence viewModelGetDescription = ((dirtyFlags & 0x421L) != 0 && (viewModel != null)) ? viewModel.getDescription() : null;
        final CharSequence viewModelGetSubtitle = ((dirtyFlags & 0x481L) != 0 && (viewModel != null)) ? viewModel.getSubtitle() : null;
        // Each write is guarded by the same mask as its read, so the null and 0 fallbacks reach a
        // view only when that view is actually dirty.
        if ((dirtyFlags & 0x501L) != 0) {
            this.titleView.setVisibility(viewModelGetTitleVisibility);
        }
        if ((dirtyFlags & 0x601L) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.titleView, viewModelGetTitle);
        }
        if ((dirtyFlags & 0x441L) != 0) {
            this.subtitleView.setVisibility(viewModelGetSubtitleVisibility);
        }
        if ((dirtyFlags & 0x481L) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.subtitleView, viewModelGetSubtitle);
        }
        if (iconColorDirty != 0) {
            TintableImageView.setTintColor(this.icon, iconColorGet);
        }
        // Listeners are installed only on a full refresh; swapping the view model does not
        // reinstall them, and it need not, since onClick reads this.viewModel when the click
        // happens.
        if ((dirtyFlags & 0x400L) != 0) {
            this.root.setOnClickListener(clickListener);
            this.root.setOnLongClickListener(longClickListener);
        }
        if ((dirtyFlags & 0x421L) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.descriptionView, viewModelGetDescription);
        }
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // The mask is set to exactly 0x400 rather than ORed, and every mask in executeBindings
            // includes 0x400, so the next pass rewrites all views and reattaches the listeners.
            mDirtyFlags = 0x400L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Only this row's own mask is checked; item data changes set 0x10, which also counts
            // as pending.
            if(mDirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    // Listener Stub Implementations
    @Override
    public final void onClick(View callbackArg_0) { ItemViewModel viewModel = this.viewModel;

            ItemData itemData = this.itemData;
        // Without a view model, the click is dropped.
        final boolean viewModelIsAttached = (viewModel != null);
        if (viewModelIsAttached) {
            viewModel.onClick(callbackArg_0, itemData);
        }
    }
    @Override
    public final boolean onLongClick(View callbackArg_0) { ItemViewModel viewModel = this.viewModel;

            ItemData itemData = this.itemData;
        final boolean viewModelIsAttached = (viewModel != null);
        // Without a view model, long click returns false, so the event is left unconsumed for
        // other handlers.
        return viewModelIsAttached ? viewModel.onLongClick(callbackArg_0, itemData) : false;
    }
}
