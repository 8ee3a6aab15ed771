/*
 * Hosts a single WebView screen that loads an asset page named by an intent extra, restored state,
 * or a configured start URL. ChromeViewClient answers database quota requests and links WebView
 * geolocation prompts to runtime permission requests with request code 1, parking the pending
 * callback in fields that onRequestPermissionsResult later reads. PageViewClient decides which
 * links the WebView loads and which go to other apps, tracks the current page and last handled
 * URL, and shows an offline dialog when the current page fails. It also sets pageLoading, which
 * onCreateOptionsMenu reads to animate the refresh item. Lifecycle methods pass pause, resume and
 * destroy to the WebView by reflection, and start or stop cookie syncing.
 */
package com.mivorio.dev485702.app442561;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website266422 extends MivorioActivity {
    /**
     * Both permissions are requested together under request code 1, and onRequestPermissionsResult
     * allows the origin only if every one comes back granted.
     */
    private static String[] locationPermissions = new String[]{
        android.Manifest.permission.ACCESS_FINE_LOCATION,
        android.Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * One checker is shared by every instance; isParentReachable asks it about "material".
     */
    private static ReachabilityChecker util = new ReachabilityChecker();
    /**
     * -1 means not yet resolved; onCreate fills it from ThemeResolver.
     */
    int activityIndex = -1;
    WebView webView;
    MenuItem refreshItem;
    /**
     * The main-frame URL most recently started, never about:blank. Refresh reloads it, and
     * showOfflineDialog compares failing URLs against it.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; the offline dialog is shown only while it is true.
     */
    private boolean resumed;
    private int requestCode = -1;
    /**
     * Selects how handleUrlOverride treats links. When false, sms and smsto go straight to an
     * external intent. When true, every non-web URI is converted and handed to another app.
     */
    private boolean intentHandlingEnabled = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu created mid-load still starts
     * the refresh animation.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting and the prompt handling; while false, every
     * origin is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * A single switch for the four zoom and viewport settings applied in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * The geolocation request waiting on the rationale dialog or the system permission dialog,
     * together with its origin; both are cleared once the permission result is delivered.
     */
    private GeolocationPermissions.Callback locationCallback = null;
    private String locationOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name and calls it. A missing method or a
     * failing call is silently ignored, and a null webView is skipped.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Expands the refresh item's action view to show loading; does nothing until
     * onCreateOptionsMenu has stored the item.
     */
    protected final void animateRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website266422_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return util.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * activityIndex is resolved only while it is still -1, which is its starting value.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (activityIndex == -1) {
            activityIndex = ThemeResolver.resolve(this);
        }
        setToolbarTitle(R.string.Website266422_activity_title);
        // The sync manager must exist before onResume, onPause and onPageFinished call
        // getInstance.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeViewClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Builds a per-app path, e.g. "/data/data/" + package name + "/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and third-party cookie acceptance are API 21 calls, so they are
        // applied only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // On-screen zoom buttons stay hidden while pinch zoom still follows zoomEnabled.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads open as a VIEW intent carrying the URL and MIME type. If no activity takes it,
        // the URL goes to IntentHelper.openUrl, and if that fails too a toast is shown.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException noAppForUrl) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // Starts as "" so a missing intent counts as no page; getStringExtra can still yield null,
        // which the next check also covers.
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev485702.app442561.NAVIGATION_PAGE");
        }
        if (navigationPage == null || navigationPage.equals("")) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Website266422_webview_content));
            }
        } else {
            webView.loadUrl("file:///android_asset/Website266422" + navigationPage);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so animateRefresh and onPageFinished can expand and collapse the item.
        refreshItem = menu.findItem(R.id.refresh);
        // A page may have started loading before the menu existed.
        if (pageLoading) {
            animateRefresh();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed before the superclass tears down the activity.
        invokeWebViewMethod("destroy");
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through the WebView history first and leaves the activity only when there is
        // no history left.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                // Refresh prefers currentUrl over reload(). After showOfflineDialog has swapped in
                // about:blank, this reloads the failed page instead of the blank one. It reports
                // the item handled even when webView is null.
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView and stops cookie sync; clearing resumed keeps offline dialogs from
        // appearing in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 1 with a pending geolocation prompt is handled here; any other result goes to
        // the superclass.
        if (requestCode != 1 || locationCallback == null || locationOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            // Granted only when there are results and every one of them is granted.
            boolean granted = false;
            if (grantResults.length > 0) {
                granted = true;
                int length = grantResults.length;
                int i = 0;
                // For results {GRANTED, DENIED}, i=0 passes, then i=1 sets granted to false and
                // stops. An empty array, as when the request is cancelled, leaves granted false.
                while (i < length) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        i++;
                    } else {
                        granted = false;
                        break;
                    }
                }
            }
            // Answers the WebView without asking it to remember the choice. The pending fields are
            // then cleared so later results fall through to the superclass.
            locationCallback.invoke(locationOrigin, granted, false);
            locationCallback = null;
            locationOrigin = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        // Resumes the WebView and cookie sync; resumed lets offline dialogs show again.
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    /**
     * The WebView state is saved along with the activity's own. onCreate restores it only when no
     * navigation page is passed in.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    final class ChromeViewClient extends WebChromeClient {
        private ChromeViewClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The quota is set to twice the estimate, e.g. an estimatedSize of 1 MB becomes 2 MB,
            // whatever currentQuota and totalQuota are.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Both permissions are already granted, so the origin is allowed at once;
                // retain=false means the WebView asks again next time.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Website266422.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(Website266422.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before either branch below, because the dialog listeners and
                    // onRequestPermissionsResult answer through these fields.
                    locationCallback = callback;
                    locationOrigin = origin;
                    // If the system wants a rationale for either permission, a dialog explains
                    // first. Otherwise the request goes straight to the system.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website266422.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website266422.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Only the positive button goes on to the system permission
                                // request.
                                switch (which) {
                                    // Declining in the dialog denies the origin without asking the
                                    // system.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        locationCallback.invoke(locationOrigin, false, false);
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website266422.this, locationPermissions, 1);
                                        return;
                                    default:
                                        return;
                                }
                            }
                        };
                        // Dismissing the dialog by back or outside tap counts as a denial.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                locationCallback.invoke(locationOrigin, false, false);
                            }
                        };
                        // Both buttons share the one listener, which tells them apart by the which
                        // value.
                        new AlertDialog.Builder(Website266422.this).setMessage(message).setPositiveButton(listener).setNegativeButton(listener).setOnCancelListener(cancelListener).create().show();
                        return;
                    }
                    // The outcome arrives in onRequestPermissionsResult under request code 1.
                    ActivityCompat.requestPermissions(Website266422.this, locationPermissions, 1);
                }
            } else {
                // With geolocation off, every origin is denied.
                callback.invoke(origin, false, false);
            }
        }
    }

    final class PageViewClient extends WebViewClient {
        /**
         * The URL most recently handled by the override logic, including links sent to other apps.
         * Starts as "" and is used to recover when navigation lands on about:blank.
         */
        String lastUrl;

        private PageViewClient() {
            lastUrl = "";
        }

        /**
         * Reacts only when the failing URL equals currentUrl, so errors on other URLs are ignored.
         * The page is replaced with about:blank; the dialog appears only while resumed and not
         * finishing. Retry reloads currentUrl, which still holds the failed URL because
         * onPageStarted skips about:blank.
         */
        private void showOfflineDialog(final WebView webView, String failedUrl) {
            if (currentUrl != null && currentUrl.equals(failedUrl)) {
                webView.loadUrl("about:blank");
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(Website266422.this);
                    alert.setTitle("No Internet connection");
                    alert.setMessage("Please check your connection and try again.");
                    alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                webView.loadUrl(currentUrl);
                            }
                        }
                    });
                    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alert.create().show();
                }
            }
        }

        /**
         * Records the URI as lastUrl before launching. Any launch exception shows a toast and
         * returns false.
         */
        private boolean openExternalIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                startActivity(IntentHelper.createIntent(uri, scheme));
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the link has been dealt with here and the WebView must not load it,
         * and false to let the WebView load it. Branches are tried in order: app links, tel, sms
         * when intent handling is off, mailto, geo, market, vnd.youtube, general intent handling,
         * the asset webkit URL, then everything else.
         */
        private boolean handleUrlOverride(WebView webView, Uri uri) {
            String scheme = uri.getScheme();
            String uriString = uri.toString();
            String fixedUrl = null;
            // App links are consumed even when opening fails; the toast shows a display form of
            // the URI.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openUri(Website266422.this, uri)) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                            Toast.LENGTH_SHORT)
                            .show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // Opens the dialer with the converted phone number. launchIntentWithFallback
                // records the converted URI as lastUrl.
                launchIntentWithFallback(
                        "android.intent.action.DIAL",
                        UriConverter.convert(UriUtils.getPhoneNumber(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            } else if (!intentHandlingEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openExternalIntent(UriConverter.convert(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntentWithFallback(
                        "android.intent.action.VIEW",
                        UriConverter.convert(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntentWithFallback(
                        "android.intent.action.VIEW",
                        UriConverter.convert(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntentWithFallback(
                        "android.intent.action.VIEW",
                        UriConverter.convert(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntentWithFallback(
                        "android.intent.action.VIEW",
                        UriConverter.convert(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            } else if (intentHandlingEnabled) {
                Uri convertedUri = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = uriString;
                        return false;
                    }
                    convertedUri = UriConverter.toExternalUri(uri);
                    fixedUrl = convertedUri.toString();
                    try {
                        IntentHelper.openUrl(webView.getContext(), fixedUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = fixedUrl;
                    return true;
                } catch (Exception e) {
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(
                                        R.string.failed_to_open_url,
                                        UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
                                Toast.LENGTH_SHORT)
                                .show();
                    } else if (convertedUri != null) {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(
                                        R.string.failed_to_open_url,
                                        UriUtils.toDisplayString(convertedUri)),
                                Toast.LENGTH_SHORT)
                                .show();
                        lastUrl = fixedUrl;
                        return true;
                    } else {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                    lastUrl = uriString;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(uriString)) {
                return false;
            } else {
                // An ordinary link is recorded and left to the WebView.
                if (!"about:blank".equalsIgnoreCase(uriString)) {
                    lastUrl = uriString;
                    return false;
                } else {
                    // Back on about:blank: re-handle the last special link, or reload the last page.
                    Uri lastUri = Uri.parse(lastUrl);
                    boolean handleLastUrl = false;
                    if (lastUri != null) {
                        String lastUrlScheme = lastUri.getScheme();
                        // These schemes are all handed to other apps, so landing on about:blank
                        // after one sends it back through handleUrlOverride. Any other lastUrl,
                        // such as an https page, is loaded again. An empty lastUrl parses with no
                        // scheme and is loaded as "".
                        if ("mivorio".equals(lastUrlScheme) ||
                                "tel".equals(lastUrlScheme) ||
                                "mailto".equals(lastUrlScheme) ||
                                "geo".equals(lastUrlScheme) ||
                                "market".equals(lastUrlScheme) ||
                                "vnd.youtube".equals(lastUrlScheme) ||
                                "sms".equals(lastUrlScheme) ||
                                "smsto".equals(lastUrlScheme)) {
                            handleLastUrl = true;
                        }
                    }
                    if (handleLastUrl) {
                        handleUrlOverride(webView, lastUri);
                    } else {
                        webView.loadUrl(lastUrl);
                    }
                    return true;
                }
            }
        }

        /**
         * lastUrl is set before launching, so even a failed launch is recorded. A fallbackStringId
         * of 0 suppresses the toast.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int fallbackStringId) {
            lastUrl = uri.toString();
            try {
                startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                if (fallbackStringId != 0) {
                    Toast.makeText(getApplicationContext(), fallbackStringId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView webView, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Ends the loading state, collapses the refresh item and flushes cookies.
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
            // Clearing history on about:blank leaves canGoBack false, so Back from the offline
            // blank page leaves the activity.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Skipping about:blank keeps the failed page as currentUrl for Retry and refresh.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            animateRefresh();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older error callback; it and the request-based overload both end in
            // showOfflineDialog.
            showOfflineDialog(view, failingUrl);
        }

        @Override
        @TargetApi(24)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // The request URL is turned into a string so it can be compared with currentUrl.
            showOfflineDialog(view, request.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Acts on the activity's webView field, not the view parameter. Setting it to null
            // makes the null checks elsewhere skip it. Returning true tells the system the app
            // handled the crash and should not be killed.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Request-based path; both overloads route through handleUrlOverride.
            return handleUrlOverride(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed and stored as lastUrl.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrlOverride(view, Uri.parse(url));
        }
    }
}
