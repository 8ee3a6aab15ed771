/*
 * Shows feed items as a swipeable photo pager. The inner PhotoPagerAdapter turns each cursor row
 * into an RSSPhotoContentFragment, choosing the image URL, a summary and a relative date.
 * readExtras decides which menu options (wallpaper, download, captions) exist, and
 * onPrepareOptionsMenu removes the others. The activity keeps one captionsVisible flag: the
 * captions menu item flips it and pushes it to every fragment the adapter tracks, and the page
 * scroll and selection callbacks reapply it to visible pages. A single Volley ImageLoader is
 * created lazily in createAdapter and handed to every fragment.
 */
package com.mivorio.dev485702.app442561;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.util.Date;
import java.util.Map;

public class RSSPhotoContentActivity extends RSSContentActivity implements ViewPager.OnPageChangeListener {
    /**
     * Created on the first createAdapter call and reused afterwards, so a rebuilt adapter shares
     * the same request queue and the BitmapUtils image cache.
     */
    private ImageLoader imageLoader;
    private boolean showWallpaperOption = false;
    private boolean showDownloadOption = false;
    /**
     * showCaptionsOption decides whether the captions menu item exists at all; captionsVisible is
     * the current toggle state and starts equal to it.
     */
    private boolean showCaptionsOption = true;
    private boolean captionsVisible = true;

    @Override
    protected final ViewPager createPager() {
        return (VolleyImageViewPager) findViewById(R.id.pager);
    }

    @Override
    protected final PagerCursorAdapter createAdapter() {
        // The null check keeps one loader per activity instance even if the superclass asks for a
        // new adapter more than once.
        if(imageLoader == null) {
            RequestQueue requestQueue = Volley.newRequestQueue(this);
            imageLoader = new ImageLoader(requestQueue, BitmapUtils.getImageCache());
        }
        return new PhotoPagerAdapter(this, getSupportFragmentManager(), imageLoader);
    }

    @Override
    protected final void readExtras(Bundle extras) {
        if(extras != null) {
            showWallpaperOption = extras.getBoolean("PHOTO_WALLPAPER", false);
            showDownloadOption = extras.getBoolean("PHOTO_DOWNLOAD", false);
            showCaptionsOption = extras.getBoolean("PHOTO_TEXT", true);
            captionsVisible = showCaptionsOption;
            // Also writes the fragment's static default, so pages built from here on start with
            // captions hidden when the option is off.
            RSSPhotoContentFragment.captionsVisible = showCaptionsOption;
        }
    }

