/*
 * Hosts a WebView screen that loads one of three things: a bundled asset page named by an intent
 * extra, a restored saved state, or a default URL from resources. For each navigation,
 * PageWebViewClient decides whether the WebView keeps the URL or an outside app gets it. It sends
 * schemes such as tel, sms, mailto, geo, market and vnd.youtube to intents and records the URL it
 * last handled in lastUrl. Page start and finish callbacks drive the refresh menu item's action
 * view, and a failed load of the current page blanks it and offers a retry dialog. ChromeWebClient
 * stores a pending geolocation callback and origin, which onRequestPermissionsResult later answers
 * and clears. The lifecycle methods forward pause, resume and destroy to the WebView by reflection
 * and start or stop cookie syncing.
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

public class Html36226 extends MivorioActivity {
    /**
     * Both permissions are requested together under request code 1, and onRequestPermissionsResult
     * allows geolocation only if every entry comes back granted.
     */
    private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * Static, so one checker is shared by every instance of this activity; only isParentReachable
     * uses it.
     */
    private static MivorioActivity.ReachabilityChecker activityHelper = new MivorioActivity.ReachabilityChecker();
    /**
     * -1 is the unset marker; onCreate replaces it with ThemeResolver.resolve when it is still -1.
     */
    int activityIndex = -1;
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs, so every use checks for null first.
     */
    MenuItem refreshItem;
    private int savedIndex = -1;
    /**
     * When true, sms and smsto skip their own branch in handleUrlOverride, and every non-web URL
     * is converted and handed to an outside app.
     */
    private boolean handleExternalSchemes = false;
    /**
     * True between onPageStarted and onPageFinished, so a menu created mid-load can still show the
     * refresh indicator.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handling in
     * ChromeWebClient; when false, every origin is refused.
     */
    private boolean geolocationEnabled = false;
    /**
     * Feeds the built-in zoom, zoom support, overview mode and wide viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Held between a geolocation prompt and the permission result or dialog answer; a newer prompt
     * overwrites an unanswered one.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * URL of the last non-blank page that started loading; the error dialog, its Retry button and
     * the refresh item all reload it.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause, so the no-connection dialog appears only while the
     * activity is in the foreground.
     */
    private boolean resumed;

    // Calls a no-argument WebView method by reflection, ignoring failures.
    private void invokeWebViewMethod(String name) {
        if (this.webView != null) {
            try {
                // getMethod finds a public no-argument method by name; the three checked
                // reflection failures are swallowed, so callers need no try block.
                WebView.class.getMethod(name).invoke(this.webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    protected void setContentView() {
        // The inflated layout must contain the webView1 view that onCreate looks up.
        setContentView(R.layout.webview_main);
    }

    /**
     * Handles page progress, URL routing, load errors and render-process loss for the WebView
     * created in onCreate.
     */
    final class PageWebViewClient extends WebViewClient {
        /**
         * URL most recently handled or allowed; when the WebView navigates to about:blank,
         * handleUrlOverride replays this value.
         */
        String lastUrl;

        private PageWebViewClient() {
            this.lastUrl = "";
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so currentUrl keeps the failing page after
            // showNoConnectionDialog blanks the view, and Retry and refresh can reload it.
            if (!url.equals("about:blank")) {
                Html36226.this.currentUrl = url;
            }
            Html36226.this.pageLoading = true;
            Html36226.this.startRefreshIndicator();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            Html36226.this.pageLoading = false;
            if (Html36226.this.refreshItem != null) {
                // Collapsing the action view ends the loading indicator that onPageStarted
                // expanded.
                android.support.v4.view.MenuItemCompat.collapseActionView(Html36226.this.refreshItem);
            }
            // Flushes cookies to storage after each finished page; this needs the
            // CookieSyncManager instance created in onCreate.
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                // Clearing history here makes canGoBack false, so Back after an error blank leaves
                // the activity instead of stepping back into the failed page.
                view.clearHistory();
            }
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed with true, so the WebView loads nothing.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            return handleUrlOverride(view, Uri.parse(url));
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Defers to the default, so every resource loads normally.
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The API 24 overload shares handleUrlOverride with the string overload, so both entry
            // points route URLs the same way.
            return handleUrlOverride(view, request.getUrl());
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        /**
         * Records lastUrl before trying, so an about:blank replay can reopen the target. Any
         * exception returns false, and a toastId of 0 suppresses the message. Callers ignore the
         * result.
         */
        private boolean startActivityOrToast(String action, Uri data, int toastId) {
            this.lastUrl = data.toString();
            try {
                Html36226.this.startActivity(new Intent(action, data));
                return true;
            } catch (Exception e) {
                if (toastId != 0) {
                    Toast.makeText(Html36226.this.getApplicationContext(), toastId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Like startActivityOrToast, but IntentHelper.createIntent builds the intent from the URI
         * and scheme, and failure always shows the no-app toast.
         */
        private boolean launchExternalIntent(Uri data, String scheme) {
            this.lastUrl = data.toString();
            try {
                Html36226.this.startActivity(IntentHelper.createIntent(data, scheme));
                return true;
            } catch (Exception e) {
                Toast.makeText(Html36226.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        private boolean handleUrlOverride(WebView view, Uri data) {
            String scheme = data.getScheme();
            String url = data.toString();
            // App links are consumed whether or not IntentHelper.openUri succeeds; failure shows a
            // toast naming the URI.
            if (UriUtils.isAppLink(data)) {
                if (!IntentHelper.openUri(Html36226.this, data)) {
                    Toast.makeText(Html36226.this.getApplicationContext(), Html36226.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(data)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = data.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // The phone number is pulled out and converted first; ACTION_DIAL opens the dialer
                // prefilled and does not place the call.
                startActivityOrToast("android.intent.action.DIAL", UriConverter.convert(UriUtils.getPhoneNumber(data), 5432), R.string.dialer_not_available);
                return true;
            }
            // With handleExternalSchemes set, sms and smsto fall through to the generic external
            // branch below.
            if (!Html36226.this.handleExternalSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchExternalIntent(UriConverter.convert(data, 5432), scheme);
                return true;
            }
            // mailto, geo, market and vnd.youtube each go to a VIEW intent and are consumed with
            // true even when no app accepts them; only the toast text differs.
            if ("mailto".equals(scheme)) {
                startActivityOrToast("android.intent.action.VIEW", UriConverter.convert(data, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                startActivityOrToast("android.intent.action.VIEW", UriConverter.convert(data, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                startActivityOrToast("android.intent.action.VIEW", UriConverter.convert(data, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                startActivityOrToast("android.intent.action.VIEW", UriConverter.convert(data, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            // When handleExternalSchemes is set, every URL reaching this point is converted and
            // handed to an outside app, except those UriUtils.isWebUri accepts, which stay in the
            // WebView.
            if (Html36226.this.handleExternalSchemes) {
                Uri convertedUrl = null;
                String convertedUrlStr = null;
                try {
                    // Web URIs are left to the WebView even in this mode.
                    if (UriUtils.isWebUri(data)) {
                        this.lastUrl = url;
                        return false;
                    }
                    // Conversion can throw; the catch below then reports the URI with convertedUrl
                    // still null.
                    convertedUrl = UriConverter.toExternalUri(data);
                    convertedUrlStr = convertedUrl.toString();
                    try {
                        // A missing app only shows a toast here; the URL is still consumed and
                        // recorded.
                        IntentHelper.openUrl(view.getContext(), convertedUrlStr);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Html36226.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = convertedUrlStr;
                    return true;
                } catch (Exception e) {
                    // The failure toast names the most specific URI available. A web URI shows its
                    // formatted display form, a successful conversion shows the converted URI, and
                    // otherwise it shows the original. Example: toExternalUri throws, so
                    // convertedUrl is null and the last toast uses data.
                    if (UriUtils.isWebUri(data)) {
                        Toast.makeText(Html36226.this.getApplicationContext(), Html36226.this.getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(data))), Toast.LENGTH_SHORT).show();
                        this.lastUrl = url;
                        return true;
                    }
                    if (convertedUrl != null) {
                        Toast.makeText(Html36226.this.getApplicationContext(), Html36226.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(convertedUrl)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = convertedUrlStr;
                        return true;
                    }
                    Toast.makeText(Html36226.this.getApplicationContext(), Html36226.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(data)), Toast.LENGTH_SHORT).show();
                    this.lastUrl = url;
                    return true;
                }
            }
            // The asset webkit root is always left to the WebView.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            // Navigating to about:blank replays lastUrl. If its scheme is one handled here or
            // mivorio, it goes back through handleUrlOverride to reopen the outside app; otherwise
            // the WebView loads it. Example: lastUrl "mailto:a@b" runs the mailto branch again.
            if ("about:blank".equalsIgnoreCase(url)) {
                Uri previousUri = Uri.parse(this.lastUrl);
                if (previousUri != null) {
                    String lastScheme = previousUri.getScheme();
                    boolean handleLastUrl = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                    if (handleLastUrl) {
                        handleUrlOverride(view, previousUri);
                    } else {
                        view.loadUrl(this.lastUrl);
                    }
                } else {
                    view.loadUrl(this.lastUrl);
                }
                return true;
            }
            // Any other URL is recorded and loaded by the WebView.
            this.lastUrl = url;
            return false;
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The pre-API-23 error callback; both overloads pass the failing URL to the same
            // dialog logic.
            showNoConnectionDialog(view, failingUrl);
        }

        @Override
        @TargetApi(24)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // Uses the request URL, so failed subresources whose URL differs from currentUrl
            // trigger nothing.
            showNoConnectionDialog(view, request.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Destroys and nulls the WebView. Returning true tells the system the app handled the
            // loss, and the null checks in invokeWebViewMethod, onSaveInstanceState, onKeyDown and
            // refresh depend on the nulled field.
            if (Html36226.this.webView != null) {
                Html36226.this.webView.destroy();
                Html36226.this.webView = null;
            }
            return true;
        }

        // Blanks the page and offers a retry when the current page failed to load.
        private void showNoConnectionDialog(final WebView view, String url) {
            // Only a failure of the page in currentUrl counts; other failing URLs are ignored.
            if (Html36226.this.currentUrl != null && Html36226.this.currentUrl.equals(url)) {
                // Blanking hides the error page; onPageStarted skips about:blank, so currentUrl
                // survives for Retry.
                view.loadUrl("about:blank");
                if (Html36226.this.resumed && !Html36226.this.isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Html36226.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            if (Html36226.this.currentUrl != null) {
                                // Retry reloads currentUrl into the captured view, not into the
                                // field.
                                view.loadUrl(Html36226.this.currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }
    }

    /**
     * Answers geolocation prompts and database quota requests for the WebView.
     */
    final class ChromeWebClient extends WebChromeClient {
        private ChromeWebClient() {
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // An origin is allowed at once only when the feature is enabled and both permissions
            // are already granted; otherwise the callback is stored and permissions are requested,
            // possibly after a rationale dialog.
            if (Html36226.this.geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html36226.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Html36226.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    // The false last argument means the decision is not retained for later
                    // prompts.
                    callback.invoke(origin, true, false);
                    return;
                }
                // Stored before any request, so onRequestPermissionsResult or the dialog listeners
                // can answer the prompt later.
                Html36226.this.pendingGeoCallback = callback;
                Html36226.this.pendingGeoOrigin = origin;
                // A rationale is shown if the system suggests one for either permission.
                boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(Html36226.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Html36226.this, "android.permission.ACCESS_COARSE_LOCATION");
                if (!showRationale) {
                    ActivityCompat.requestPermissions(Html36226.this, Html36226.locationPermissions, 1);
                    return;
                }
                String permissionMessage = Html36226.this.getString(R.string.location_permission_request);
                final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // The negative button refuses the origin, the positive one goes on to the
                        // system permission request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Html36226.this.pendingGeoCallback.invoke(Html36226.this.pendingGeoOrigin, false, false);
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Html36226.this, Html36226.locationPermissions, 1);
                                return;
                            default:
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog without a button refuses the origin, the same as
                        // the negative button.
                        Html36226.this.pendingGeoCallback.invoke(Html36226.this.pendingGeoOrigin, false, false);
                    }
                };
                // One listener serves both buttons and tells them apart by the which argument.
                new AlertDialog.Builder(Html36226.this).setMessage(permissionMessage).setPositiveButton(clickListener).setNegativeButton(clickListener).setOnCancelListener(cancelListener).create().show();
                return;
            }
            // Geolocation is disabled, so the origin is refused outright.
            callback.invoke(origin, false, false);
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; for example, an estimate of 5 MB yields a 10 MB
            // quota.
            quotaUpdater.updateQuota(2 * estimatedDatabaseSize);
        }
    }

    /**
     * Expanding the refresh item's action view shows the loading indicator; this does nothing
     * before the menu exists.
     */
    protected final void startRefreshIndicator() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 matches both request sites. Other codes, or a result with no pending prompt, go
        // to the superclass.
        if (requestCode == 1 && this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
            // Location is allowed only if every requested permission was granted.
            boolean allowGeo = false;
            // An empty result array, as when the request is interrupted, refuses. Example:
            // {GRANTED, DENIED} also gives false.
            if (grantResults.length > 0) {
                allowGeo = true;
                int length = grantResults.length;
                for (int i = 0; i < length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        allowGeo = false;
                        break;
                    }
                }
            }
            this.pendingGeoCallback.invoke(this.pendingGeoOrigin, allowGeo, false);
            // Cleared so a later result with no pending prompt falls through to super.
            this.pendingGeoCallback = null;
            this.pendingGeoOrigin = null;
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 means no index was set, so the index is looked up.
        if (this.activityIndex == -1) {
            this.activityIndex = ThemeResolver.resolve(this);
        }
        setToolbarTitle(R.string.Html36226_activity_title);
        // Must run before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
        // onResume, which throw if no instance exists.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ChromeWebClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new PageWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Puts WebView databases under the app's own data directory, built from the package name.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21, mixed content runs in compatibility mode and this WebView accepts
            // third-party cookies.
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // zoomEnabled drives the four zoom and viewport settings, while the on-screen zoom buttons
        // stay hidden either way.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads go to an app that can view the MIME type. If none is found, the URL is
                // handed to IntentHelper.openUrl instead.
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Html36226.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentHelper.openUrl(Html36226.this.webView.getContext(), url);
                    } catch (ActivityNotFoundException noAppForUrl) {
                        // The toast appears only when both the typed VIEW intent and openUrl find
                        // no app.
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        String page = "";
        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            // getStringExtra returns null when the extra is absent; a null or empty value falls
            // through to the next source.
            page = startingIntent.getStringExtra("com.mivorio.dev485702.app442561.NAVIGATION_PAGE");
        }
        if (page != null && !page.equals("")) {
            String url = "file:///android_asset/Html36226" + page;
            this.webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            // Saved state is restored only when there is no extra, so an extra wins on recreation.
            this.webView.restoreState(savedInstanceState);
        } else {
            this.webView.loadUrl(getString(R.string.Html36226_webview_content));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.webView != null) {
            // Writes the history that restoreState reads in onCreate; it is skipped after the
            // render process is gone.
            this.webView.saveState(outState);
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
    public void onDestroy() {
        // Destroys the WebView before the superclass teardown; the reflective helper tolerates a
        // null webView.
        invokeWebViewMethod("destroy");
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView and cookie syncing while hidden; clearing resumed stops error dialogs
        // from appearing.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause and sets resumed so error dialogs may show again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history before leaving the activity.
        // After the render process has gone webView is null, and Back goes to the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Looked up every time the menu is created, so refreshItem always points at the current
        // menu.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
            // If a load began before the menu existed, the indicator catches up here.
            startRefreshIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            // Reloading currentUrl instead of calling reload() fetches the real page after an
            // error left about:blank showing. The item is consumed even when webView is null.
            if (this.webView != null) {
                if (this.currentUrl != null) {
                    this.webView.loadUrl(this.currentUrl);
                } else {
                    this.webView.reload();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // A fixed type label reported to analytics.
        return "HTML Archive";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Uses the same string resource as the toolbar title set in onCreate.
        return getString(R.string.Html36226_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
}
