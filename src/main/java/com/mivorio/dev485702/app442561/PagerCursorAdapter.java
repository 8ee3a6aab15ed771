package com.mivorio.dev485702.app442561;

import android.app.FragmentTransaction;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * One pager page a cursor row: each page is the fragment createFragment makes from its row, added
 * to the pager while the pager keeps it; only the page shown adds to the options menu.
 */
public abstract class PagerCursorAdapter extends PagerAdapter {
    private final FragmentManager fragmentManager;
    /**
     * Keys are the live fragments. getItem finds a position by a linear scan in insertion order.
     */
    private final Map<Object, Integer> fragmentPositions = new LinkedHashMap<>();
    private Cursor cursor;
    /**
     * One transaction gathers every add and remove of an update; finishUpdate commits it.
     */
    private FragmentTransaction transaction;
    private Fragment primary;

    public PagerCursorAdapter(Context context, FragmentManager fm) {
        // The context is not kept.
        fragmentManager = fm;
    }

    /** The page for the row the cursor is at; null when the row cannot be shown. */
    public abstract Fragment createFragment(Cursor cursor);

    /** Shows the rows of this cursor (none for null). */
    public void swapCursor(Cursor newCursor) {
        cursor = newCursor;
        // The default getItemPosition keeps existing pages in place, so only newly made pages read
        // the new cursor.
        notifyDataSetChanged();
    }

    public Cursor getCursor() {
        return cursor;
    }

    /** The live page at the position, or null when the pager keeps none there. */
    public Fragment getItem(int position) {
        for (Map.Entry<Object, Integer> entry : fragmentPositions.entrySet()) {
            // The Integer is unboxed, so positions match by value.
            if (entry.getValue() == position) {
                return (Fragment) entry.getKey();
            }
        }
        return null;
    }

    /** The live pages with their positions. */
    public Set<Map.Entry<Object, Integer>> getFragmentPositions() {
        return fragmentPositions.entrySet();
    }

    @Override
    public int getCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The pager asks only for positions below getCount, which is 0 while the cursor is null.
        cursor.moveToPosition(position);
        Fragment fragment = createFragment(cursor);
        // A null page is still returned; isViewFromObject and destroyItem accept null.
        if (fragment != null) {
            // Kept out of the options menu until setPrimaryItem makes it the shown page.
            fragment.setMenuVisibility(false);
            // Added by container id, so the container needs an id.
            transaction().add(container.getId(), fragment);
            fragmentPositions.put(fragment, position);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (object != null) {
            transaction().remove((Fragment) object);
            fragmentPositions.remove(object);
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (object != primary) {
            if (primary != null) {
                primary.setMenuVisibility(false);
            }
            primary = (Fragment) object;
            if (primary != null) {
                primary.setMenuVisibility(true);
            }
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            // Committed now, so page views exist when the pager checks isViewFromObject. Allowing
            // state loss lets an update after onSaveInstanceState still commit.
            transaction.commitNowAllowingStateLoss();
            transaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return object != null && ((Fragment) object).getView() == view;
    }

    private FragmentTransaction transaction() {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        return transaction;
    }
}
