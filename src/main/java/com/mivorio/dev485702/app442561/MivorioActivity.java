package com.mivorio.dev485702.app442561;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.databinding.ObservableInt;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toolbar;

import com.mivorio.dev485702.app442561.databinding.DrawerAdBinding;
import com.mivorio.dev485702.app442561.databinding.ItemRowBinding;

/**
 * The shell of every screen: the drawer frame that holds the screen's own layout, the toolbar, the
 * drawer listing R.array.activity_000_classes, and Up to the parent screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /**
     * Set by setContentView(int), which the screen's setContentView() calls; null until then.
     */
    private DrawerAdBinding frame;

    /** Sets the screen's own layout with setContentView(int). */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** True when the base colours the status bar with the screen theme's primary colour. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** The class names (in this package) of the screens Up may lead to; the first loadable one is taken. */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /** The theme overlay of a detail screen. */
    protected int getDetailOverridesResId() {
        return R.style.DetailOverrides_UnpinnedNoImage;
    }

    /** Called when the colours for the toolbar and its controls are known. */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    /** Called once the screen is set up, when it is time to load its ads. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (isDetailActivity()) {
            // Applied before super.onCreate so the window and views built afterwards take the
            // overlay's attributes.
            getTheme().applyStyle(getDetailOverridesResId(), true);
        }
        super.onCreate(savedInstanceState);
        // Must come before the toolbar and drawer, which look up views inside the frame.
        setContentView();
        if (isToolbarEnabled()) {
            setActionBar((Toolbar) frame.appBarStub.getViewStub().inflate());
            getActionBar().setDisplayHomeAsUpEnabled(true);
            // A top screen with no reachable parent shows the drawer icon instead of the Up arrow;
            // Up then toggles the drawer.
            if (!isDetailActivity() && !isParentReachable()) {
                getActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer);
            }
        }
        if (getHandleCustomWindowColor()) {
            TypedArray colors = obtainStyledAttributes(new int[] {android.R.attr.colorPrimary});
            // 0 (transparent) when the theme sets no colorPrimary.
            getWindow().setStatusBarColor(colors.getColor(0, 0));
            colors.recycle();
        }
        addDrawerEntries();
        // Posted to the view's queue, so ad loading runs after onCreate returns.
        frame.getRoot().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /** Puts the layout into the drawer frame's content area. */
    @Override
    public void setContentView(int layoutResID) {
        // Inflated with no parent; super.setContentView attaches it afterwards.
        View root = getLayoutInflater().inflate(R.layout.drawer_ad, null);
        frame = new DrawerAdBinding(null, root);
        getLayoutInflater().inflate(layoutResID, frame.contentAdLayout, true);
        super.setContentView(root);
    }

    private void addDrawerEntries() {
        ViewGroup list = (ViewGroup) findViewById(R.id.drawer_list);
        // Position of the current screen in the class array; that row's icon gets the current
        // colour.
        int current = ThemeResolver.resolve(this);
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < classNames.length; i++) {
            ItemData item = new ItemData(classNames[i], ThemeResolver.getThemeTitle(this, i));
            ItemRowBinding row = new ItemRowBinding(null, getLayoutInflater().inflate(R.layout.item_row, list, false));
            // These ids must match the variable ids generated for item_row.
            row.setVariable(9, new ItemViewModel(this, item));
            row.setVariable(50, item);
            row.setVariable(4, new ObservableInt(getColor(i == current ? R.color.drawer_icon_current : R.color.drawer_icon)));
            list.addView(row.getRoot());
        }
    }

    /** Opens a drawer entry: a screen, or a link entry through its runIntent(Context). */
    void openScreen(String className) {
        // The drawer closes even when nothing opens.
        frame.drawerLayout.closeDrawers();
        try {
            Class<?> entry = Class.forName(getPackageName() + "." + className);
            // Other entries need a public no-argument constructor and a public runIntent(Context).
            // Any reflection failure leaves the tap doing nothing.
            if (Activity.class.isAssignableFrom(entry)) {
                startActivity(new Intent(this, entry));
            } else {
                entry.getMethod("runIntent", Context.class).invoke(entry.newInstance(), this);
            }
        } catch (ReflectiveOperationException e) {
        }
    }

    private Class<?> findParentClass() {
        for (String name : getParentClassNamesArray()) {
            try {
                // The first name that loads wins; names that do not load are skipped. Null when
                // none loads.
                return Class.forName(getPackageName() + "." + name);
            } catch (ClassNotFoundException e) {
            }
        }
        return null;
    }

    public void setToolbarTitle(int resId) {
        setToolbarTitle(getString(resId));
    }

    public void setToolbarTitle(String title) {
        setTitle(title);
        // The action bar may be null when the toolbar is disabled.
        if (getActionBar() != null) {
            getActionBar().setTitle(title);
        }
    }

    /** The options menu the screen has inflated; the flag is the screen's own. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = findParentClass();
            // Only detail or parent-reachable screens go Up; the rest toggle the drawer. CLEAR_TOP
            // reuses the parent if it is in the task and drops the screens above it.
            if ((isDetailActivity() || isParentReachable()) && parent != null) {
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            } else if (frame.drawerLayout.isDrawerOpen(Gravity.START)) {
                frame.drawerLayout.closeDrawers();
            } else {
                frame.drawerLayout.openDrawer(Gravity.START);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // frame is null when setContentView(int) was never called.
        if (frame != null && frame.drawerLayout.isDrawerOpen(Gravity.START)) {
            frame.drawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    /** Whether Up from a screen leads to another screen. */
    public static class ReachabilityChecker {
        /**
         * True when the first loadable class of the screen's parent list is another screen; the
         * name is the navigation style the parent screen registers under.
         */
        public boolean isReachable(Activity activity, String name) {
            Class<?> parent = ((MivorioActivity) activity).findParentClass();
            // A screen whose first parent is itself is not reachable. The name is not consulted.
            return parent != null && parent != activity.getClass();
        }
    }
}
