/*
 * Hosts a WebView that loads a page and sends its link clicks on. A nested WebViewClient keeps
 * tel, mailto, geo, market, vnd.youtube, sms and app-link addresses out of the view and passes
 * them to other apps as intents. A nested WebChromeClient answers geolocation prompts through the
 * runtime permission flow. The lifecycle callbacks forward pause, resume and destroy to the
 * WebView and start or stop cookie syncing. Shared fields such as currentUrl, loading, resumed and
 * pendingGeoCallback connect page events, the refresh menu item, the connection-error dialog and
 * the permission result. onCreate must run first, because it finds the view, attaches both clients
 * and picks the first page.
 */
package com.mivorio.dev485702.app442561;

import android.Manifest;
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

public class Website362599 extends MivorioActivity
{
    /**
     * Answers storage-quota and geolocation requests from page scripts. Location is granted at
     * once only when geolocationEnabled is set and both location permissions are held. Otherwise
     * the callback is parked until a dialog button or onRequestPermissionsResult decides.
     */
    final class ChromeClient extends WebChromeClient
    {
        @Override
        public void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long currentQuota, final long estimatedSize, final long totalUsedQuota, final WebStorage.QuotaUpdater quotaUpdater)
        {
            // For an estimated size of 5 MB the quota becomes 10 MB; currentQuota and
            // totalUsedQuota are not consulted.
            quotaUpdater.updateQuota(estimatedSize * 2); // just give twice the required storage
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            if (geolocationEnabled)
            {
                // Both fine and coarse must be granted; if either is missing the request goes
                // through the runtime permission path below.
                if ((android.support.v4.content.ContextCompat.checkSelfPermission(Website362599.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                        (android.support.v4.content.ContextCompat.checkSelfPermission(Website362599.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
                {
                    // The last argument false grants this origin without asking WebView to
                    // remember the answer, so the next prompt checks the permissions again.
                    callback.invoke(origin, true, false);
                }
                else
                {
                    // These are stored before any dialog or request, so the dialog listeners and
                    // onRequestPermissionsResult answer the same page. A second prompt that
                    // arrives before the answer replaces the first.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // When the system asks for a rationale, the explanation dialog is shown first:
                    // its positive button requests the permissions, and its negative button or a
                    // cancel denies.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website362599.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website362599.this, Manifest.permission.ACCESS_COARSE_LOCATION))
                    {
                        final String text = getString(R.string.location_permission_request);

                        final DialogInterface.OnClickListener onPermissionsDialogClick = new DialogInterface.OnClickListener()
                        {
                            public void onClick(final DialogInterface dialog, final int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request code 1 is the case that
                                        // onRequestPermissionsResult matches to complete the
                                        // parked callback.
                                        ActivityCompat.requestPermissions(Website362599.this, locationPermissions, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Dismissing the dialog by back or by an outside touch counts as a denial,
                        // so the page is not left waiting for an answer.
                        final DialogInterface.OnCancelListener onPermissionsCancel = new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(final DialogInterface dialog)
                            {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        final AlertDialog.Builder builder = new AlertDialog.Builder(Website362599.this)
                                .setMessage(text)
                                .setPositiveButton(onPermissionsDialogClick)
                                .setNegativeButton(onPermissionsDialogClick)
                                .setOnCancelListener(onPermissionsCancel);

                        builder.create().show();
                    }
                    else
                    {
                        // With no rationale needed the system dialog is requested directly, and
                        // the answer arrives in onRequestPermissionsResult with code 1.
                        ActivityCompat.requestPermissions(Website362599.this, locationPermissions, 1);
                    }
                }
            }
            else
            {
                // With geolocation switched off in this activity, every prompt is denied.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Decides for each navigation whether WebView loads it (returns false) or the app handles it
     * (returns true). It remembers in lastUrl the last address it dealt with, so that a later
     * about:blank can be turned back into that address.
     */
    final class PageViewClient extends WebViewClient
    {
        String lastUrl = "";

        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request)
        {
            // Overload for API 24 and later; the routing is the same as in the string version.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url)
        {
            // A null or empty URL is only recorded in lastUrl, and the navigation is blocked by
            // the return true below.
            if ((url == null) || url.equals(""))
            {
                lastUrl = url;
            }
            else
            {
                return handleUrl(view, Uri.parse(url));
            }

            return true;
        }

        @Override
        public void onLoadResource(final WebView view, final String url)
        {
        }

        /**
         * Checks run in order and the first match wins: app links, tel, sms/smsto (only when
         * intent handling is off), mailto, geo, market, vnd.youtube, the intent-handling branch,
         * the asset webkit address, about:blank, and finally normal loading. Returning true means
         * the view must not load uri.
         */
        private boolean handleUrl(final WebView view, final Uri uri)
        {
            final String scheme = uri.getScheme();
            final String uriString = uri.toString();

            // App links go to IntentHelper. A failure shows a toast with the display form of the
            // address, and in both cases the view does not load it.
            if (UriUtils.isAppLink(uri))
            {
                if (!IntentHelper.openUri(Website362599.this, uri))
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();

                return true;
            }

            if (("tel".equals(scheme)))
            {
                // Only the phone number taken from the uri is converted and dialed; ACTION_DIAL
                // opens the dialer without placing the call.
                launchAction(Intent.ACTION_DIAL, UriConverter.convert(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);

                return true;
            }

            // When useIntentHandling is set, sms links skip this step and reach the
            // intent-handling branch below instead.
            if ((!useIntentHandling) && (("sms".equals(scheme) || "smsto".equals(scheme))))
            {
                launchIntent(UriConverter.convert(uri, 5432), scheme);

                return true;
            }

            if ("mailto".equals(scheme))
            {
                launchAction(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);

                return true;
            }

            if ("geo".equals(scheme))
            {
                launchAction(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);

                return true;
            }

            if ("market".equals(scheme))
            {
                launchAction(Intent.ACTION_VIEW, UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);

                return true;
            }

            if ("vnd.youtube".equals(scheme))
            {
                launchAction(Intent.ACTION_VIEW, UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);

                return true;
            }

            // Reached only by schemes not matched above. Web URIs load in the view; any other is
            // converted to an external web address and opened outside. An exception anywhere in
            // the try skips to the toast handling after it.
            if (useIntentHandling)
            {
                String replacementUrl = null;
                Uri webUri = null;

                try
                {
                    if (UriUtils.isWebUri(uri))
                    {
                        lastUrl = uriString;
                        return false;
                    }

                    webUri = UriConverter.toExternalUri(uri);

                    replacementUrl = webUri.toString();

                    try
                    {
                        // A missing app only shows a toast. lastUrl still becomes the replacement
                        // address and the view keeps its current page.
                        IntentHelper.openUrl(view.getContext(), replacementUrl);
                    }
                    catch (final ActivityNotFoundException e)
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = replacementUrl;
                    return true;
                }
                catch (final Exception e)
                {
                    // report the failure below
                }

                // Reached only when the try threw. A web uri reports its own address. Otherwise
                // the converted address is reported if conversion succeeded, and the original
                // address if it did not.
                if (UriUtils.isWebUri(uri))
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = uriString;
                }
                else
                {
                    // A non-null webUri means the conversion succeeded and a later step failed, so
                    // the converted address is the one shown and remembered.
                    if (webUri != null)
                    {
                        lastUrl = replacementUrl;

                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(webUri)), Toast.LENGTH_SHORT).show();

                        return true;
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = uriString;
                    }
                }

                return true;
            }

            // This internal asset address is left for the view to load itself.
            if ("file:///android_asset/webkit/".equals(uriString))
            {
                return false;
            }

            // A blank page is replaced by whatever lastUrl holds. A special-scheme link is
            // dispatched again; any other address is reloaded into the view.
            if ("about:blank".equalsIgnoreCase(uriString))
            {
                final Uri lastUri = Uri.parse(lastUrl);

                boolean handleLastUrl = false;

                if (lastUri != null)
                {
                    final String lastScheme = lastUri.getScheme();

                    // This list mirrors the schemes checked earlier in handleUrl, with "mivorio"
                    // in place of the app-link check. A scheme added there and not here would be
                    // reloaded into the view instead of being dispatched again.
                    handleLastUrl = (("mivorio".equals(lastScheme)) || ("tel".equals(lastScheme)) ||
                            ("mailto".equals(lastScheme)) || ("geo".equals(lastScheme)) ||
                            ("market".equals(lastScheme)) || ("vnd.youtube".equals(lastScheme))
                            || ("sms".equals(lastScheme)) || ("smsto".equals(lastScheme)));
                }

                // Handle the special-scheme link again, otherwise reload the last URL
                if (handleLastUrl)
                {
                    // The re-dispatch cannot loop on the blank page itself, because lastUri
                    // carries one of the listed schemes, never "about".
                    handleUrl(view, lastUri);
                }
                else
                {
                    // For an ordinary page address, lastUrl is loaded again in place of the blank
                    // page.
                    view.loadUrl(lastUrl);
                }

                // Returning true keeps about:blank itself from loading.
                return true;
            }

            // Every other address loads normally and becomes lastUrl.
            lastUrl = uriString;

            return false;
        }

        /**
         * lastUrl is set before launching, so a following about:blank dispatches this same link
         * again. Returns true only when startActivity returned normally; handleUrl ignores the
         * result.
         */
        private boolean launchIntent(final Uri uri, final String scheme)
        {
            lastUrl = uri.toString();

            try
            {
                final Intent intent = IntentHelper.createIntent(uri, scheme);

                Website362599.this.startActivity(intent);

                return true;
            }
            catch (final Exception e)
            {
                // Too bad, nothing can be done
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * Works like launchIntent with a plain action intent. An errorTextResourceId of 0
         * suppresses the failure toast.
         */
        private boolean launchAction(final String action, final Uri uri, final int errorTextResourceId)
        {
            lastUrl = uri.toString();

            try
            {
                final Intent intent = new Intent(action, uri);

                Website362599.this.startActivity(intent);

                return true;
            }
            catch (final Exception e)
            {
                // Too bad, nothing can be done
                if (errorTextResourceId != 0)
                {
                    Toast.makeText(getApplicationContext(), errorTextResourceId, Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }

        @Override
        public void onPageStarted(final WebView webView, final String url, final Bitmap favicon)
        {
            // currentUrl only follows real pages, so refresh, Retry and the error check never use
            // the blank placeholder.
            if (!url.equals("about:blank"))
            {
                currentUrl = url;
            }

            loading = true;
            // loading is set before expanding the item, so if the menu is created later,
            // onCreateOptionsMenu can still start the indicator.
            startRefreshing();
        }

        /**
         * Reacts only when the failing URL equals currentUrl, the page being loaded; failures of
         * sub-resources with other URLs are ignored. The page is replaced by about:blank, and the
         * dialog is built only while the activity is resumed and not finishing.
         */
        private void showConnectionError(final WebView view, final String url)
        {
            if ((currentUrl != null) && (currentUrl.equals(url)))
            {
                // The blank load passes through onPageStarted without changing currentUrl, so
                // Retry reloads the page that failed.
                view.loadUrl("about:blank");

                if (resumed && !isFinishing())
                {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(Website362599.this);

                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
                    {
                        public void onClick(final DialogInterface dialog, final int which)
                        {
                            if (currentUrl != null)
                            {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                    {
                        public void onClick(final DialogInterface dialog, final int which)
                        {
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                }
            }
        }

        @TargetApi(24)
        @Override
        public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error)
        {
            final int errorCode = error.getErrorCode();

            // This may be the URL of a sub-resource, not the page itself; showConnectionError
            // compares it against currentUrl.
            final String url = request.getUrl().toString();

            showConnectionError(view, url);
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl)
        {
            showConnectionError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, final String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onPageFinished(final WebView webView, final String url)
        {
            loading = false;

            // The item is null until onCreateOptionsMenu has run; in that case there is nothing to
            // collapse.
            if (refreshItem != null)
            {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            // Cookies are flushed after every finished page, including the blank placeholder.
            CookieSyncManager.getInstance().sync();

            if (url.equals("about:blank"))
            {
                // clearHistory drops the whole back list, so Back cannot return to the blank page
                // or to the pages before it.
                webView.clearHistory();
            }
        }

        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail)
        {
            // Returning true tells WebView that the app handled the renderer loss, so the app
            // process is not killed. The dead view is destroyed and the field is set to null,
            // which is why later code checks webView for null.
            if (webView != null)
            {
                webView.destroy();
                webView = null;
            }

            return true;
        }
    }

    /**
     * Null until onCreateOptionsMenu has inflated the menu.
     */
    MenuItem refreshItem;

    /**
     * Static and shared by all instances; used only by isParentReachable.
     */
    private static ReachabilityChecker helper = new ReachabilityChecker();

    /**
     * Pause, resume and destroy are called by method name through reflection, and any lookup or
     * invocation failure is ignored.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    private void invokeWebViewMethod(final String methodName)
    {
        if (webView != null)
        {
            try
            {
                // getMethod finds only public methods that take no arguments, which matches pause,
                // resume and destroy on WebView.
                final java.lang.reflect.Method method = WebView.class.getMethod(methodName);

                if (method != null)
                {
                    method.invoke(webView);
                }
            }
            catch (final NoSuchMethodException e)
            {
            }
            catch (final IllegalAccessException e)
            {
            }
            catch (final InvocationTargetException e)
            {
            }
        }
    }

    /**
     * Expands the refresh action view as a loading indicator. It does nothing before the menu
     * exists; onCreateOptionsMenu catches up by checking loading.
     */
    protected final void startRefreshing()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Null before onCreate and after the renderer is lost.
     */
    WebView webView;

    int activityIndex = -1;

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Website362599_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
    }

    @Override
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
     * The URL of the last non-blank page that started loading; used by refresh, Retry and the
     * connection-error check.
     */
    private String currentUrl;

    private int loadIndex = -1;

    /**
     * False as set here, so sms links go through launchIntent and the intent-handling branch of
     * handleUrl is skipped.
     */
    private boolean useIntentHandling = false;

    private boolean loading = false;

    private boolean geolocationEnabled = true;

    /**
     * Left false, so every zoom-related setting below is switched off.
     */
    private boolean zoomEnabled;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The index is resolved only once, while it still holds the -1 sentinel.
        if (activityIndex == -1)
        {
            activityIndex = ThemeResolver.resolve(this);
        }

        setToolbarTitle(R.string.Website362599_activity_title);

        // The instance is created before the getInstance calls in onResume, onPause and
        // onPageFinished.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        // Both clients are attached before any loadUrl below, so the first navigation is already
        // routed through them.
        webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled)
        {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // Database storage is placed under this package's own data directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

        webView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // On API 21 and later, mixed content is allowed in compatibility mode, and third-party
            // cookies are accepted for this view.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            final CookieManager cookieManager = CookieManager.getInstance();

            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
        {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is offered to a viewer app chosen by URL and MIME type. If no viewer exists,
        // the URL is opened instead, and a toast follows when that fails too.
        webView.setDownloadListener(new DownloadListener()
        {
            @Override
            public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength)
            {
                final Intent intent = new Intent(Intent.ACTION_VIEW);

                intent.setDataAndType(Uri.parse(url), mimetype);

                try
                {
                    Website362599.this.startActivity(intent);
                }
                catch (final ActivityNotFoundException e)
                {
                    // No viewer for this type, open the URL instead
                    try
                    {
                        IntentHelper.openUrl(webView.getContext(), url);
                    }
                    catch (final ActivityNotFoundException noAppForUrl)
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        String assetFileName = "";

        // See if a different page was passed in as an intent parameter
        final Intent intent = getIntent();
        if (intent != null)
        {
            assetFileName = intent.getStringExtra("com.mivorio.dev485702.app442561.NAVIGATION_PAGE");
        }

        if ((assetFileName != null) && (!assetFileName.equals("")))
        {
            assetFileName = "file:///android_asset/" + "Website362599" + assetFileName;

            webView.loadUrl(assetFileName);
        }
        else if (savedInstanceState != null)
        {
            webView.restoreState(savedInstanceState);
        }
        else
        {
            webView.loadUrl(getString(R.string.Website362599_webview_content));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.webview_options_menu, menu);

        refreshItem = menu.findItem(R.id.refresh);

        if (loading)
        {
            // Covers a page that started loading before the menu existed.
            startRefreshing();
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
        // The WebView is destroyed before super.onDestroy runs.
        invokeWebViewMethod("destroy");
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
        // Back first walks WebView history; when that is empty, for example after clearHistory on
        // a blank page, the activity's own handling runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.refresh:
                if (webView != null)
                {
                    // currentUrl is loaded instead of calling reload, because after an error the
                    // view shows about:blank, and reload would only reload that blank page.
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

    @Override
    public void onPause()
    {
        super.onPause();

        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();

        // While false, showConnectionError still blanks the page but shows no dialog.
        resumed = false;
    }

    /**
     * Parked geolocation callback and origin; both are set by ChromeClient and cleared after
     * onRequestPermissionsResult answers them.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;

    private String pendingGeoOrigin = null;

    private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // Granted only when the result array is not empty and every entry is granted. For
                // example, {GRANTED, DENIED} gives false, and an empty array, as for an
                // interrupted request, also denies.
                if ((pendingGeoCallback != null) && (pendingGeoOrigin != null))
                {
                    boolean granted = false;

                    if (grantResults.length > 0)
                    {
                        granted = true;

                        for (int grantResult : grantResults)
                        {
                            if (grantResult != PackageManager.PERMISSION_GRANTED)
                            {
                                granted = false;
                                break;
                            }
                        }
                    }

                    pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);

                    // Cleared so that a later result with code 1 but no pending prompt falls
                    // through to super.
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    return;
                }
                // no pending request, fall through to the default handling

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private boolean resumed;

    @Override
    public void onResume()
    {
        super.onResume();

        invokeWebViewMethod("onResume");

        // Cookie syncing restarts, and resumed re-enables the error dialog.
        CookieSyncManager.getInstance().startSync();

        resumed = true;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (webView != null)
        {
            // Saved WebView state is restored in onCreate only when no navigation extra is given.
            webView.saveState(outState);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    protected void setContentView()
    {
        // The layout must contain webView1, which onCreate looks up and uses at once.
        setContentView(R.layout.webview_main);
    }
}
