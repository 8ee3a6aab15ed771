/*
 * Hosts one WebView screen that loads a bundled asset page, a saved state or a configured start
 * URL, and hands links with non-web schemes (tel, sms, mailto, geo, market, vnd.youtube and URIs
 * that UriUtils.isAppLink accepts) to other apps through intents instead of loading them.
 * PageClient tracks the current and last URL, toggles the loading flag behind the refresh menu
 * item, and on a failed main-page load swaps in about:blank and offers a Retry dialog.
 * ChromeClient answers geolocation prompts, keeping the WebView callback in fields until
 * onRequestPermissionsResult delivers the user's answer. Lifecycle callbacks forward pause, resume
 * and destroy to the WebView by reflection and start or stop cookie syncing.
 */
package com.mivorio.dev485702.app442561;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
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

public class Website738294 extends MivorioActivity {
	WebView webView;

	int activityIndex = -1;
	private int pendingIndex = -1;
	/**
	 * Last non-blank URL whose load started; the refresh item, the Retry button and handleError's
	 * failing-URL match all read it.
	 */
	private String currentUrl;

	/**
	 * As initialised to false, sms and smsto links go through openWithIntent, and the generic
	 * conversion branch in handleUrl is skipped.
	 */
	private boolean useIntentHandling = false;
	/**
	 * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it so a menu created
	 * mid-load still shows the loading state.
	 */
	private boolean loading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and ChromeClient's prompt answer;
	 * while false, every site prompt is denied at once.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	/**
	 * Holds a pending geolocation prompt between the permission request and
	 * onRequestPermissionsResult, which answers it and clears both fields.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	/**
	 * Request code matched in onRequestPermissionsResult; the fine and coarse permissions below
	 * are always requested together.
	 */
	private final static int PERMISSION_REQUEST_LOCATION = 1;
	private static String[] locationPermissions = new String[] {
			android.Manifest.permission.ACCESS_FINE_LOCATION,
			android.Manifest.permission.ACCESS_COARSE_LOCATION
	};

	private static MivorioActivity.ReachabilityChecker reachabilityChecker = new MivorioActivity.ReachabilityChecker();

