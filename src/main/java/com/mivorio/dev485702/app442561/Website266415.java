/*
 * Hosts one WebView screen. onCreate sets up the WebView with a chrome client for location prompts
 * and storage quota, plus a view client that routes navigations. It then picks the first page from
 * an intent extra, saved state or a string resource. The view client's handleUrlLoading decides
 * per scheme whether the WebView loads a URL or hands it to another app, and records it in lastUrl
 * so a later about:blank navigation can replay it. Page start and finish drive pageLoading and the
 * refresh menu item, while onResume and onPause toggle resumed, which gates the offline dialog.
 */
package com.mivorio.dev485702.app442561;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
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

public class Website266415 extends MivorioActivity {
	/**
	 * Assigned in onCreate and set to null in onRenderProcessGone, so later users check it for
	 * null first.
	 */
	WebView webView;
	/**
	 * -1 means not yet resolved; onCreate fills it from ThemeResolver.
	 */
	int activityIndex = -1;
	/**
	 * Null until onCreateOptionsMenu runs. Its action view is expanded while a page loads and
	 * collapsed in onPageFinished.
	 */
	MenuItem refreshItem;
	/**
	 * The last non-blank URL whose load started. showOfflineDialog matches failing URLs against
	 * it, and Retry and the refresh item reload it.
	 */
	private String pageUrl;
	/**
	 * True between onResume and onPause; showOfflineDialog only shows its alert while this is
	 * true.
	 */
	private boolean resumed;
	private int pendingIndex = -1;
	/**
	 * While false, the sms/smsto branch of handleUrlLoading applies and the generic external-app
	 * branch is skipped.
	 */
	private boolean externalIntentsEnabled = false;
	/**
	 * Lets onCreateOptionsMenu show the refresh indicator for a load that started before the menu
	 * existed.
	 */
	private boolean pageLoading = false;
	/**
	 * Controls both the WebView geolocation setting in onCreate and whether location prompts are
	 * pursued or denied outright.
	 */
	private boolean geolocationEnabled = true;
	/**
	 * Drives the built-in zoom, support-zoom, overview-mode and wide-viewport settings together.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Hold a pending WebView location prompt between the permission request and its answer;
	 * onRequestPermissionsResult answers it and clears both.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	/**
	 * Fine and coarse location are requested together under request code 1, the code
	 * onRequestPermissionsResult checks for.
	 */
	private static String[] LOCATION_PERMISSIONS = new String[]{
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};

