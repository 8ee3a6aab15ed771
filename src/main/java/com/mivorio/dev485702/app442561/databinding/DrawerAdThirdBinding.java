/*
 * Keeps typed references to the views of a drawer layout: a drawer root, a coordinator, a
 * background image, banner scrim, spacer, divider and container views, a content layout and two
 * view stubs. The constructor maps the inflated tree into a 10-slot array once and fixes every
 * field from it. The layout has no variables or observed fields, so the only binding state is one
 * dirty flag. invalidateAll sets that flag and requests a rebind, and executeBindings clears it
 * and runs the bindings of whichever stubs have been inflated.
 */
package com.mivorio.dev485702.app442561.databinding;

import android.databinding.ViewDataBinding;
import android.databinding.ViewStubProxy;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.Space;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mivorio.dev485702.app442561.R;

public final class DrawerAdThirdBinding extends ViewDataBinding {

    public final ViewStubProxy appBarStub;
    public final ImageView backgroundImage;
    public final FrameLayout bannerAdContainer;
    public final View bannerDivider;
    public final View bannerScrim;
    public final Space bannerScrimStart;
    public final LinearLayout contentAdLayout;
    public final DrawerLayout drawerLayout;
    public final CoordinatorLayout coordinatorLayout;
    public final ViewStubProxy musicControlsStub;
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps view resource ids to slots 2 through 9 of the bindings array, so the size 10 given to
     * mapBindings must stay above the highest slot.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    /**
     * Nonzero means a binding pass is pending; the starting -1 is replaced by 0x1 when the
     * constructor calls invalidateAll.
     */
    private long mDirtyFlags = -1;
    static {
        sViewsWithIds.put(R.id.background_image, 2);
        sViewsWithIds.put(R.id.app_bar, 3);
        sViewsWithIds.put(R.id.music_controls, 4);
        sViewsWithIds.put(R.id.bannerScrimStart, 5);
        sViewsWithIds.put(R.id.bannerScrim, 6);
        sViewsWithIds.put(R.id.bannerDivider, 7);
        sViewsWithIds.put(R.id.bannerAdStaticContainer, 8);
        sViewsWithIds.put(R.id.contentAdLayout, 9);
    }
    public DrawerAdThirdBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // Zero observed slots, since nothing in this layout is observable, so onFieldChange never
        // receives a slot.
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds);
        // Slots 0 and 1 are not in the id table, so mapBindings fills them from the layout's
        // binding tags, which are cleared below once read.
        appBarStub = new ViewStubProxy((ViewStub) bindings[3]);
        // The back reference lets the stub's binding, once inflated, be attached to this binding;
        // executeBindings later reads it through appBarStub.binding.
        appBarStub.containingBinding = this;
        this.backgroundImage = (ImageView) bindings[2];
        this.bannerAdContainer = (FrameLayout) bindings[8];
        this.bannerDivider = (View) bindings[7];
        this.bannerScrim = (View) bindings[6];
        this.bannerScrimStart = (Space) bindings[5];
        this.contentAdLayout = (LinearLayout) bindings[9];
        this.drawerLayout = (DrawerLayout) bindings[0];
        this.drawerLayout.setTag(null);
        this.coordinatorLayout = (CoordinatorLayout) bindings[1];
        this.coordinatorLayout.setTag(null);
        musicControlsStub = new ViewStubProxy((ViewStub) bindings[4]);
        musicControlsStub.containingBinding = this;
        // Ties the root view to this binding so a lookup from the view returns it.
        setRootTag(root);
        // Marks the binding dirty so the first binding pass runs after construction.
        this.invalidateAll();
    }

    @Override
    public boolean setVariable(int localFieldId, Object variable) {
        return true;
    }

    @Override
    public void executeBindings() {
        synchronized(this) {
            // The flag is cleared under the lock before the stub bindings run, so a rebind
            // requested during that work sets it again instead of being lost.
            mDirtyFlags = 0;
        }
        // The stub binding stays null until the stub is inflated, so an uninflated stub is skipped
        // rather than dereferenced.
        if (this.appBarStub.binding != null) {
            executeBindingsOn(this.appBarStub.binding);
        }
        if (this.musicControlsStub.binding != null) {
            executeBindingsOn(this.musicControlsStub.binding);
        }
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Only this binding's own flag is checked, and any nonzero value, including the
            // starting -1, counts as pending.
            if(mDirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    @Override
    public boolean onFieldChange(int localFieldId, int fieldId) {
        // No fields are observed, so a change notification never causes a rebind.
        return false;
    }
}
