/*
 * Shows one WebView screen that loads a bundled asset page named by an intent extra, a saved
 * WebView state, or a default URL from resources. A WebViewClient subclass routes link navigation:
 * schemes such as tel, mailto, geo, market and vnd.youtube are sent out as intents, while web URLs
 * stay in the view. The field lastUrl records the last routed URI so that a later about:blank load
 * can replay it. A WebChromeClient subclass answers geolocation prompts, keeping the callback and
 * origin in fields until the dialog or onRequestPermissionsResult answers them. Page start and
 * finish drive the refresh menu animation, and lifecycle callbacks pause, resume and destroy the
 * WebView through reflection and control cookie syncing.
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
import android.support.v4.content.ContextCompat;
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

public class Html25518 extends MivorioActivity  {
	/**
	 * Set in onCreate and set back to null by onRenderProcessGone, so code that can run after a
	 * renderer crash must check it for null.
	 */
	WebView webView;
	int activityIndex = -1;
	/**
	 * Holds the last page that started loading other than about:blank; refresh, the
	 * connection-error check and the Retry button all read it, so the blank error page never
	 * replaces the URL to retry.
	 */
	private String currentUrl;
	private int navigationState = -1;
	/**
	 * Chooses between the two routing modes at the end of handleUrl; it also decides whether sms
	 * and smsto links get their own branch.
	 */
	private boolean intentHandlingEnabled = false;
	/**
	 * True between onResume and onPause; the connection-error dialog is built only while it is
	 * true.
	 */
	private boolean resumed;

	/**
	 * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it because the
	 * menu can be created after a load has already begun.
	 */
	private boolean pageLoading = false;

	/**
	 * Null until onCreateOptionsMenu runs; starting and stopping the animation both check for
	 * null.
	 */
	MenuItem refreshItem;

	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Holds a pending geolocation prompt until it is answered; onRequestPermissionsResult invokes
	 * the callback and then clears both fields. A second prompt that arrives before the result
	 * replaces the first pair.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	private static final int GEOLOCATION_PERMISSIONS_REQUEST_CODE = 1;
	/**
	 * Both location permissions go out in one request, and onRequestPermissionsResult allows
	 * access only if every returned result is granted.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.webview_main);
	}

	// calls a no-argument WebView method by name via reflection, ignoring failures
	private void invokeWebViewMethod(String methodName) {
		// The null check skips the call once the WebView has been destroyed after a renderer
		// crash.
		if (webView != null) {
			Method method = null;
			try {
				// getMethod finds only public methods, inherited ones included; if the name is not
				// found, method stays null and the call is skipped.
				method = WebView.class.getMethod(methodName);
			} catch (NoSuchMethodException e) {
			}

			if (method != null) {
				try {
					method.invoke(webView);
				} catch (IllegalAccessException e) {
				} catch (InvocationTargetException e) {
				}
			}
		}
	}

	/**
	 * Expanding the refresh item's action view serves as the loading indicator; onPageFinished
	 * collapses it again.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	final class ChromeClientImpl extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the size that the page estimated, so an estimate of 5,000,000 bytes
			// gives a quota of 10,000,000.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// With geolocation off, the origin is denied at once; the last argument of every
			// invoke is false, so no answer is retained.
			if (geolocationEnabled) {
				// determine if we have been granted permission to use fine and coarse location
				if (ContextCompat.checkSelfPermission(Html25518.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(Html25518.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

					// grant access to geolocation
					callback.invoke(origin, true, false);
				}
				else {
					// save callback and origin to be used when activity requests permissions
					geoCallback = callback;
					geoOrigin = origin;

					// determine if we should explain to the user why we want their location
					boolean explain = ActivityCompat.shouldShowRequestPermissionRationale(Html25518.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html25518.this, Manifest.permission.ACCESS_COARSE_LOCATION);
					// When a rationale is due, the permission request waits for the dialog's
					// positive button, and both the negative button and cancelling deny access
					// through the stored callback and origin.
					if (explain) {
						// give the user some information about why we want the permission
						String message = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener dialogOnClick = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// request the permission
										ActivityCompat.requestPermissions(Html25518.this, locationPermissions, GEOLOCATION_PERMISSIONS_REQUEST_CODE);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										geoCallback.invoke(geoOrigin, false, false);
										break;
								}
							}
						};

						new AlertDialog.Builder(Html25518.this)
								.setMessage(message)
								.setPositiveButton(dialogOnClick)
								.setNegativeButton(dialogOnClick)
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										geoCallback.invoke(geoOrigin, false, false);
									}
								})
								.create()
								.show();
					}
					else {
						// we can request the permission without explaining
						ActivityCompat.requestPermissions(Html25518.this, locationPermissions, GEOLOCATION_PERMISSIONS_REQUEST_CODE);
					}
				}
			}
			else {
				// deny access to geolocation, current origin
				callback.invoke(origin, false, false);
			}
		}
	}

	final class WebClientImpl extends WebViewClient {
		/**
		 * Starts empty and is set on most routing paths; the about:blank branch of handleUrl
		 * parses it to decide what to replay.
		 */
		String lastUrl = "";

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		/**
		 * Stores the URI in lastUrl before trying, so a later about:blank can replay it even if
		 * the launch failed. Any exception is caught, and a failMessageResourceId of 0 suppresses
		 * the toast.
		 */
		private boolean launchIntent(String action, Uri uri, int failMessageResourceId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				Html25518.this.startActivity(intent);
				return true;
			}
			catch (Exception e) {
				if (failMessageResourceId != 0) {
					Toast.makeText(Html25518.this.getApplicationContext(), failMessageResourceId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Works like launchIntent, but the intent comes from IntentHelper.createIntent with the
		 * original scheme, and any failure shows the same no-app toast.
		 */
		private boolean launchUriWithIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);

				Html25518.this.startActivity(intent);
				return true;
			}
			catch (Exception e) {
				Toast.makeText(Html25518.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Returns true when the URL was handled outside the WebView or dropped on purpose, and
		 * false to let the WebView load it. The checks run in a fixed order: app links first, then
		 * tel, sms and smsto, mailto, geo, market and vnd.youtube, then the fallback for the
		 * current mode. A URI that passes the app-link test never reaches the scheme checks.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			if (UriUtils.isAppLink(uri)) {
				if (!IntentHelper.openUri(Html25518.this, uri)) {
					Toast.makeText(Html25518.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}

			if ("tel".equals(scheme)) {
				// The phone number is taken from the URI and rebuilt before it is opened with the
				// dial action, so the user still has to place the call. The branch returns true
				// even if the launch fails.
				launchIntent("android.intent.action.DIAL", UriConverter.convert(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
				return true;
			}

			// This branch applies only when intent handling is off; otherwise sms links fall
			// through to the generic path further down.
			if (!intentHandlingEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				uri = UriConverter.convert(uri, 5432);
				launchUriWithIntent(uri, scheme);
				return true;
			}

			if ("mailto".equals(scheme)) {
				uri = UriConverter.convert(uri, 5418);
				launchIntent("android.intent.action.VIEW", uri, R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme)) {
				uri = UriConverter.convert(uri, 5418);
				launchIntent("android.intent.action.VIEW", uri, R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme)) {
				uri = UriConverter.convert(uri, 5432);
				launchIntent("android.intent.action.VIEW", uri, R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme)) {
				uri = UriConverter.convert(uri, 5383);
				launchIntent("android.intent.action.VIEW", uri, R.string.no_app_found_to_open_url);
				return true;
			}

			// Stays null until toExternalUri succeeds, which lets the catch block tell which URI
			// to name in the failure toast.
			Uri fallbackUri = null;

			// Web URIs return false so the WebView loads them. Any other URI is converted by
			// toExternalUri and opened outside the app; a missing app is reported here, and any
			// other exception goes to the outer catch.
			if (intentHandlingEnabled) {
				try {
					if (UriUtils.isWebUri(uri)) {
						lastUrl = url;
						return false;
					}

					fallbackUri = UriConverter.toExternalUri(uri);
					url = fallbackUri.toString();

					try {
						IntentHelper.openUrl(view.getContext(), url);
					}
					catch (ActivityNotFoundException e) {
						Toast.makeText(Html25518.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = url;
					return true;
				}
				catch (Exception exc) {
					// For a non-web URI, the toast names the converted URI if the conversion
					// succeeded and the original otherwise; web URIs are passed through
					// formatForDisplay first.
					if (!UriUtils.isWebUri(uri)) {
						if (fallbackUri != null) {
							Toast.makeText(Html25518.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(fallbackUri)), Toast.LENGTH_SHORT).show();
						}
						else {
							Toast.makeText(Html25518.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
						}
					}
					else {
						Toast.makeText(Html25518.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					}
					lastUrl = url;
					return true;
				}
			}
			else {
				// This asset address is handed to the WebView without updating lastUrl.
				if ("file:///android_asset/webkit/".equals(url)) {
					return false;
				}

				// For example, after a mailto link lastUrl holds that URI, so a following
				// about:blank navigation runs handleUrl on it again. Any other lastUrl is reloaded
				// in the view instead.
				if ("about:blank".equalsIgnoreCase(url)) {
					Uri lastUri = Uri.parse(lastUrl);
					boolean processUri = false;

					if (lastUri != null) {
						scheme = lastUri.getScheme();
						processUri = "mivorio".equals(scheme) ||
								"tel".equals(scheme) ||
								"mailto".equals(scheme) ||
								"geo".equals(scheme) ||
								"market".equals(scheme) ||
								"vnd.youtube".equals(scheme) ||
								"sms".equals(scheme) ||
								"smsto".equals(scheme);
					}

					if (processUri) {
						// Recursion is bounded because lastUri has one of the listed schemes and so
						// cannot be about:blank.
						handleUrl(view, lastUri);
					}
					else {
						view.loadUrl(lastUrl);
					}
					return true;
				}

				lastUrl = url;
				return false;
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL cancels the load and is still stored in lastUrl.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			Uri uri = Uri.parse(url);
			return handleUrl(view, uri);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// This overload is used on newer API levels and sends the request URL to the same
			// routing, so both overloads behave the same.
			return handleUrl(view, request.getUrl());
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}

			CookieSyncManager.getInstance().sync();

			// Clearing history once about:blank has loaded means canGoBack is false afterwards, so
			// Back in onKeyDown goes to the activity instead of returning to the blank page.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped so that currentUrl keeps the failed page for Retry and
			// refresh.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}

			pageLoading = true;
			startRefreshAnimation();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showConnectionError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			showConnectionError(view, request.getUrl().toString());
		}

		private void showConnectionError(WebView view, String failingUrl) {
			// Only a failure of the main page, whose URL matches currentUrl, swaps the view to
			// about:blank; failed subresources have other URLs and are ignored here.
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");

				// The dialog is built only while the activity is resumed and not finishing, so
				// none is attached to an activity that is going away.
				if (resumed && !isFinishing()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Html25518.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (currentUrl != null) {
								// Retry reloads currentUrl, which onPageStarted left unchanged
								// when about:blank loaded.
								view.loadUrl(currentUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Returning true tells the system the app has handled the crash; the dead WebView must
			// not be used again. Other code that reads webView, onKeyDown among it, checks for null.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// activityIndex starts at -1, so the index is resolved only once per instance.
		if (activityIndex == -1) {
			activityIndex = ThemeResolver.resolve(this);
		}

		setToolbarTitle(R.string.Html25518_activity_title);

		// The CookieSyncManager instance must exist before getInstance is called in onResume,
		// onPause and onPageFinished.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClientImpl());
		// Geolocation in the WebView settings follows the same flag that ChromeClientImpl checks
		// when a prompt arrives.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new WebClientImpl());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// From Lollipop on, this view allows mixed content in compatibility mode and accepts
		// third-party cookies.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			// this is the #deprecated part
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// The one zoomEnabled flag drives zoom support, built-in controls, overview mode and wide
		// viewport together, while the on-screen zoom buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is first handed to an app for its URL and MIME type; if none is found,
		// IntentHelper.openUrl tries the bare URL, and a toast appears if that also fails.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri downloadUri = Uri.parse(url);

				intent.setDataAndType(downloadUri, mimetype);
				try {
					startActivity(intent);
				}
				catch (ActivityNotFoundException ex) {
					try {
						IntentHelper.openUrl(webView.getContext(), url);
					} catch (ActivityNotFoundException noAppForUrl) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		String page = "";
		Intent intent = getIntent();
		if (intent != null) {
			page = intent.getStringExtra("com.mivorio.dev485702.app442561.NAVIGATION_PAGE");
		}

		if (page != null && !page.equals("")) {
			page = "file:///android_asset/" + "Html25518" + page;
			webView.loadUrl(page);
		}
		else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		}
		else {
			webView.loadUrl(getString(R.string.Html25518_webview_content));
		}
	}

	@Override
	public void onDestroy() {
		// The WebView is destroyed through the reflection helper before the superclass tears down;
		// the helper does nothing if the view is already gone.
		invokeWebViewMethod("destroy");
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
	}

	@Override
	public void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		// Cookie syncing stops while the activity is paused, and onResume starts it again.
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// The refresh item is kept for the page callbacks; if a load started before the menu
		// existed, its animation starts now.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A null webView, left by onRenderProcessGone, leaves Back to the activity.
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
					// Loading currentUrl instead of calling reload returns to the failed page
					// after an error, where reload would only reload about:blank.
					if (currentUrl != null) {
						webView.loadUrl(currentUrl);
					}
					else {
						webView.reload();
					}
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case GEOLOCATION_PERMISSIONS_REQUEST_CODE: {
				// A result is applied only while a prompt is pending; otherwise the superclass
				// handles it. Access is allowed only if there is at least one result and all of
				// them are granted, so an empty result array denies.
				if (geoCallback != null && geoOrigin != null) {
					boolean allow = false;
					if (grantResults.length > 0) {
						allow = true;
						for (int result : grantResults) {
							if (result != PackageManager.PERMISSION_GRANTED) {
								allow = false;
								break;
							}
						}
					}
					geoCallback.invoke(geoOrigin, allow, false);

					// Clearing both fields sends any later result, with no prompt pending, to the
					// superclass.
					geoCallback = null;
					geoOrigin = null;
				}
				else {
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The static checker shared by all instances decides reachability with the "material"
		// argument.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Html25518_activity_title);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The WebView state is saved into the bundle along with the activity's own.
		if (webView != null) {
			webView.saveState(outState);
		}
	}

	/**
	 * Static, so one checker serves every instance of this activity.
	 */
	private static MivorioActivity.ReachabilityChecker activityHelper = new MivorioActivity.ReachabilityChecker();
}
