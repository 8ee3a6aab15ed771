package android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

/** Stand-in for the support library's PagerAdapter: the pages a ViewPager shows. */
public abstract class PagerAdapter {
    ViewPager pager;

    public abstract int getCount();

    /** Creates the page at the position in the container; returns the object that stands for it. */
    public abstract Object instantiateItem(ViewGroup container, int position);

    public abstract void destroyItem(ViewGroup container, int position, Object object);

    /** Whether the view is the page the object stands for. */
    public abstract boolean isViewFromObject(View view, Object object);

    /** Before the pager changes its pages. */
    public void startUpdate(ViewGroup container) {
    }

    /** The page the user sees now. */
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
    }

    /** After the pager has changed its pages. */
    public void finishUpdate(ViewGroup container) {
    }

    /** Makes the pager build its pages anew. */
    public void notifyDataSetChanged() {
        if (pager != null) {
            // Rebuilds every page, unlike the support pager, which asks getItemPosition.
            pager.dataSetChanged();
        }
    }
}
