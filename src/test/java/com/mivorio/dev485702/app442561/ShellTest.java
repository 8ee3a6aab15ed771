/*
 * Robolectric tests of the app shell: the splash activity handing over to Html25518, and that
 * screen's web view, drawer, refresh item and back key. Each test builds a fresh activity through
 * Robolectric and checks the outcome through shadows. Tests that depend on posted work idle the
 * main looper before they read any result.
 */
package com.mivorio.dev485702.app442561;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.mivorio.dev485702.app442561.databinding.ItemRowBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    /**
     * The start screen's page, loaded from the app's assets. The load, refresh and back tests all
     * compare against it.
     */
    private static final String INDEX = "file:///android_asset/Html25518/index.html";

    @Test
    public void splashHandsOverToTheFirstScreen() {
        SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        // Idling runs any work posted to the main looper, so a posted or delayed handover has
        // happened before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(Html25518.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashHandsOverWhenItsImageDidNotLoad() {
        ActivityController<SplashScreenActivity> controller = Robolectric.buildActivity(SplashScreenActivity.class).create();
        ((ImageView) controller.get().findViewById(R.id.splash_view)).setImageDrawable(null);
        SplashScreenActivity splash = controller.start().resume().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Html25518.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstScreenShowsItsPageInTheDrawerFrameWithItsTitle() {
        Html25518 screen = Robolectric.setupActivity(Html25518.class);
        WebView webView = screen.findViewById(R.id.webView1);
        assertEquals(INDEX, shadowOf(webView).getLastLoadedUrl());
        assertTrue(((ViewGroup) screen.findViewById(R.id.contentAdLayout)).indexOfChild(webView) >= 0);
        assertEquals("Welcome", screen.getActionBar().getTitle());
    }

    @Test
    public void drawerOpensAndListsTheScreens() {
        Html25518 screen = Robolectric.setupActivity(Html25518.class);
        ViewGroup list = screen.findViewById(R.id.drawer_list);
        // android.R.id.home is the action bar's home item. Selecting it must report handled and
        // show the drawer.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(list.isShown());
        String[] screens = screen.getResources().getStringArray(R.array.activity_000_classes);
        // There is one row per entry of activity_000_classes, so adding a screen to that array
        // adds a row.
        assertEquals(screens.length, list.getChildCount());
        // Each row keeps its ItemRowBinding as its view tag, which is how the row's title view is
        // reached.
        assertEquals("Welcome", ((ItemRowBinding) list.getChildAt(0).getTag()).titleView.getText().toString());
        list.getChildAt(0).performClick();
        assertEquals(Html25518.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Picking an entry also has to close the drawer.
        assertTrue(!list.isShown());
    }

    @Test
    public void refreshReloadsThePage() {
        Html25518 screen = Robolectric.setupActivity(Html25518.class);
        WebView webView = screen.findViewById(R.id.webView1);
        ShadowWebView shadow = shadowOf(webView);
        // INDEX is reported as started before about:blank replaces it. Refresh is then expected to
        // load INDEX again, not the last URL loaded.
        shadow.getWebViewClient().onPageStarted(webView, INDEX, null);
        webView.loadUrl("about:blank");
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertEquals(INDEX, shadow.getLastLoadedUrl());
    }

    @Test
    public void backStepsBackInThePageHistory() {
        Html25518 screen = Robolectric.setupActivity(Html25518.class);
        WebView webView = screen.findViewById(R.id.webView1);
        // Two history entries are pushed, so back has an earlier page to return to.
        shadowOf(webView).pushEntryToHistory(INDEX);
        shadowOf(webView).pushEntryToHistory("file:///android_asset/Html25518/about.html");
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(INDEX, webView.getOriginalUrl());
    }
}
