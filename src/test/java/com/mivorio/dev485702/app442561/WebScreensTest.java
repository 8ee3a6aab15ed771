/*
 * Robolectric tests across the app's web screens: Html25518 and thirteen more, each an activity
 * that shows one page in a WebView. They check each screen's page and title from its string
 * resources, refresh and back, the handling of non-web links and app links, the offline dialog for
 * a failed page, location prompts, downloads, drawer links, and the asset content provider.
 * Screens are created from their class names by reflection. Before each test, a local web server
 * is started on port 8381, which the http addresses used here point at.
 */
package com.mivorio.dev485702.app442561;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
    /**
     * Screen class names in the app's package. start() and everyScreen() turn them into
     * activities, so a screen listed here is covered by the loops.
     */
    private static final String[] SCREENS = {"Html144339", "Html144343", "Html27057", "Html36225", "Html36226", "Html36233",
            "Website266415", "Website266422", "Website281071", "Website362599", "Website738294", "Website738676", "Website738680"};

    @Before
    public void startServer() throws Exception {
        StandInServer.start(8381, null, null);
    }

    private static Activity start(String screen) throws Exception {
        // Reflection lets a test loop over screens by name. asSubclass throws if a name is not an
        // Activity.
        return Robolectric.setupActivity(Class.forName("com.mivorio.dev485702.app442561." + screen).asSubclass(Activity.class));
    }

    /** The start screen, Html25518, and the thirteen others. */
    private static List<String> everyScreen() {
        List<String> screens = new ArrayList<>(Arrays.asList(SCREENS));
        // Html25518 goes first, making fourteen screens for the tests that must hold on every
        // screen.
        screens.add(0, "Html25518");
        return screens;
    }

    private static WebView webView(Activity screen) {
        return screen.findViewById(R.id.webView1);
    }

    /** The screen with its page started, as the web view reports it. */
    private static Activity startLoaded(String screen) throws Exception {
        Activity activity = start(screen);
        WebView webView = webView(activity);
        // Reports the loaded URL as started, as a WebView would, so the screen has seen its page
        // start before the test goes on.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, shadowOf(webView).getLastLoadedUrl(), null);
        return activity;
    }

    private static String string(Activity screen, String name) {
        // Looks a string resource up by its name, since each screen's strings are named after the
        // screen.
        return screen.getString(screen.getResources().getIdentifier(name, "string", screen.getPackageName()));
    }

    @Test
    public void everyScreenShowsItsPageUnderItsTitle() throws Exception {
        for (String name : SCREENS) {
            Activity screen = start(name);
            // The screen name plus _webview_content or _activity_title gives the expected page and
            // title. For example, Html36225_webview_content holds Html36225's page.
            assertEquals(string(screen, name + "_webview_content"), shadowOf(webView(screen)).getLastLoadedUrl());
            assertEquals(string(screen, name + "_activity_title"), screen.getActionBar().getTitle().toString());
            // The map keeps its own gestures: its pinch zoom is off.
            assertEquals(name, !name.equals("Website362599"), webView(screen).getSettings().supportZoom());
        }
    }

    @Test
    public void refreshReloadsTheLastRealPage() throws Exception {
        Activity screen = startLoaded("Website266422");
        ShadowWebView shadow = shadowOf(webView(screen));
        String page = shadow.getLastLoadedUrl();
        // about:blank takes the real page's place, and refresh must go back to the page last
        // reported as started.
        webView(screen).loadUrl("about:blank");
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertEquals(page, shadow.getLastLoadedUrl());
    }

    @Test
    public void backStepsBackInThePage() throws Exception {
        Activity screen = start("Html36225");
        WebView webView = webView(screen);
        shadowOf(webView).pushEntryToHistory("file:///android_asset/Html36225/index.html");
        shadowOf(webView).pushEntryToHistory("file:///android_asset/Html36225/contact.html");
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("file:///android_asset/Html36225/index.html", webView.getOriginalUrl());
    }

    @Test
    public void backAfterTheRendererIsGoneLeavesTheScreen() throws Exception {
        for (String name : everyScreen()) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName("com.mivorio.dev485702.app442561." + name).asSubclass(Activity.class)).setup();
            Activity screen = controller.get();
            WebView webView = webView(screen);
            // Every screen must return true, which tells the WebView that the screen has handled
            // the lost renderer rather than letting the app be killed.
            assertTrue(name, shadowOf(webView).getWebViewClient().onRenderProcessGone(webView, null));
            // Back is still reported as handled once the renderer is gone, and onBackPressed must
            // then finish the screen.
            assertTrue(name, screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            screen.onBackPressed();
            assertTrue(name, screen.isFinishing());
            // Each screen is destroyed before the next one is built, which keeps every pass of the
            // loop independent.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void linksOpenTheMatchingAppOrTellWhyNot() throws Exception {
        Activity screen = start("Html36225");
        WebView webView = webView(screen);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Each row holds the link, the expected action, the expected data after decoding, and the
        // toast shown when no app can take the link. For example, tel:+1-555-0100 must reach the
        // dialer as tel:+15550100, and the sms body is not part of the data.
        String[][] links = {
                {"tel:+1-555-0100", Intent.ACTION_DIAL, "tel:+15550100", "No phone app is available to dial this number."},
                {"sms:+15550100?body=Hello", Intent.ACTION_SENDTO, "sms:+15550100", "No app was found to open this link."},
                {"mailto:hello@example.com", Intent.ACTION_VIEW, "mailto:hello@example.com", "No email app is set up."},
                {"geo:52.52,13.405", Intent.ACTION_VIEW, "geo:52.52,13.405", "No app was found to show this place on a map."},
                {"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x", "No app store was found to open this link."},
                {"vnd.youtube:dQw4w9WgXcQ", Intent.ACTION_VIEW, "vnd.youtube:dQw4w9WgXcQ", "No app was found to open this link."}};
        for (String[] link : links) {
            assertTrue(link[0], client.shouldOverrideUrlLoading(webView, link[0]));
            Intent intent = shadowOf(screen).getNextStartedActivity();
            assertEquals(link[1], intent.getAction());
            // The data string is decoded before comparing, since the intent may carry it
            // percent-encoded.
            assertEquals(link[2], Uri.decode(intent.getDataString()));
        }
        // With checkActivities on, starting an intent that no activity resolves throws, so each
        // link now takes its no-app path.
        shadowOf(screen.getApplication()).checkActivities(true);
        for (String[] link : links) {
            assertTrue(client.shouldOverrideUrlLoading(webView, link[0]));
            assertEquals(link[0], link[3], ShadowToast.getTextOfLatestToast());
        }
        // A plain http link returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1:8381/web/Website266422/index.html"));
    }

    @Test
    public void appLinkOpensTheNamedScreenAtItsPage() throws Exception {
        Activity screen = start("Html144339");
        WebView webView = webView(screen);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The host names the target screen and the path names the page inside that screen's asset
        // folder.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://Html36225/contact.html"));
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Html36225.class.getName(), intent.getComponent().getClassName());
        // The started intent is given to a new Html36225, which must load contact.html rather than
        // its default page.
        Activity target = Robolectric.buildActivity(Html36225.class, intent).setup().get();
        assertEquals("file:///android_asset/Html36225/contact.html", shadowOf(webView(target)).getLastLoadedUrl());

        // An unknown screen name is still consumed and answered with a toast.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://NoSuchScreen/index.html"));
        assertEquals("Could not open mivorio://NoSuchScreen/index.html", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedPageShowsTheOfflineDialogAndRetryLoadsItAgain() throws Exception {
        Activity screen = startLoaded("Website738294");
        WebView webView = webView(screen);
        ShadowWebView shadow = shadowOf(webView);
        String page = shadow.getLastLoadedUrl();
        // A failed image of the page leaves the page alone.
        shadow.getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "", "http://127.0.0.1:8381/web/missing.png");
        assertEquals(page, shadow.getLastLoadedUrl());
        assertEquals(null, ShadowDialog.getLatestDialog());

        // An error for the page itself replaces it with about:blank and raises the offline dialog.
        shadow.getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "", page);
        assertEquals("about:blank", shadow.getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No Internet connection", shadowOf(dialog).getTitle().toString());
        // The positive button retries, and once the looper has idled the page is loaded again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, shadow.getLastLoadedUrl());
    }

    private static List<Boolean> askForLocation(Activity screen) {
        List<Boolean> answers = new ArrayList<>();
        // Collects each allow answer the screen gives the WebView, so an empty list means it has
        // not answered yet.
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(allow);
        shadowOf(webView(screen)).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://127.0.0.1:8381", callback);
        return answers;
    }

    @Test
    public void locationIsAskedForWhereTheScreenAllowsItAndRefusedElsewhere() throws Exception {
        Activity map = start("Website738676");
        List<Boolean> answers = askForLocation(map);
        // Website738676 requests fine and coarse location together.
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(map).getLastRequestedPermission().requestedPermissions);
        // Coarse is denied even though fine is granted, and the page is still refused.
        map.onRequestPermissionsResult(1, shadowOf(map).getLastRequestedPermission().requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(List.of(false), answers);

        // With both granted in advance, the prompt is answered true straight away.
        shadowOf(map.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals(List.of(true), askForLocation(map));

        Activity page = start("Html144343");
        // Html144343 does not allow location, so its page is refused.
        assertEquals(List.of(false), askForLocation(page));
    }

    @Test
    public void locationRationaleDeclinedRefusesThePage() throws Exception {
        Activity map = start("Website362599");
        // Makes the screen show its rationale dialog first. Declining that dialog must refuse the
        // page.
        shadowOf(map.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        List<Boolean> answers = askForLocation(map);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(map.getString(R.string.location_permission_request), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(false), answers);
    }

    @Test
    public void downloadIsHandedToAnotherApp() throws Exception {
        Activity screen = start("Website738294");
        String file = "http://127.0.0.1:8381/web/Website738294/events.ics";
        // The arguments are the URL, user agent, content disposition, MIME type and length. The
        // screen must open the URL with a VIEW intent typed by that MIME type.
        shadowOf(webView(screen)).getDownloadListener().onDownloadStart(file, "", "", "text/calendar", 0);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(file, intent.getDataString());
        assertEquals("text/calendar", intent.getType());
    }

    @Test
    public void downloadThatNoAppCanOpenSaysSo() throws Exception {
        for (String name : everyScreen()) {
            Activity screen = start(name);
            // With no activity able to resolve the intent, every screen must show a toast instead.
            shadowOf(screen.getApplication()).checkActivities(true);
            // Clears toasts from earlier screens, so the check reads this screen's own toast.
            ShadowToast.reset();
            shadowOf(webView(screen)).getDownloadListener().onDownloadStart("http://127.0.0.1:8381/web/Website738294/events.ics", "", "", "text/calendar", 0);
            assertEquals(name, "No app was found to open this link.", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void linkEntriesOfTheDrawerOpenTheirAddress() throws Exception {
        Activity screen = start("Html36226");
        ViewGroup list = screen.findViewById(R.id.drawer_list);
        String[] entries = screen.getResources().getStringArray(R.array.activity_000_classes);
        // These two drawer entries are web addresses, not screens. Clicking one sends a VIEW
        // intent for its index page on the local server.
        for (String entry : new String[] {"Website438718", "Website742907"}) {
            // A row's index matches its entry's index in activity_000_classes.
            list.getChildAt(Arrays.asList(entries).indexOf(entry)).performClick();
            Intent intent = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("http://127.0.0.1:8381/web/" + entry + "/index.html", intent.getDataString());
        }
    }

    @Test
    public void assetProviderReturnsAnAssetsBytesAndSize() throws Exception {
        Activity screen = start("Html36226");
        // The authority is the app's package plus FileAssetProvider, and the path is an asset
        // name.
        Uri uri = Uri.parse("content://com.mivorio.dev485702.app442561.FileAssetProvider/splash.png");
        byte[] asset;
        try (InputStream in = screen.getAssets().open("splash.png")) {
            asset = in.readAllBytes();
        }
        try (Cursor cursor = screen.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The provider reports the asset's name and byte size through the OpenableColumns a
            // receiving app reads.
            assertEquals("splash.png", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(asset.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (InputStream in = screen.getContentResolver().openInputStream(uri)) {
            // The streamed bytes must match the asset's bytes exactly.
            assertArrayEquals(asset, in.readAllBytes());
        }
    }
}