	// Calls a no-argument WebView method by reflection; failures are ignored.
	private void invokeWebViewMethod(String methodName) {
		// webView is null after a renderer crash, so calls made after that are skipped.
		if(webView == null) {
			return;
		}
		try {
			// Resolved at run time; if the method is absent on this platform the call quietly does
			// nothing.
			Method method = WebView.class.getMethod(methodName);
			method.invoke(webView);
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
	}

	/**
	 * True between onResume and onPause; handleError shows its dialog only while this is set.
	 */
	private boolean resumed;

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material");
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
	protected boolean isToolbarEnabled() { return true; }

	MenuItem refreshItem;
	/**
	 * refreshItem stays null until the options menu is inflated, so calls before that do nothing;
	 * onPageFinished collapses the action view this expands.
	 */
	protected final void updateRefreshIcon() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	/**
	 * Routes each navigation through handleUrl and reacts to page start, finish, load errors and
	 * renderer crashes by updating the activity's URL and loading state.
	 */
	final class PageClient extends WebViewClient {
		/**
		 * Last URL this client loaded or handed out; starts empty, and a later about:blank
		 * navigation replays it.
		 */
		String lastUrl = "";

		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Request-based overload for newer platforms; both shouldOverrideUrlLoading overloads
			// share handleUrl, so routing rules live in one place.
			return handleUrl(view, request.getUrl());
		}

		@Override
		public void onPageFinished(final WebView view, String url) {
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			// Flushes cookies set during this load to storage.
			CookieSyncManager.getInstance().sync();

			// After the blank placeholder loads, history is cleared, so canGoBack is false and the
			// next Back leaves the activity.
			if(url.equals("about:blank")) {
				view.clearHistory();
			}

		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped so currentUrl keeps the real page, which Retry and refresh
			// then load again after an error.
			if(!url.equals("about:blank")) {
				currentUrl = url;
			}
			loading = true;
			updateRefreshIcon();
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Returning true keeps the app process alive; the field is nulled so onKeyDown,
			// refresh and invokeWebViewMethod skip the destroyed view.
			if(webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, String url) {
			// A null or empty URL is consumed so nothing loads, and it is still recorded in
			// lastUrl.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}

			Uri uri = Uri.parse(url);
			return handleUrl(view, uri);
		}

		/**
		 * Returns true when the WebView must not load the URI and false to let it load. The checks
		 * run in order: app links, the fixed schemes, the generic intent branch, the asset
		 * directory, the about:blank replay, and finally ordinary loading.
		 */
		private boolean handleUrl(final WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String uriString = uri.toString();
			if(UriUtils.isAppLink(uri))
			{
				boolean openSuccess = IntentHelper.openUri(Website738294.this, uri);
				// The link counts as handled even when no app opens it; the user only gets a
				// toast.
				if(!openSuccess)
				{
					String message = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				}

				lastUrl = uri.toString();
				return true;
			}
			if("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in but does not place the
				// call; launchIntent also records lastUrl.
				launchIntent(Intent.ACTION_DIAL, UriConverter.convert(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			else if (!useIntentHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri smsUri = UriConverter.convert(uri, 5432);
				openWithIntent(smsUri, scheme);
				return true;
			}
			else if("mailto".equals(scheme)) {
				Uri mailtoUri = UriConverter.convert(uri, 5418);
				launchIntent(Intent.ACTION_VIEW, mailtoUri, R.string.no_email_clients_configured);
				return true;
			}
			else if("geo".equals(scheme)) {
				Uri geoUri = UriConverter.convert(uri, 5418);
				launchIntent(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if("market".equals(scheme)) {
				Uri marketUri = UriConverter.convert(uri, 5432);
				launchIntent(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if("vnd.youtube".equals(scheme)) {
				Uri youtubeUri = UriConverter.convert(uri, 5383);
				launchIntent(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
				return true;
			}
			else if (useIntentHandling)
			{
				// Declared outside the try so the fallback below can report the converted form
				// when conversion succeeded but a later step threw. Web URIs still load in the
				// WebView; anything else is converted and opened in another app.
				Uri converted = null;
				String convertedUrl = null;
				try {
					if(UriUtils.isWebUri(uri))
					{
						lastUrl = uriString;
						return false;
					}
					converted = UriConverter.toExternalUri(uri);
					convertedUrl = converted.toString();

					try {
						IntentHelper.openUrl(view.getContext(), convertedUrl);
					} catch (android.content.ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = convertedUrl;
					return true;
				} catch (Exception e) {}

				if(UriUtils.isWebUri(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					lastUrl = uri.toString();
				} else {
					// Example: if toExternalUri threw, converted is still null, so the toast shows
					// the original URI and lastUrl keeps it.
					if(converted != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(converted)), Toast.LENGTH_SHORT).show();
						lastUrl = convertedUrl;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = uri.toString();
					}
				}

				return true;
			}

			// The asset webkit directory itself is loaded in place.
			if("file:///android_asset/webkit/".equals(uriString)) {
				return false;
			}

			// A blank page replays the last URL, handing special schemes back to this method
			if("about:blank".equalsIgnoreCase(uriString)) {
				// Example: with lastUrl "tel:123", a later about:blank navigation runs handleUrl
				// on it again and relaunches the dialer; with an ordinary https lastUrl the page
				// is loaded again instead.
				Uri uriLast = Uri.parse(lastUrl);
				boolean handleLastUrl = false;
				if (uriLast != null) {
					String schemeLast = uriLast.getScheme();
					boolean handle =
							"mivorio".equals(schemeLast)
									|| "tel".equals(schemeLast)
									|| "mailto".equals(schemeLast)
									|| "geo".equals(schemeLast)
									|| "market".equals(schemeLast)
									|| "vnd.youtube".equals(schemeLast)
									|| "sms".equals(schemeLast)
									|| "smsto".equals(schemeLast);
					if (handle) {
						handleLastUrl = true;
					}
				}

				if(handleLastUrl)
				{
					handleUrl(view, uriLast);
				}
				else
				{
					view.loadUrl(lastUrl);
				}
				return true;
			}

			// Ordinary URLs are remembered and left to the WebView to load.
			lastUrl = uri.toString();
			return false;
		}

		/**
		 * Records lastUrl before starting so it is set even when no app handles the intent; any
		 * failure shows a toast and returns false.
		 */
		private boolean openWithIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();

			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}

			return true;
		}

		/**
		 * A resource id of 0 suppresses the toast; lastUrl is set first for the same reason as in
		 * openWithIntent.
		 */
		private boolean launchIntent(String action, Uri uri, int noAppFoundErrorResourceId) {
			lastUrl = uri.toString();

			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
			} catch (Exception e) {
				if(noAppFoundErrorResourceId != 0) {
					Toast.makeText(getApplicationContext(), noAppFoundErrorResourceId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}

			return true;
		}

		@TargetApi(24)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request,
									WebResourceError error) {
			error.getErrorCode();
			String url = request.getUrl().toString();

			handleError(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			handleError(view, failingUrl);
		}

		private void handleError(final WebView view, String failingUrl) {
			if(currentUrl == null || !currentUrl.equals(failingUrl)) {
				return;
			}

			view.loadUrl("about:blank");
			// No dialog is built while the activity is paused or finishing.
			if(resumed && !isFinishing()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Website738294.this);
				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");
				builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (currentUrl != null) {
							view.loadUrl(currentUrl);
						}
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
														  String url) {
			return super.shouldInterceptRequest(view, url);
		}
	}

	final class ChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
											long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the site's estimate; for example, an estimatedSize of 5 MB yields a 10
			// MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// The third invoke argument false means the WebView does not remember the decision, so
			// the site asks again next time.
			if(!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}

			// Both permissions must already be granted to allow the site at once.
			boolean permissionsAlreadyGranted =
					android.support.v4.content.ContextCompat.checkSelfPermission(Website738294.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
							android.support.v4.content.ContextCompat.checkSelfPermission(Website738294.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

			if(permissionsAlreadyGranted) {
				callback.invoke(origin, true, false);
				return;
			}

			// Stored before any request or dialog so the later permission result or dialog button
			// can answer this prompt.
			geoCallback = callback;
			geoOrigin = origin;

			boolean shouldShowRequestPermissionRationale =
					ActivityCompat.shouldShowRequestPermissionRationale(Website738294.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Website738294.this, android.Manifest.permission.ACCESS_COARSE_LOCATION);

			// Without a rationale the system request goes out directly; otherwise the dialog below
			// explains first, and its negative button or a cancel denies the site.
			if (!shouldShowRequestPermissionRationale) {
				ActivityCompat.requestPermissions(Website738294.this, locationPermissions, PERMISSION_REQUEST_LOCATION);
				return;
			}

			String promptMessage = getString(R.string.location_permission_request);

			DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							// Positive button clicked
							ActivityCompat.requestPermissions(Website738294.this, locationPermissions, PERMISSION_REQUEST_LOCATION);

							break;

						case DialogInterface.BUTTON_NEGATIVE:
							// Negative button clicked
							geoCallback.invoke(geoOrigin, false, false);
							break;
					}
				}
			};

			DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					geoCallback.invoke(geoOrigin, false, false);
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(Website738294.this);
			builder
					.setMessage(promptMessage)
					.setPositiveButton(onClickListener)
					.setNegativeButton(onClickListener)
					.setOnCancelListener(onCancelListener)
					.create()
					.show();
		}
	}

	public Website738294() {
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website738294_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Resolved only once; -1 marks an index that has not been looked up yet.
		if (activityIndex == -1) {
			activityIndex = ThemeResolver.resolve(this);
		}

		setToolbarTitle(R.string.Website738294_activity_title);

		// Must run before the CookieSyncManager.getInstance calls in onResume and onPageFinished,
		// which throw if no instance was created.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if(geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookie acceptance use Lollipop APIs, hence the
		// version check.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// zoomEnabled drives all zoom and viewport settings together; on-screen zoom buttons stay
		// hidden while pinch zoom follows the flag.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// A download is first offered to an app that views the URL with its MIME type; if none
		// exists, IntentHelper.openUrl tries the bare URL, and only if that also fails is a toast
		// shown.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition, String mimetype,
										long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri downloadUrl = Uri.parse(url);
				intent.setDataAndType(downloadUrl, mimetype);
				try {
					startActivity(intent);
				} catch(ActivityNotFoundException e) {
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
		if(intent != null) {
			page = intent.getStringExtra("com.mivorio.dev485702.app442561.NAVIGATION_PAGE");
		}
		if(page != null && !page.equals(""))
		{
			String url = "file:///android_asset/Website738294" + page;
			webView.loadUrl(url);
		}
		else if(savedInstanceState != null)
		{
			webView.restoreState(savedInstanceState);
		}
		else
		{
			webView.loadUrl(getString(R.string.Website738294_webview_content));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// If a page is already loading when the menu is created, the refresh item shows the
		// loading state right away.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			updateRefreshIcon();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					if(currentUrl != null) {
						// Loading currentUrl rather than reloading means that when the blank
						// placeholder is showing after an error, refresh fetches the failed page
						// again; reload runs only when no page has started.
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The WebView state goes into the bundle along with the activity's own.
		if (webView != null) {
			// Paired with restoreState in onCreate, which runs only when no navigation-page extra
			// is present.
			webView.saveState(outState);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history and only leaves the activity when there is nothing
		// to go back to, or when webView is null after a renderer crash.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
		// After pausing the WebView and stopping cookie sync, resumed is cleared so error dialogs
		// are suppressed while in the background.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_LOCATION: {
                // With no pending prompt the result is passed on to the superclass.
                if(geoCallback == null || geoOrigin == null) {
                    break;
                }

                // If request is cancelled, the result arrays are empty.
                boolean allGranted = grantResults.length > 0;
                for (int i = 0; i < grantResults.length; i++) {
                    allGranted = allGranted && grantResults[i] == PackageManager.PERMISSION_GRANTED;
                }

                // The fields are cleared after answering so a later result cannot invoke an
                // already answered callback.
                geoCallback.invoke(geoOrigin, allGranted, false);
                geoCallback = null;
                geoOrigin = null;
                return;
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

	@Override
	public void onResume() {
		super.onResume();
		// Resumes the WebView and cookie sync, and marks the activity as resumed so handleError
		// may show its dialog again.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// The WebView is destroyed before the activity; after a renderer crash webView is already
		// null and this step is skipped.
		invokeWebViewMethod("destroy");
		super.onDestroy();
	}

}
