/*
 * Shows bundled HTML pages in a WebView inside a toolbar activity and decides, URL by URL, whether
 * the WebView loads a link or another app opens it. WebClient records each navigation decision in
 * lastOverriddenUrl, so that a later about:blank navigation can relaunch or reload it. currentUrl
 * holds the last real page for the refresh and retry actions. ChromeClient answers geolocation
 * prompts at once when both location permissions are held. Otherwise it parks the callback in
 * pendingGeoCallback and pendingGeoOrigin until a dialog or onRequestPermissionsResult answers it.
 * Lifecycle methods forward pause, resume and destroy to the WebView and start or stop cookie
 * syncing around them.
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
import java.lang.reflect.Method;

public class Html27057 extends MivorioActivity {
	final class ChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// The requested quota is set to twice the estimate, whatever the current quota is; for
			// example, an estimatedSize of 1,000,000 bytes grants 2,000,000.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// When geolocation is off, every origin is denied, and the false retain flag means the
			// WebView does not remember that answer.
			if (geolocationEnabled) {
				// Both fine and coarse permissions must already be granted before the origin is
				// allowed without asking.
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Html27057.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& android.support.v4.content.ContextCompat.checkSelfPermission(Html27057.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					// The callback is kept because the answer arrives later, from the dialog or
					// the permission result; a second prompt before then replaces the first one.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;

					if (!ActivityCompat.shouldShowRequestPermissionRationale(Html27057.this, Manifest.permission.ACCESS_FINE_LOCATION)
							&& !ActivityCompat.shouldShowRequestPermissionRationale(Html27057.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// Request code 1 must match the case in onRequestPermissionsResult that
						// answers the parked callback.
						ActivityCompat.requestPermissions(Html27057.this, locationPermissions, 1);
					} else {
						final String message = getString(R.string.location_permission_request);
						// Both buttons share this listener, which tells them apart by the which
						// argument.
						final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html27057.this, locationPermissions, 1);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Dismissing the dialog without a button also denies, so the page
								// is not left waiting for an answer.
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};

						final AlertDialog alertDialog = (new AlertDialog.Builder(Html27057.this))
								.setMessage(message)
								.setPositiveButton(onClickListener)
								.setNegativeButton(onClickListener)
								.setOnCancelListener(onCancelListener)
								.create();

						alertDialog.show();
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	final class WebClient extends WebViewClient {
		/**
		 * The last URL that a navigation decision handled or let through. It starts empty and is
		 * what the about:blank branch of handleUrl reuses.
		 */
		String lastOverriddenUrl = "";

		private void handleLoadError(final WebView webView, final String failingUrl) {
			// Only a failure of the main page reacts here; failing subresources have other URLs
			// and leave the page alone.
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				webView.loadUrl("about:blank");

				// The dialog is shown only while the activity is in the foreground and not
				// finishing, so it is never attached to a window that is going away.
				if (resumed && !isFinishing()) {
					final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Html27057.this);
					alertBuilder.setTitle("No Internet connection");
					alertBuilder.setMessage("Please check your connection and try again.");
					alertBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int which) {
							if (currentUrl != null) {
								// currentUrl still holds the failed page, because onPageStarted
								// skips about:blank, so Retry loads that page again.
								webView.loadUrl(currentUrl);
							}
						}
					});
					alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int which) {
							dialog.dismiss();
						}
					});
					alertBuilder.create().show();
				}
			}
		}

		private boolean launchUri(final Uri uri, final String scheme) {
			// The URL is recorded before the launch, so an about:blank navigation can relaunch it
			// even if the launch fails.
			lastOverriddenUrl = uri.toString();

			try {
				final Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}

			return false;
		}

		/**
		 * Returns true when the app handled the URL and the WebView must not load it, and false to
		 * let the WebView load it. Checks run in order, so app links win over scheme handling, and
		 * sms links reach the native branch only when useNativeHandling is on.
		 */
		private boolean handleUrl(final WebView webView, final Uri uri) {
			final String scheme = uri.getScheme();
			final String url = uri.toString();

			if (UriUtils.isAppLink(uri)) {
				if (!IntentHelper.openUri(Html27057.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastOverriddenUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// Phone links always open the dialer with the number filled in, and are never
				// placed as a call directly.
				launchIntentAction(Intent.ACTION_DIAL, UriConverter.convert(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!useNativeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchUri(UriConverter.convert(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchIntentAction(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchIntentAction(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchIntentAction(Intent.ACTION_VIEW, UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntentAction(Intent.ACTION_VIEW, UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (useNativeHandling) {
				String urlToUse = null;
				Uri uriToUse = null;
				try {
					if (UriUtils.isWebUri(uri)) {
						lastOverriddenUrl = url;
						return false;
					}

					// An exception thrown here or during the web check skips to the empty catch,
					// and the toasts below report the failure.
					uriToUse = UriConverter.toExternalUri(uri);
					urlToUse = uriToUse.toString();

					try {
						IntentHelper.openUrl(webView.getContext(), urlToUse);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastOverriddenUrl = urlToUse;
					return true;
				} catch (Exception e) {
				}

				if (UriUtils.isWebUri(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
							Toast.LENGTH_SHORT).show();
				} else if (uriToUse != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uriToUse)),
							Toast.LENGTH_SHORT).show();
					lastOverriddenUrl = urlToUse;
					return true;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
							Toast.LENGTH_SHORT).show();
				}

				lastOverriddenUrl = url;
				return true;
			} else if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				// A blank-page navigation replays the last handled URL. For example, if the last
				// URL was a mailto link, the mail intent is launched again; a web URL is loaded
				// into the WebView instead.
				final Uri lastUri = Uri.parse(lastOverriddenUrl);
				boolean shouldRelaunch;

				if (lastUri != null) {
					final String lastUrlScheme = lastUri.getScheme();
					shouldRelaunch = "mivorio".equals(lastUrlScheme) || "tel".equals(lastUrlScheme) || "mailto".equals(lastUrlScheme)
							|| "geo".equals(lastUrlScheme) || "market".equals(lastUrlScheme) || "vnd.youtube".equals(lastUrlScheme)
							|| "sms".equals(lastUrlScheme) || "smsto".equals(lastUrlScheme);
				} else {
					shouldRelaunch = false;
				}

				if (shouldRelaunch) {
					handleUrl(webView, lastUri);
				} else {
					webView.loadUrl(lastOverriddenUrl);
				}
				return true;
			} else {
				// Ordinary URLs are recorded and returned as false so the WebView loads them
				// itself.
				lastOverriddenUrl = url;
			}

			return false;
		}

		private boolean launchIntentAction(final String action, final Uri uri, final int errorMessage) {
			lastOverriddenUrl = uri.toString();

			try {
				final Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				// An errorMessage of 0 means the caller wants no toast when no app can handle the
				// intent.
				if (errorMessage != 0) {
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				}
			}

			return false;
		}

		@Override
		public void onLoadResource(final WebView webView, final String url) {
		}

		@Override
		public void onPageFinished(final WebView webView, final String url) {
			// Clearing the flag and collapsing the refresh item's action view stops the loading
			// indicator.
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			// Flushes cookies to storage after every finished page.
			CookieSyncManager.getInstance().sync();

			if (url.equals("about:blank")) {
				// blank page loaded due to error; remove history entry for it
				webView.clearHistory();
			}
		}

		@Override
		public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
			// don't override currentUrl if the blank page is being loaded, so we can reload it
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}

			// pageLoading lets onCreateOptionsMenu show the indicator if the menu is built after
			// loading has begun.
			pageLoading = true;
			showLoading();
		}

		@Override
		public void onReceivedError(final WebView webView, final int errorCode, final String description, final String failingUrl) {
			handleLoadError(webView, failingUrl);
		}

		@TargetApi(24)
		@Override
		public void onReceivedError(final WebView webView, final WebResourceRequest request, final WebResourceError error) {
			error.getErrorCode();
			// This overload also reports subresource failures, and the currentUrl check in
			// handleLoadError filters those out.
			handleLoadError(webView, request.getUrl().toString());
		}

		@Override
		public boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail) {
			// The WebView cannot be used after its renderer is gone. Returning true keeps the app
			// running, but webView is null after this, and later calls such as onKeyDown handle
			// that.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
			// This overload and the String one below both route through handleUrl, so every API
			// level gets the same decisions.
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
			// A null or empty URL is blocked and recorded, and never reaches Uri.parse.
			if ((url != null) && !url.equals("")) {
				return handleUrl(webView, Uri.parse(url));
			} else {
				lastOverriddenUrl = url;
				return true;
			}
		}
	}

	/**
	 * Both location permissions are always requested together, so the result handler treats them
	 * as one grant.
	 */
	private static String[] locationPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static MivorioActivity.ReachabilityChecker navigationHelper = new MivorioActivity.ReachabilityChecker();

	/**
	 * -1 marks an index that has not been resolved yet; onCreate resolves it only while it is
	 * still -1.
	 */
	int activityIndex = -1;

	WebView webView;
	private String currentUrl;
	MenuItem refreshItem;
	private boolean resumed;
	private int pendingState = -1;
	/**
	 * Selects which branch of handleUrl handles sms links and non-web schemes.
	 */
	private boolean useNativeHandling = false;
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	/**
	 * Drives the five zoom and viewport settings applied in onCreate.
	 */
	private boolean zoomEnabled = true;

	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	// Calls a no-argument WebView method by name, ignoring it if unavailable.
	private void invokeWebViewMethod(final String methodName) {
		// The null check covers the case where onRenderProcessGone has destroyed and cleared the
		// WebView. Reflection failures are swallowed, so a missing method is a no-op.
		if (webView != null) {
			try {
				final Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	protected final void showLoading() {
		if (refreshItem != null) {
			// Expanding the refresh item's action view shows the loading indicator; before the
			// menu exists, refreshItem is null and nothing happens.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html27057_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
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
		// The parent screen counts as reachable only if the shared checker accepts it for the
		// "material" key.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The index is resolved only once; a value already set is kept.
        if (activityIndex == -1) {
        	activityIndex = ThemeResolver.resolve(this);
		}

		setToolbarTitle(R.string.Html27057_activity_title);


		// Must run before the CookieSyncManager.getInstance calls in onPageFinished, onResume and
		// onPause.
		CookieSyncManager.createInstance(this);

		// setContentView must already have inflated the layout containing this id, or the cast
		// result is null and the next line throws.
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new WebClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database path is built from the package name, under the app's private data
		// directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed content and third-party cookies are only configurable from Lollipop on, so older
		// devices keep their defaults.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom follows zoomEnabled, while the on-screen zoom buttons stay hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are never saved here. The URL goes to an app that views its MIME type, then to
		// a plain URL open, and a toast appears only if both fail.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(final String url, final String userAgent,
                                        final String contentDisposition, final String mimetype,
                                        final long contentLength) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);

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

		String navigationPage = "";
		final Intent intent = getIntent();
		if (intent != null) {
			navigationPage = intent.getStringExtra("com.mivorio.dev485702.app442561.NAVIGATION_PAGE");
		}

		if ((navigationPage != null) && !navigationPage.equals("")) {
			final String url = "file:///android_asset/Html27057" + navigationPage;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html27057_webview_content));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// The item is kept for showLoading and onPageFinished, and the indicator is shown at once
		// if a page is already loading.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			showLoading();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
	}

	@Override
	public void onDestroy() {
		// The WebView is destroyed before the superclass teardown runs.
		invokeWebViewMethod("destroy");
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first and only reaches the activity when there is
		// nothing to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// Loading currentUrl rather than reloading means that, after an error has left
					// about:blank showing, refresh retries the failed page.
					if (currentUrl != null) {
						webView.loadUrl(currentUrl);
					} else {
						webView.reload();
					}
				}
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		invokeWebViewMethod("onPause");
		// Clearing resumed keeps handleLoadError from opening dialogs while the activity is
		// paused.
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (pendingGeoCallback != null && pendingGeoOrigin != null) {
					boolean result = false;
					// An empty result, as from an interrupted request, counts as denied, and one
					// denied permission denies the whole request.
					if (grantResults.length > 0) {
						result = true;
						for (int grantResult : grantResults) {
							if (grantResult != PackageManager.PERMISSION_GRANTED) {
								result = false;
								break;
							}
						}
					}

					pendingGeoCallback.invoke(pendingGeoOrigin, result, false);
					// Clearing the pair means a later permission result cannot answer the same
					// callback twice.
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
				} else {
					// A request-code-1 result with nothing parked is passed to the superclass.
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		// Marks the activity as foreground, which handleLoadError needs before it shows its
		// dialog.
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the WebView state along with the activity's own.
		if (webView != null) {
			// The saved WebView state is restored in onCreate only when no navigation page extra
			// is given.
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
		// The layout must contain the webView1 view that onCreate looks up.
		setContentView(R.layout.webview_main);
	}
}
