/*
 * An Android activity that shows HTML in a WebView. The page comes from a bundled asset named by
 * an intent extra, from saved state, or from a URL held in a string resource. LinkWebViewClient
 * decides each navigation: phone, mail, map, store and video schemes go to other apps through
 * intents, web pages load in place, and a main-page load error swaps in about:blank and offers a
 * retry dialog. Its page start and finish callbacks drive the loading indicator on the refresh
 * menu item. PermissionChromeClient answers geolocation prompts, parking the WebView's callback in
 * geoCallback and geoOrigin until onRequestPermissionsResult receives request code 1. Lifecycle
 * methods forward pause, resume and destroy to the WebView and start or stop cookie syncing.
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
import android.view.MenuInflater;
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

public class Html36225 extends MivorioActivity
{
    /**
     * Requested together under request code 1; onRequestPermissionsResult counts the request as
     * granted only if every returned result is granted.
     */
    private static String[] locationPermissions =
            new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                         android.Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Shared by all instances; isParentReachable asks it about "material".
     */
    private static MivorioActivity.ReachabilityChecker helper = new MivorioActivity.ReachabilityChecker();
    int activityIndex = -1;
    WebView webView;
    /**
     * Assigned in onCreateOptionsMenu, so it is null until the menu exists; the indicator code
     * checks for that.
     */
    MenuItem refreshMenuItem;
    /**
     * The last URL a page started loading, except about:blank. The refresh item and the Retry
     * button reload it, and showOfflineDialog matches failing URLs against it.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; showOfflineDialog shows its dialog only while this is
     * true.
     */
    private boolean resumed;
    private int pendingState = -1;
    /**
     * Picks a branch in handleUrlOverride. When true, sms and smsto fall through to the
     * external-open path, and other non-web URIs are converted and opened outside the app. When
     * false, the WebView loads most URLs itself.
     */
    private boolean useAppHandlers = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so onCreateOptionsMenu can show the
     * indicator if the menu is built while a page is still loading.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the handling in
     * onGeolocationPermissionsShowPrompt; while it is false, every prompt is answered with a
     * denial.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives five zoom and viewport settings in onCreate; the on-screen zoom buttons stay hidden
     * either way.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds the WebView's pending geolocation answer from the prompt until the permission result
     * arrives; it is cleared once invoked there.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name and invokes it. It does nothing when
     * webView is null, which is the case after onRenderProcessGone. Lookup failures, access
     * failures and exceptions thrown by the method itself are all swallowed, so onPause, onResume
     * and onDestroy never throw from here.
     */
    private void invokeWebViewMethod(String methodName)
    {
        if (webView != null)
        {
            try
            {
                WebView.class.getMethod(methodName).invoke(webView);
            }
            catch (NoSuchMethodException e)
            {
                // ignore
            }
            catch (IllegalAccessException e)
            {
                // ignore
            }
            catch (InvocationTargetException e)
            {
                // ignore
            }
        }
    }

    /**
     * Expands the refresh item's action view; onPageFinished collapses it again. Before the menu
     * exists this does nothing, and onCreateOptionsMenu catches up using pageLoading.
     */
    final protected void showLoadingIndicator()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Html36225_activity_title);
    }

    protected String getActivityTypeForAnalytics()
    {
        return "HTML Archive";
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared checker with the key "material".
     */
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Sets up the WebView and its clients before any load is started.
     * CookieSyncManager.createInstance must run here because onResume and onPause call
     * getInstance, which requires an existing instance.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // activityIndex starts at -1, and this line resolves it only while it still holds that
        // value.
        if (activityIndex == -1)activityIndex = ThemeResolver.resolve(this);

        setToolbarTitle(R.string.Html36225_activity_title);

        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        // Clients are attached before any loadUrl or restoreState, so the first navigation already
        // goes through LinkWebViewClient.
        webView.setWebChromeClient(new PermissionChromeClient());
        if (geolocationEnabled)
        {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new LinkWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, for example package "a.b" gives
        // "/data/data/a.b/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // On Lollipop and later, mixed HTTP content is allowed in compatibility mode and
        // third-party cookies are accepted for this view.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // Plugins are switched on only for API levels above ECLAIR_MR1.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1)
        {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // With zoomEnabled true, pinch zoom works, pages open zoomed out to fit, and the viewport
        // meta tag is honoured; the buttons stay hidden because of the next line.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are not saved by this code. The URL is handed to an ACTION_VIEW intent typed
        // with the reported MIME type; if no activity takes it, IntentHelper.openUrl is tried, and
        // a toast reports failure if that also finds no app.
        webView.setDownloadListener(new DownloadListener()
                                    {
                                        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
                                        {

                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            // mimetype is the MIME type passed by the download callback,
                                            // and the url is the download location.
                                            intent.setDataAndType(Uri.parse(url), mimetype);
                                            try
                                            {
                                                startActivity(intent);
                                            }
                                            catch (ActivityNotFoundException e)
                                            {
                                                // no viewer for this type, so open the url directly
                                                try
                                                {
                                                    IntentHelper.openUrl(webView.getContext(), url);
                                                }
                                                catch (ActivityNotFoundException noAppForUrl)
                                                {
                                                    Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }
                                    }
        );

        // getStringExtra returns null when the extra is absent, so the check below tests for both
        // null and empty.
        String navigationTarget = "";

        Intent intent = getIntent();
        if (intent != null)
        {
            navigationTarget = intent.getStringExtra("com.mivorio.dev485702.app442561.NAVIGATION_PAGE");
        }
        if (navigationTarget != null && !navigationTarget.equals(""))
        {
            final String url = "file:///android_asset/Html36225" + navigationTarget;
            webView.loadUrl(url);
        }
        else if (savedInstanceState != null)
        {
            // Restores history and the current page only when no extra named a page, so an
            // explicit target always wins over saved state.
            webView.restoreState(savedInstanceState);
        }
        else
        {
            final String url = getString(R.string.Html36225_webview_content);
            webView.loadUrl(url);
        }
    }

    /**
     * Keeps the refresh item for the loading indicator. If a page is already loading when the menu
     * is built, the indicator is shown at once.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (pageLoading)
        {
            showLoadingIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
    }

    @Override
    public void onDestroy()
    {
        // The WebView is destroyed before the base class tears down; after a renderer crash
        // webView is null and the call does nothing.
        invokeWebViewMethod("destroy");
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back steps through WebView history first, and leaves the activity only when there is
        // none, or when webView is null after a render process crash.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Refresh prefers currentUrl over reload(). After a load error the view shows about:blank
     * while currentUrl still holds the failed page, so reload() would only reload the blank page.
     * With webView null the item is still consumed.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.refresh:
                if (webView != null)
                {
                    if (currentUrl != null)
                    {
                        webView.loadUrl(currentUrl);
                    }
                    else
                    {
                        webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Pauses the WebView and stops cookie syncing, then clears resumed so error dialogs are not
     * shown while paused.
     */
    public void onPause()
    {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    /**
     * Request code 1 matches both requestPermissions calls in PermissionChromeClient. The loop
     * stops at the first denial: {GRANTED, DENIED} gives false, {GRANTED, GRANTED} gives true, and
     * an empty array leaves false. The callback is told not to retain the choice, then both fields
     * are cleared so it cannot be answered twice. Other codes, or no pending callback, go to the
     * base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        if (requestCode == 1 && geoCallback != null && geoOrigin != null)
        {
            boolean granted = false;

            if (grantResults.length > 0)
            {
                for (int grantResult : grantResults)
                {
                    granted = (grantResult == PackageManager.PERMISSION_GRANTED);
                    if (granted == false) break;
                }
            }

            geoCallback.invoke(geoOrigin, granted, false);
            geoCallback = null;
            geoOrigin = null;
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Mirrors onPause: resumes the WebView, restarts cookie syncing and marks the activity as in
     * the foreground for showOfflineDialog.
     */
    public void onResume()
    {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The WebView state ends up in the bundle along with the activity's own.
        if (webView != null)
        {
            webView.saveState(outState);
        }
    }

    public void onStart()
    {
        super.onStart();
    }

    public void onStop()
    {
        super.onStop();
    }

    /**
     * Supplies the webview_main layout, which must contain the webView1 view that onCreate looks
     * up.
     */
    protected void setContentView()
    {
        setContentView(R.layout.webview_main);
    }

    /**
     * Decides per navigation whether the WebView loads a URL or it is handed to another app.
     * lastUrl records the most recent handed-off or allowed URL so that an about:blank navigation
     * can repeat or restore it.
     */
    final class LinkWebViewClient extends WebViewClient
    {
        /**
         * Starts empty; set on every handoff attempt, on every URL allowed through, and to the raw
         * value for empty URLs.
         */
        String lastUrl = "";

        /**
         * Reacts only when the failing URL equals currentUrl, so errors for other resources are
         * ignored. The error page is replaced by about:blank, and the dialog appears only while
         * the activity is resumed and not finishing.
         */
        private void showOfflineDialog(final WebView view, String url)
        {
            if (currentUrl != null && currentUrl.equals(url))
            {
                // errors for the about:blank load are ignored,
                // since currentUrl never holds about:blank

                view.loadUrl("about:blank");

                if (resumed && !isFinishing())
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Html36225.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    // Retry reloads currentUrl, which still names the failed page because
                    // onPageStarted skips about:blank.
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialogInterface, int button)
                                    {
                                        if (currentUrl != null)
                                        {
                                            view.loadUrl(currentUrl);
                                        }
                                    }
                                }
                    );
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialogInterface, int button)
                                    {
                                        dialogInterface.dismiss();
                                    }
                                }
                    );
                    builder.create().show();
                }
            }
        }

        /**
         * Records lastUrl before trying, so an about:blank navigation can repeat the handoff even
         * if it fails. Any exception from building or starting the intent becomes a toast and a
         * false result.
         */
        private boolean launchIntentForUri(Uri uri, String originalScheme)
        {
            lastUrl = uri.toString();
            try
            {
                Intent intent = IntentHelper.createIntent(uri, originalScheme);
                startActivity(intent);
                return true;
            }
            catch (Exception e)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the URL was handled here and the WebView must not load it, and false
         * to let the WebView load it. App links are checked first. tel, mailto, geo, market and
         * vnd.youtube are handed off whatever useAppHandlers says, while sms and smsto are handled
         * here only when it is false.
         */
        private boolean handleUrlOverride(WebView view, Uri uri)
        {
            String scheme = uri.getScheme();
            String uriString = uri.toString();
            if (UriUtils.isAppLink(uri))
            {
                if (!IntentHelper.openUri(Html36225.this, uri))
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme))
            {
                // Only the phone number is taken from the URI and converted before being given to
                // the dialer with ACTION_DIAL.
                startIntentWithFallback(Intent.ACTION_DIAL, UriConverter.convert(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            else if (!useAppHandlers && ("sms".equals(scheme) || "smsto".equals(scheme)))
            {
                // The result is ignored; a failure has already shown a toast, and true is returned
                // either way.
                launchIntentForUri(UriConverter.convert(uri, 5432), scheme);
                return true;
            }
            else if ("mailto".equals(scheme))
            {
                startIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme))
            {
                startIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme))
            {
                startIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme))
            {
                startIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // Web URIs load in the WebView; anything else is converted and opened outside. A
            // missing app only produces a toast, and the URL still counts as handled.
            if (useAppHandlers)
            {
                Uri convertedUri = null;
                try
                {
                    if (UriUtils.isWebUri(uri))
                    {
                        // let the WebView load it
                        lastUrl = uriString;
                        return false;
                    }
                    convertedUri = UriConverter.toExternalUri(uri);
                    uriString = convertedUri.toString();
                    try
                    {
                        IntentHelper.openUrl(view.getContext(), uriString);
                    }
                    catch (ActivityNotFoundException activityNotFoundException)
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = uriString;
                    return true;
                }
                catch (Exception e)
                {
                    // could not open it, so report the failure
                    if (UriUtils.isWebUri(uri))
                    {
                        // A web URI that failed is reported in a display form. A failure after
                        // conversion reports the converted URI, and any other failure reports the
                        // original one; all three paths return true.
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    }
                    else if (convertedUri != null)
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(convertedUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = uriString;
                        return true;
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = uri.toString();
                    return true;
                }
            }
            else
            {
                // This asset URL loads in the WebView without updating lastUrl.
                if ("file:///android_asset/webkit/".equals(uriString))
                {
                    // let the WebView load this itself
                    return false;
                }
                else if ("about:blank".equalsIgnoreCase(uriString))
                {
                    // An about:blank navigation is never loaded. If the previous URL used a
                    // handed-off scheme, that handoff runs again, for example lastUrl "tel:123"
                    // opens the dialer once more; otherwise the previous URL is loaded in the
                    // WebView instead.
                    Uri lastUri = Uri.parse(lastUrl);
                    String originalScheme = null;
                    boolean wasSchemeInterrupted = false;
                    if (lastUri != null)
                    {
                        originalScheme = lastUri.getScheme();
                        // The list matches the schemes handled above, plus "mivorio". A match
                        // re-enters handleUrlOverride with the earlier URI.
                        wasSchemeInterrupted = "mivorio".equals(originalScheme) ||
                                "tel".equals(originalScheme) ||
                                "mailto".equals(originalScheme) ||
                                "geo".equals(originalScheme) ||
                                "market".equals(originalScheme) ||
                                "vnd.youtube".equals(originalScheme) ||
                                "sms".equals(originalScheme) ||
                                "smsto".equals(originalScheme);
                    }
                    if (wasSchemeInterrupted)
                    {
                        // reattempt
                        handleUrlOverride(view, lastUri);
                    }
                    else
                    {
                        view.loadUrl(lastUrl);
                    }
                    return true;
                }
                // Any other URL is remembered and left to the WebView.
                lastUrl = uriString;
                return false;
            }
        }

        /**
         * Records lastUrl before trying. On any failure a toast is shown only when errorMessageID
         * is nonzero, and false is returned, which the callers in this class ignore.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int errorMessageID)
        {
            lastUrl = uri.toString();
            try
            {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch (Exception e)
            {
                if (errorMessageID != 0)
                    Toast.makeText(getApplicationContext(), errorMessageID, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        public void onLoadResource(WebView view, String url)
        {
        }

        /**
         * Ends the loading state, collapses the indicator and flushes cookies. Finishing
         * about:blank clears history, so after an error Back leaves the activity instead of
         * stepping back through earlier pages.
         */
        public void onPageFinished(WebView view, String url)
        {
            pageLoading = false;
            if (refreshMenuItem != null)
            {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            CookieSyncManager.getInstance().sync();

            if (url.equals("about:blank"))
            {
                view.clearHistory();
            }
        }

        /**
         * about:blank is not stored, so refresh and Retry still target the page that failed.
         */
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            if (!url.equals("about:blank"))
            {
                currentUrl = url;
            }
            pageLoading = true;
            showLoadingIndicator();
        }

        /**
         * Older error callback; its failing URL goes through the same currentUrl check as the
         * newer one below.
         */
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            showOfflineDialog(view, failingUrl);
        }

        /**
         * This callback can fire for any resource of a page, not just the main page;
         * showOfflineDialog's URL comparison filters out errors for other resources.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            error.getErrorCode();
            showOfflineDialog(view, request.getUrl().toString());
        }

        @TargetApi(Build.VERSION_CODES.O)
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
        {
            // This checks the activity's webView field, not the view argument. After it is set to
            // null, onKeyDown and onOptionsItemSelected cope with the null field. Returning
            // true keeps the app process alive after the renderer dies.
            if (webView != null)
            {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Both overloads route into handleUrlOverride. The string overload first treats a null or
         * empty URL as handled and stores it as lastUrl without parsing.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            return handleUrlOverride(view, request.getUrl());
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            if (url == null || url.equals(""))
            {
                // handle empty url
                lastUrl = url;
                return true;
            }
            final Uri uri = Uri.parse(url);
            return handleUrlOverride(view, uri);
        }
    }

    /**
     * Grows storage quotas and runs the runtime-permission flow for geolocation prompts.
     */
    final class PermissionChromeClient extends WebChromeClient
    {
        /**
         * Grants twice the estimated size the page asked for, for example an estimate of 5 MB is
         * allowed 10 MB.
         */
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * If both location permissions are already held, the origin is allowed immediately.
         * Otherwise the callback is parked and answered later, either by the rationale dialog's
         * negative or cancel handlers or by onRequestPermissionsResult.
         */
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {

            if (geolocationEnabled)
            {
                boolean granted = (android.support.v4.content.ContextCompat.checkSelfPermission(Html36225.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                        (android.support.v4.content.ContextCompat.checkSelfPermission(Html36225.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);

                if (granted)
                {
                    callback.invoke(origin, true, false);
                }
                else
                {
                    geoCallback = callback;
                    geoOrigin = origin;

                    // When Android suggests showing a rationale for either permission, a dialog
                    // comes first: positive requests the permissions, while negative or cancel
                    // deny the pending origin.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html36225.this,
                            android.Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html36225.this,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION))
                    {
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html36225.this,
                                                locationPermissions,
                                                1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        AlertDialog.Builder builder =
                                new AlertDialog.Builder(Html36225.this)
                                        .setMessage(message)
                                        .setPositiveButton(buttonListener)
                                        .setNegativeButton(buttonListener)
                                        .setOnCancelListener(cancelListener);
                        builder.create().show();
                    }
                    else
                    {
                        // With no rationale needed, the system request is made directly; its
                        // answer arrives in onRequestPermissionsResult with code 1.
                        ActivityCompat.requestPermissions(Html36225.this,
                                locationPermissions,
                                1);
                    }
                }
            }
            else
            {
                // With geolocation disabled, every origin is denied at once and the choice is not
                // retained.
                callback.invoke(origin, false, false);
            }
        }
    }
}