    @Override
    protected int getDetailOverridesResId() {
        // Only the two unpinned detail styles are swapped for their pinned counterparts; any other
        // style from the superclass is returned unchanged.
        int resId = super.getDetailOverridesResId();
        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
            resId = R.style.DetailOverrides_PinnedNoImage;
        }
        return resId;
    }

    @Override
    protected final int getOptionsMenuResId() {
        return R.menu.photo_feed_content_options_menu;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected boolean isParentReachable() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // createPager casts the result of findViewById, so pager is null when the layout has no
        // R.id.pager view, and the margin step is skipped.
        if(pager != null) {
            //16dp
            int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
            // applyDimension scales 16dp by the screen density and the cast truncates it, e.g. 32
            // px at density 2.0 or 24 px at 1.5. This is the gap shown between neighbouring photos
            // while swiping.
            pager.setPageMargin(pageMargin);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.captions:
                pager.getCurrentItem();
                // The flag is flipped once, then applied with animation to every fragment the
                // adapter has recorded. Entries whose position is null are skipped.
                captionsVisible = !captionsVisible;
                for (Map.Entry<Object, Integer> entry : pagerAdapter.getFragmentPositions()) {
                    Integer position = entry.getValue();
                    Object fragment = entry.getKey();
                    if (fragment instanceof RSSPhotoContentFragment && position != null) {
                        ((RSSPhotoContentFragment) fragment).setCaptionsVisible(captionsVisible, true);
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (menu != null) {
            if (!showWallpaperOption) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
            // Saving goes through DownloadManager, which the fragment needs and which exists only
            // from Gingerbread on, so the item is dropped below that level even when the option is
            // enabled.
            if (!showDownloadOption || Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                menu.removeItem(R.id.save_to_gallery);
            }
            // This runs on every menu preparation, so fragments the adapter has tracked since the
            // last pass are also forced to hide captions, without animation.
            if (!showCaptionsOption) {
                menu.removeItem(R.id.captions);
                for (Map.Entry<Object, Integer> entry : pagerAdapter.getFragmentPositions()) {
                    Integer position = entry.getValue();
                    Object fragment = entry.getKey();
                    if (fragment instanceof RSSPhotoContentFragment && position != null) {
                        ((RSSPhotoContentFragment) fragment).setCaptionsVisible(false, false);
                    }
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    public final class PhotoPagerAdapter extends PagerCursorAdapter {
        private ImageLoader imageLoader = null;
        /**
         * These 1024 defaults are replaced in the constructor by the display's pixel size.
         * Fragments use the values as the maximum decode size.
         */
        private int screenWidth = 1024;
        private int screenHeight = 1024;

        public PhotoPagerAdapter(Context context, FragmentManager fm, ImageLoader imageLoader) {
            super(context, fm);
            this.imageLoader = imageLoader;
            DisplayMetrics dm =  context.getResources().getDisplayMetrics();
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;
        }

        @Override
        public Fragment createFragment(Cursor cursor) {
            Fragment fragment;
            try {
                String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
                String mediaLink = cursor.getString(cursor.getColumnIndexOrThrow("media_link"));
                String filePath = null;
                // media_link is preferred, and the thumb column is used only when it is null or
                // empty. A null thumb becomes an empty URL in the fragment's onCreate, which then
                // shows the error state.
                if (mediaLink == null || mediaLink.equals(""))
                    filePath = cursor.getString(cursor.getColumnIndexOrThrow("thumb"));
                else {
                    filePath = mediaLink;
                }
                String summary = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
                if (summary == null)
                    summary = "";
                String pubDate = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
                String formattedDate = "";
                // The date stays empty when pubdate is missing or DateFormatter cannot parse it.
                // Otherwise it is made relative to the moment the page is built, so the text does
                // not update while the page stays alive.
                if (pubDate == null || pubDate.equals(""))
                    formattedDate = "";
                else {
                    Date parsedDate = DateFormatter.parseDate(pubDate);
                    Date currentDate = new Date();
                    if (parsedDate != null)
                        formattedDate = DateFormatter.formatRelative(parsedDate, currentDate);
                    else
                        formattedDate = "";
                }

                // Passing the activity's current captionsVisible means a page built after a toggle
                // starts in the toggled state.
                fragment = RSSPhotoContentFragment.newInstance(filePath, title, link, summary, formattedDate, RSSPhotoContentActivity.this.openLinkInApp, RSSPhotoContentActivity.this.captionsVisible, screenWidth, screenHeight, imageLoader);

            }
            catch (CursorIndexOutOfBoundsException e) {
                // Only an out-of-range cursor position is handled, by returning null. A missing
                // column makes getColumnIndexOrThrow throw IllegalArgumentException, which
                // propagates.
                fragment = null;
            }
            return fragment;
        }

    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "RSS Photo Content";
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset) {
        // During a swipe both the page at position and the one after it are on screen, so both get
        // the current caption state without animation.
        RSSPhotoContentFragment fragment = (RSSPhotoContentFragment)pagerAdapter.getItem(position);
        if(fragment != null)
            fragment.setCaptionsVisible(captionsVisible, false);
        RSSPhotoContentFragment nextFragment = (RSSPhotoContentFragment)pagerAdapter.getItem(position + 1);
        if(nextFragment != null)
            nextFragment.setCaptionsVisible(captionsVisible, false);
    }

    @Override
    public void onPageSelected(int position) {
        // Reapplies the state to the settled page in case it was created or restored before the
        // last toggle.
        RSSPhotoContentFragment fragment = (RSSPhotoContentFragment)pagerAdapter.getItem(position);
        if(fragment != null)
            fragment.setCaptionsVisible(captionsVisible, false);
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_feed_details_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
