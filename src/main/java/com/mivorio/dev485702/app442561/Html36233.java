/*
 * Hosts a WebView screen that shows a page named by an intent extra from the bundled assets,
 * restores saved WebView state, or loads a default page from a string resource. onCreate
 * configures the WebView and installs two inner clients: PageWebViewClient decides which links
 * load in the view and which go to other apps, and PageChromeClient answers storage-quota and
 * geolocation prompts. The activity and its clients share currentUrl, pageLoading, refreshItem and
 * resumed, which drive the refresh action view, the refresh button and the connection-error
 * dialog. A geolocation prompt stores its callback and origin until onRequestPermissionsResult
 * answers it under request code 1.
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

public class Html36233 extends MivorioActivity {

// ------------------------------ FIELDS ------------------------------

	private static String[] locationPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION};

	/**
	 * Static, so every instance shares one checker; only isParentReachable uses it.
	 */
	private static MivorioActivity.ReachabilityChecker activityHelper = new MivorioActivity.ReachabilityChecker();
	MenuItem refreshItem;
	int activityIndex = -1;
	WebView webView;

	/**
	 * Last URL whose load started, other than about:blank; the refresh button, the error filter
	 * and the Retry button all read it.
	 */
	private String currentUrl;
	/**
	 * True only between onResume and onPause, so the connection-error dialog is not shown while
	 * the activity is in the background.
	 */
	private boolean resumed;
	/**
	 * Both this and the -1 activityIndex act as "not yet set" markers.
	 */
	private int pendingFlags = -1;
	/**
	 * While false, sms and smsto links go through launchExternalIntent, the branch that sends
	 * non-web links to other apps is skipped, and other URLs fall through to the WebView.
	 */
	private boolean externalLinksInApp = false;
	/**
	 * Set when a page starts and cleared when it finishes, so a menu created during a load can
	 * still start the refresh animation.
	 */
	private boolean pageLoading = false;
	/**
	 * While false, the WebView setting stays off and every geolocation prompt is denied at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Feeds the five zoom and viewport settings in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Held from a geolocation prompt until the permission result or the rationale dialog answers
	 * it.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

// -------------------------- OTHER METHODS --------------------------

	private void invokeWebViewMethod(String method) {
		// webView can be null after onRenderProcessGone, and the call is then skipped.
		if (webView != null) {
			try {
				// getMethod finds only public methods that take no arguments, and every lookup or
				// invocation failure is caught and ignored, so an unknown name does nothing.
				Method m = WebView.class.getMethod(method);
				m.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	protected final void startRefreshAnimation() {
		// Before the menu exists this does nothing; onCreateOptionsMenu checks pageLoading again
		// to catch up.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

// ------------------------ CANONICAL METHODS ------------------------

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html36233_activity_title);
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
		return Html36233.this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Resolve the index only once, so a value already set is kept.
		if (activityIndex == -1) {
			// Resolved only while still -1, so an index set earlier is kept.
			activityIndex = ThemeResolver.resolve(this);
		}
		setToolbarTitle(R.string.Html36233_activity_title);
		// CookieSyncManager.getInstance throws IllegalStateException until createInstance has been
		// called, and onResume, onPause and onPageFinished all call getInstance.
		CookieSyncManager.createInstance(Html36233.this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new PageChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web SQL databases are kept in this app's own data directory.
		webView.getSettings().setDatabasePath("/data/data/" + Html36233.this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookies exist only from API 21.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		// This is true from API 8, where setPluginState first exists.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// Built-in zoom with hidden display controls leaves pinch-zoom as the only zoom.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// A download is first offered to any app that views its URL and mime type; if none exists,
		// IntentHelper.openUrl tries the plain URL, and if that also finds no app a toast is
		// shown.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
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
		// getStringExtra returns null when the extra is missing, so the check below covers both
		// null and empty.
		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			navigationPage = intent.getStringExtra("com.mivorio.dev485702.app442561.NAVIGATION_PAGE");
		}
		if (navigationPage != null && !navigationPage.equals("")) {
			String url = "file:///android_asset/Html36233" + navigationPage;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			// Saved state is used only when no page was requested through the intent.
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html36233_webview_content));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Kept so the page callbacks can expand and collapse its action view.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
	}

	public void onDestroy() {
		// The WebView is destroyed before the activity tears down.
		invokeWebViewMethod("destroy");
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history and reaches the activity only when there is no
		// history or no WebView.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// currentUrl is loaded rather than calling reload because, after a failed
					// load, the view holds about:blank, which currentUrl never records.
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
		// Paired with startSync in onResume, so cookies sync only while the activity is in the
		// foreground.
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 1 is the request code used for both location permission requests; other codes, or
		// results with no pending prompt, go to super.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			boolean allGranted = true;
			// An empty result array counts as a denial.
			if (grantResults.length > 0) {
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						allGranted = false;
						break;
					}
				}
			} else {
				allGranted = false;
			}
			// The last argument false means the decision is not remembered for this origin.
			pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
			// Cleared so a later result cannot answer this prompt again.
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	/**
	 * The WebView state is put in the bundle along with the activity's own.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// save the WebView state so onCreate can restore it
		if (webView != null) {
			// onCreate restores from this only when no navigation page was requested.
			webView.saveState(outState);
		}
	}

	public void onStart() {
		super.onStart();
	}

	public void onStop() {
		super.onStop();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

// -------------------------- INNER CLASSES --------------------------

	final class PageChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
											long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			quotaUpdater.updateQuota(estimatedSize * 2);  // grant twice the estimated size without asking the user
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
			// With both location permissions held, the origin is allowed at once; otherwise the
			// callback is stored and either a rationale dialog is shown or the permissions are
			// requested directly.
			if (geolocationEnabled) {
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Html36233.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						android.support.v4.content.ContextCompat.checkSelfPermission(Html36233.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					// In the rationale dialog, the positive button requests the permissions, and
					// the negative button or a cancel denies the stored origin.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html36233.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Html36233.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html36233.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						new AlertDialog.Builder(Html36233.this)
								.setMessage(message)
								.setPositiveButton(listener)
								.setNegativeButton(listener)
								.setOnCancelListener(cancelListener)
								.create()
								.show();
					} else {
						ActivityCompat.requestPermissions(Html36233.this, locationPermissions, 1);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	final class PageWebViewClient extends WebViewClient {
		/**
		 * Last URL this client handled; an about:blank navigation replays or reloads it.
		 */
		String lastUrl = "";

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the loading state, stops the refresh animation and flushes cookies.
			Html36233.this.pageLoading = false;
			if (Html36233.this.refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(Html36233.this.refreshItem);
			}
			CookieSyncManager.getInstance().sync();
			// about:blank is the error placeholder, so dropping history keeps Back from landing on
			// it.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// currentUrl keeps the real page while the about:blank placeholder is shown.
			if (!url.equals("about:blank")) {
				Html36233.this.currentUrl = url;
			}
			Html36233.this.pageLoading = true;
			Html36233.this.startRefreshAnimation();
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Both error callbacks go through showConnectionError, which decides from the failing
			// URL alone.
			showConnectionError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();
			String failingUrl = request.getUrl().toString();
			showConnectionError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.O)
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Handle the WebView crash
			if (Html36233.this.webView != null) {
				// After the renderer is gone the view cannot be used, so it is destroyed and
				// dropped; the null checks elsewhere then skip it.
				Html36233.this.webView.destroy();
				Html36233.this.webView = null;
			}
			// Returning true keeps the app process alive, where returning false would end it.
			return true; // Indicate that we handled the crash and no further action is needed
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
			Uri uri = request.getUrl();
			// Both overloads go through handleUrl; true means the WebView does not load the URL
			// itself.
			return handleUrl(webView, uri);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			// A null or empty URL is recorded in lastUrl and consumed without loading.
			if (url != null && !url.equals("")) {
				Uri uri = Uri.parse(url);
				return handleUrl(webView, uri);
			} else {
				lastUrl = url;
				return true;
			}
		}

		private void showConnectionError(final WebView view, String failingUrl) {
			// Only a failure of the page being loaded counts: if currentUrl is a page and a
			// failing image has another URL, nothing happens.
			if (Html36233.this.currentUrl == null || !Html36233.this.currentUrl.equals(failingUrl)) {
				return;
			}
			// The failed page is replaced by about:blank, which onPageStarted keeps out of
			// currentUrl.
			view.loadUrl("about:blank");
			// The dialog needs a resumed activity that is not finishing.
			if (resumed && !Html36233.this.isFinishing()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Html36233.this);
				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");
				builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						if (Html36233.this.currentUrl != null) {
							// Retry loads the page that failed, which currentUrl still holds.
							view.loadUrl(Html36233.this.currentUrl);
						}
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						dialogInterface.dismiss();
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}

		private boolean handleUrl(WebView webView, Uri uri) {
			// The checks run in order: app links, then fixed schemes, then the branch for non-web
			// links, then the asset path, about:blank, and finally loading in the WebView. Every
			// branch but the last two answers true, so the WebView skips the URL.
			String scheme = uri.getScheme();
			String urlAsString = uri.toString();
			if (UriUtils.isAppLink(uri)) {
				if (!IntentHelper.openUri(Html36233.this, uri)) {
					Toast.makeText(Html36233.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// tel opens the dialer with the number taken from the URI, not a direct call.
				startIntentForUri(Intent.ACTION_DIAL, UriConverter.convert(UriUtils.getPhoneNumber(uri), 5432),
						R.string.dialer_not_available);
				return true;
			} else if (!externalLinksInApp && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				// This branch is reached only while externalLinksInApp is false; otherwise sms
				// links fall into the branch for non-web links.
				Uri smsUri = UriConverter.convert(uri, 5432);
				launchExternalIntent(smsUri, scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				startIntentForUri(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418),
						R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				startIntentForUri(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418),
						R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				startIntentForUri(Intent.ACTION_VIEW, UriConverter.convert(uri, 5432),
						R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				startIntentForUri(Intent.ACTION_VIEW, UriConverter.convert(uri, 5383),
						R.string.no_app_found_to_open_url);
				return true;
			} else if (externalLinksInApp) {
				// Hand links that are not local over to another app
				Uri newUri = null;
				try {
					// Web URIs return false so the WebView loads them; any other URI is converted
					// and handed to IntentHelper.openUrl.
					if (UriUtils.isWebUri(uri)) {
						lastUrl = urlAsString;
						return false;
					} else {
						newUri = UriConverter.toExternalUri(uri);
					}
					// If toExternalUri throws or returns null, the outer catch shows a toast.
					urlAsString = newUri.toString();
					try {
						IntentHelper.openUrl(webView.getContext(), urlAsString);
						lastUrl = urlAsString;
						return true;
					} catch (ActivityNotFoundException e) {
						Toast.makeText(Html36233.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						lastUrl = urlAsString;
						return true;
					}
				} catch (Exception e) {
					// The toast names the original URI for web URIs or when conversion produced
					// nothing, and the converted URI otherwise.
					if (UriUtils.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					} else if (newUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri)), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					}
					// urlAsString holds the converted string if conversion got that far, and the
					// original otherwise.
					lastUrl = urlAsString;
					return true;
				}
			} else if ("file:///android_asset/webkit/".equals(urlAsString)) {
				// This asset directory URL is left for the WebView to load.
				return false;
			} else if ("about:blank".equalsIgnoreCase(urlAsString)) {
				// When a page pushes about:blank, the previous URL is acted on again: "tel:123"
				// goes back through handleUrl and opens the dialer, while a web URL is loaded into
				// the view.
				Uri lastUri = Uri.parse(lastUrl);
				boolean handleLastUrl = false;
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					// These are the schemes that handleUrl sends out of the WebView, plus
					// "mivorio".
					handleLastUrl = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) ||
							"mailto".equals(lastScheme) || "geo".equals(lastScheme) ||
							"market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
							"sms".equals(lastScheme) || "smsto".equals(lastScheme);
				}
				if (handleLastUrl) {
					// follow up on any URLs that push an about:blank without follow up
					handleUrl(webView, lastUri);
				} else {
					webView.loadUrl(lastUrl);
				}
				return true;
			} else {
				// Any other URL is recorded and loaded by the WebView.
				lastUrl = urlAsString;
				return false;
			}
		}

		private boolean launchExternalIntent(Uri uri, String scheme) {
			// Recorded before launching, so a following about:blank can replay this URI.
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(Html36233.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * An errorRes of 0 suppresses the toast; false is returned whenever the intent could not
		 * be started.
		 */
		private boolean startIntentForUri(String action, Uri uri, int errorRes) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorRes != 0) {
					Toast.makeText(Html36233.this.getApplicationContext(), errorRes, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}
	}
}