	// Calls the named no-argument WebView method (e.g. onPause() or onResume())
	// through reflection, ignoring any failure.
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	final class AppWebChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, e.g. an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
				// Location is granted only when both permissions are held; if either is missing,
				// the prompt is stored and the permissions are requested.
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Website266415.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
					android.support.v4.content.ContextCompat.checkSelfPermission(Website266415.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					geoCallback = callback;
					geoOrigin = origin;
					// When the system says a rationale is due, a dialog explains first. Positive
					// requests the permissions, while negative or cancel denies the stored prompt
					// at once.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Website266415.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Website266415.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(com.mivorio.dev485702.app442561.R.string.location_permission_request);
						android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Website266415.this, LOCATION_PERMISSIONS, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										geoCallback.invoke(geoOrigin, false, false);
										break;
								}
							}
						};
						android.content.DialogInterface.OnCancelListener cancelListener = new android.content.DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						AlertDialog.Builder builder = new AlertDialog.Builder(Website266415.this);
						builder.setMessage(message);
						builder.setPositiveButton(listener);
						builder.setNegativeButton(listener);
						builder.setOnCancelListener(cancelListener);
						Dialog dialog = builder.create();
						dialog.show();
					} else {
						ActivityCompat.requestPermissions(Website266415.this, LOCATION_PERMISSIONS, 1);
					}
				} else {
					// Both permissions already held: allow, with retain false so the WebView asks
					// again on a later prompt.
					callback.invoke(origin, true, false);
				}
            } else {
                // deny
                callback.invoke(origin, false, false);
            }
        }

	 }

	final class AppWebViewClient extends WebViewClient {

		String lastUrl = "";

		/**
		 * Acts only when the failing URL equals pageUrl, so errors for other resources are
		 * ignored. It blanks the view and offers Retry only if the activity is in the foreground
		 * and not finishing.
		 */
		private void showOfflineDialog(WebView view, String failingUrl) {
			if (pageUrl != null && pageUrl.equals(failingUrl)) {
				// onPageStarted does not record about:blank in pageUrl, so Retry and refresh still
				// target the failed page.
				view.loadUrl("about:blank");
				if (resumed) {
					// activity is NOT in background, show the alert.
					if (!isFinishing()) {
						// activity is NOT finishing, show the dialog
						AlertDialog.Builder builder = new AlertDialog.Builder(Website266415.this);
						builder.setTitle("No Internet connection");
						builder.setMessage("Please check your connection and try again.");
						builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								if (pageUrl != null) {
									view.loadUrl(pageUrl);
								}
							}
						});

						builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Canceled.
								dialog.dismiss();
							}
						});
						Dialog dialog = builder.create();
						dialog.show();
					}
				}
			}
		}

		/**
		 * Start an activity with the specified action and uri
		 */
		private boolean startActivityWithAction(String action, Uri uri,
				int errorMsgId) {
			// Recorded before the launch, so even a failed launch is what an about:blank
			// navigation replays. Any exception returns false, with a toast only when errorMsgId
			// is nonzero.
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorMsgId != 0) {
					Toast.makeText(getApplicationContext(), errorMsgId,
							Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}

		private boolean openExternalUri(Uri uri, String scheme) {
			// Same pattern as startActivityWithAction, but the intent comes from
			// IntentHelper.createIntent and a failure always shows the no-app toast.
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Returns true when the URL was dealt with here and the WebView must not load it, and
		 * false to let the WebView load it. Branch order matters: app links, tel, sms/smsto,
		 * mailto, geo, market and vnd.youtube are each handed off before the generic external
		 * branch, the asset root, about:blank and the default.
		 */
		private boolean handleUrlLoading(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			// App links are always consumed, even when opening fails and only a toast is shown.
			if (UriUtils.isAppLink(uri)) {
				if (!IntentHelper.openUri(Website266415.this, uri)) {
					Toast.makeText(
							getApplicationContext(),
							getString(
									com.mivorio.dev485702.app442561.R.string.failed_to_open_url,
									UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT)
							.show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// The number is pulled from the tel URI and converted, then sent with ACTION_DIAL.
				// The launch result is ignored and the URL counts as handled either way.
				uri = UriConverter.convert(UriUtils.getPhoneNumber(uri), 5432);
				startActivityWithAction(Intent.ACTION_DIAL, uri,
						com.mivorio.dev485702.app442561.R.string.dialer_not_available);
				return true;
			} else if (!externalIntentsEnabled
					&& ("sms".equals(scheme) || "smsto".equals(scheme))) {
				uri = UriConverter.convert(uri, 5432);
				openExternalUri(uri, scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				uri = UriConverter.convert(uri, 5418);
				startActivityWithAction(Intent.ACTION_VIEW, uri,
						com.mivorio.dev485702.app442561.R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				uri = UriConverter.convert(uri, 5418);
				startActivityWithAction(Intent.ACTION_VIEW, uri,
						com.mivorio.dev485702.app442561.R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				uri = UriConverter.convert(uri, 5432);
				startActivityWithAction(Intent.ACTION_VIEW, uri,
						com.mivorio.dev485702.app442561.R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				uri = UriConverter.convert(uri, 5383);
				startActivityWithAction(Intent.ACTION_VIEW, uri,
						com.mivorio.dev485702.app442561.R.string.no_app_found_to_open_url);
				return true;
			} else if (externalIntentsEnabled) {
				Uri targetUri = null;
				String targetUrl = null;
				try {
					if (UriUtils.isWebUri(uri)) {
						lastUrl = url;
						return false;
					}

					targetUri = UriConverter.toExternalUri(uri);
					targetUrl = targetUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), targetUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = targetUrl;
					return true;
				} catch (Exception e) {
					// falls through to the error message below
				}
				// The fallback message shows the formatted web URI, else the converted target if
				// conversion succeeded (which then becomes lastUrl), else the original URI.
				if (UriUtils.isWebUri(uri)) {
					Toast.makeText(
							getApplicationContext(),
							getString(com.mivorio.dev485702.app442561.R.string.failed_to_open_url,
									UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
							Toast.LENGTH_SHORT).show();
				}
				else if (targetUri != null) {
					Toast.makeText(
							getApplicationContext(),
							getString(
									com.mivorio.dev485702.app442561.R.string.failed_to_open_url,
									UriUtils.toDisplayString(targetUri)), Toast.LENGTH_SHORT)
					.show();
					lastUrl = targetUrl;
					return true;
				} else {
					Toast.makeText(
							getApplicationContext(),
							getString(com.mivorio.dev485702.app442561.R.string.failed_to_open_url,
									UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT)
							.show();
				}

				lastUrl = url;
				return true;
			} else if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				// Replays the previous navigation. If it used a handed-off scheme, it is routed
				// through handleUrlLoading again, e.g. after mailto the mail app reopens rather
				// than the WebView loading mailto; other URLs are loaded directly.
				Uri lastUri = Uri.parse(lastUrl);
				boolean reloadWithLastUrl = false;
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					reloadWithLastUrl = "mivorio".equals(lastScheme) ||
							"tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) ||
							"geo".equals(lastScheme) ||
                            "market".equals(lastScheme) ||
							"vnd.youtube".equals(lastScheme) ||
							"sms".equals(lastScheme) ||
							"smsto".equals(lastScheme);
				}

				if (reloadWithLastUrl) {
					handleUrlLoading(view, lastUri);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			} else {
				// Any other URL is remembered and loaded by the WebView.
				lastUrl = url;
				return false;
			}
		}

		@Override
		@TargetApi(24)
		public boolean shouldOverrideUrlLoading(WebView view,
				WebResourceRequest request) {
			// This request-based overload and the string overload below both funnel into
			// handleUrlLoading.
			Uri uri = request.getUrl();
			return handleUrlLoading(view, uri);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// A null or empty URL is consumed (true) so the WebView does not navigate.
			if (url != null && !url.equals("")) {
				Uri uri = Uri.parse(url);
				return handleUrlLoading(view, uri);
			} else {
				lastUrl = url;
				return true;
			}
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onLoadResource(WebView view, String url) {

		}

		public void onPageFinished(WebView view, String url) {
			// Ends the loading state and indicator, and flushes cookies with CookieSyncManager,
			// which onCreate created.
			pageLoading = false;
			if (refreshItem!= null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank")) {
				// A blank page was loaded; clear history so that going back
				// does not return to about:blank
				view.clearHistory();
			}
		}

		@TargetApi(24)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// This callback also fires for subresources; showOfflineDialog ignores failures whose
			// URL is not pageUrl.
			int errorCode = error.getErrorCode();
			String url = request.getUrl().toString();
			showOfflineDialog(view, url);
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped so pageUrl keeps the real page after the offline dialog
			// blanks the view.
			if (!url.equals("about:blank")) {
				pageUrl = url;
			}
			pageLoading = true;
			showRefreshing();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Older signature of the error callback; it takes the same path as the request-based
			// one.
			showOfflineDialog(view, failingUrl);
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Returning true tells the system the app has handled the render crash, so the app is
			// not killed. From then on the WebView is unusable and the field is null, which
			// onKeyDown checks.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}
	}

	protected void setContentView() {
		// The layout must contain R.id.webView1, which onCreate looks up.
		setContentView(com.mivorio.dev485702.app442561.R.layout.webview_main);
	}

	/**
	 * Uses the expanded action view of the refresh item as the loading indicator; it does nothing
	 * until the menu exists.
	 */
	final protected void showRefreshing() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// activityIndex may already have been set before onCreate runs, so it is resolved only when
		// it still holds -1.
		if (activityIndex == -1) {
			activityIndex = ThemeResolver.resolve(this);
		}

		setToolbarTitle(R.string.Website266415_activity_title);

		// Must run before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
		// onResume.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		// Both clients are installed before any loadUrl below, so the first page is already routed
		// and tracked.
		webView.setWebChromeClient(new AppWebChromeClient());

        if (geolocationEnabled) {
		    webView.getSettings().setGeolocationEnabled(true);
        }

		webView.setWebViewClient(new AppWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// On Lollipop and later, mixed content is allowed in compatibility mode and third-party
		// cookies are accepted for this WebView.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager manager = CookieManager.getInstance();
			manager.setAcceptThirdPartyCookies(webView, true);
		}

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
		    webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// With built-in zoom on, pinch zoom works but the on-screen zoom buttons stay hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads first try ACTION_VIEW with the reported MIME type, then IntentHelper.openUrl,
		// and finally a toast if neither finds an app.
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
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
		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			navigationPage = intent.getStringExtra("com.mivorio.dev485702.app442561.NAVIGATION_PAGE");
		}
		if (navigationPage != null && !navigationPage.equals("")) {
			String url = "file:///android_asset/"
					+ "Website266415" + navigationPage;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Website266415_webview_content));
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.mivorio.dev485702.app442561.R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// Catches a load that began before the menu was inflated.
		if (pageLoading) {
			showRefreshing();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
	}

	@Override
	public void onDestroy() {
		// Goes through reflection, which does nothing when webView is already null after a
		// render-process crash.
		invokeWebViewMethod("destroy");
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first and falls to the default handling only when
		// there is no history or the WebView is gone.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case com.mivorio.dev485702.app442561.R.id.refresh:
			if (webView != null) {
				// Loading pageUrl instead of reload() returns to the failed page after the offline
				// dialog has shown about:blank. reload() is used only when no page has started
				// yet.
				if (pageUrl != null) {
					webView.loadUrl(pageUrl);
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
		// Pauses the WebView and cookie sync, then clears resumed so load errors in the background
		// show no dialog.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only answers a code-1 request with a pending prompt. Any denial, or an empty result (an
		// interrupted request), denies, e.g. [GRANTED, DENIED] gives false. Clearing the fields
		// keeps a later result from reusing the callback.
		if (requestCode == 1 && geoCallback!= null && geoOrigin != null) {
			boolean allowed = true;
			if (grantResults.length > 0) {
				for (int result: grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						allowed = false;
						break;
					}
				}
			} else {
				allowed = false;
			}
			geoCallback.invoke(geoOrigin, allowed, false);
			geoCallback = null;
			geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Mirrors onPause in reverse: the WebView and cookie sync resume, and resumed re-enables
		// the offline dialog.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	/**
	 * The WebView's state goes into the bundle along with the activity's own.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// onCreate restores this state only when no navigation extra was given.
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

	/**
	 * One checker shared by every instance of this activity.
	 */
	private static MivorioActivity.ReachabilityChecker activityHelper = new MivorioActivity.ReachabilityChecker();

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The candidate parent activities come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website266415_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		// Fixed type label reported alongside the activity title.
		return "Website";
	}

}
