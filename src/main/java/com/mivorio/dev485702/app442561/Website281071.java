/*
 * Shows web content in a WebView screen, loading one of three things: an asset page named by an
 * intent extra, a saved WebView state, or a default URL from resources. A WebChromeClient subclass
 * grants database quota and passes page location requests through Android runtime permissions. It
 * keeps the pending callback and origin in fields that onRequestPermissionsResult later answers. A
 * WebViewClient subclass sends special-scheme links to other apps through intents, loads other
 * URLs in place, and swaps a failed main page for a retry dialog. Page start and finish events
 * toggle a loading flag and the refresh item's action view, and lifecycle methods pass resume,
 * pause and destroy on to the WebView by reflection.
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

public class Website281071 extends MivorioActivity
{
	/**
	 * Set from the layout in onCreate; onRenderProcessGone sets it to null, which is why later
	 * code checks it first.
	 */
	WebView webView;
	int activityIndex = -1;
	/**
	 * Assigned in onCreateOptionsMenu, so it stays null until the menu exists;
	 * startRefreshAnimation and onPageFinished check for that.
	 */
	MenuItem refreshItem;
	/**
	 * Latest URL seen by onPageStarted other than about:blank; refresh and retry load it, and
	 * handleLoadError matches failing URLs against it.
	 */
	private String reloadUrl;
	/**
	 * True between onResume and onPause; the connection error dialog is only shown while it is
	 * true.
	 */
	private boolean resumed;
	private int pendingState = -1;
	/**
	 * When true, handleUrl keeps web URLs in the WebView and hands other schemes to outside apps,
	 * and sms links also take that branch instead of launchIntent.
	 */
	private boolean useExternalHandler = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so a menu
	 * built mid-load starts the refresh animation.
	 */
	private boolean loading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and every location prompt, which is
	 * denied at once when false.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Together with geoOrigin, holds a location prompt waiting on the user; the permission result
	 * or the dialog's deny and cancel paths answer it.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	/**
	 * Both location permissions are requested together under request code 1, the code
	 * onRequestPermissionsResult looks for.
	 */
	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	/**
	 * Static, so one checker serves every instance; isParentReachable asks it.
	 */
	private static ReachabilityChecker parentChecker = new ReachabilityChecker();

	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		// The -1 sentinel means the index has not been resolved yet, so it is resolved once here.
		if (activityIndex == -1)
			activityIndex = ThemeResolver.resolve(this);
		setToolbarTitle(R.string.Website281071_activity_title);

		// The CookieSyncManager instance must exist before onResume, onPause and onPageFinished
		// call getInstance on it.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new UrlClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Database path is built from the package name under the app's private data directory.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed content mode and third-party cookie acceptance are set only from Lollipop on.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		// Plugin state is set only on releases newer than ECLAIR_MR1.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		// All four zoom settings follow zoomEnabled, while the on-screen zoom buttons stay hidden
		// either way.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Downloads are not fetched here; the URL goes to an app that can view its MIME type, then
		// to IntentHelper.openUrl, and a toast shows if neither finds a handler.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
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
		Intent intent = getIntent();
		// getStringExtra returns null when the extra is absent, so both null and empty must fall
		// through to the next case.
		String startPage = "";
		if (intent != null)
			startPage = intent.getStringExtra("com.mivorio.dev485702.app442561.NAVIGATION_PAGE");
		
		if (startPage != null && !startPage.equals("")) {
			String pageUrl = "file:///android_asset/Website281071" + startPage;
			
			webView.loadUrl(pageUrl);
		} else if (savedInstanceState != null) {
			// Saved state is used only when no start page was asked for, so an explicit page wins
			// over restored history.
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Website281071_webview_content));
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		if (loading)
			startRefreshAnimation();
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// Loading reloadUrl rather than calling reload() refetches the real page after
					// an error has replaced it with about:blank.
					if (reloadUrl != null)
						webView.loadUrl(reloadUrl);
					else
						webView.reload();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through WebView history; the activity handles it only when there is
		// none left.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The WebView state goes into the bundle along with the activity's own.
		if (webView != null)
			webView.saveState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reflection means a WebView lacking the method is skipped silently rather than failing.
		invokeNoArgMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		invokeNoArgMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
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
		// Destroyed before super.onDestroy; if the renderer died earlier, webView is null and this
		// does nothing.
		invokeNoArgMethod("destroy");
		super.onDestroy();
	}
	
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
	}

	final class ChromeClient extends WebChromeClient {
		
		/**
		 * Example: an estimatedSize of 1,000,000 bytes asks for a quota of 2,000,000.
		 */
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			  
			// Grant twice the estimated quota
			quotaUpdater.updateQuota(2 * estimatedSize);  
		}

		/**
		 * Grants the prompt when both location permissions are held and denies it when geolocation
		 * is off. Otherwise it stores the prompt and asks the user. The false third argument means
		 * the WebView does not keep the answer.
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Website281071.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						android.support.v4.content.ContextCompat.checkSelfPermission(Website281071.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					// Permission for location not granted, let's request it
					geoCallback = callback;
					geoOrigin = origin;
					// With no rationale needed for either permission the system request goes out
					// directly; otherwise an explanation dialog comes first and its positive
					// button makes the same request.
					if ( !ActivityCompat.shouldShowRequestPermissionRationale( Website281071.this, Manifest.permission.ACCESS_FINE_LOCATION ) &&
							!ActivityCompat.shouldShowRequestPermissionRationale( Website281071.this, Manifest.permission.ACCESS_COARSE_LOCATION )) {
						ActivityCompat.requestPermissions(Website281071.this, locationPermissions, 1);
					} else {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which){
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions( Website281071.this, locationPermissions, 1 );
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										geoCallback.invoke(geoOrigin, false, false);
										break;
								}
							}
						};
						// Cancelling the explanation dialog counts as a denial, so the page is not
						// left waiting.
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						new AlertDialog.Builder(Website281071.this).setMessage(message).setPositiveButton(clickListener).setNegativeButton(clickListener).setOnCancelListener(cancelListener).create().show();
					}
				}
			} else 
				callback.invoke(origin, false, false);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only code 1 with a stored prompt is handled here; anything else goes to the superclass.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
			boolean permissionGranted = false;
			// An empty result array counts as denied; otherwise every entry must be granted, so
			// [GRANTED, DENIED] gives false.
			if (grantResults.length > 0) {
				permissionGranted = true;
				for (int grantResult : grantResults) 
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						permissionGranted = false;
						break;
				}
			} 
			geoCallback.invoke(geoOrigin, permissionGranted, false);
			// Cleared so a later code-1 result is not applied to a prompt already answered.
			geoCallback = null;
			geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	// Calls a public no-argument WebView method by reflection, ignoring any failure
	private void invokeNoArgMethod(String name) {
		if (webView != null) {
			try {
				// getMethod finds public methods only, including inherited ones.
				WebView.class.getMethod(name).invoke(webView);
			} catch (NoSuchMethodException ignored) {
			} catch (IllegalAccessException ignored) {
			} catch (InvocationTargetException ignored) {}
		}
	}
	
	/**
	 * Each navigation returns false to let the WebView load the URL or true when the app handles
	 * it. lastUrl records the last address acted on so an about:blank navigation can replay it.
	 */
	final class UrlClient extends WebViewClient {
		@Override
		public void onLoadResource(WebView view, String url) {

		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Null or empty URLs are swallowed, and lastUrl takes that value.
			if ((url == null) || url.equals(""))
			{
				lastUrl = url;
				return true;
			}
			return handleUrl(view, Uri.parse(url));
		}

		/**
		 * From API 24 the request-based overload is called; both overloads end in handleUrl.
		 */
		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// With the renderer gone the WebView cannot be used again, so it is destroyed and set
			// to null, and true tells the system the app handled it. Later lifecycle code and
			// onKeyDown check webView for null.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		String lastUrl = "";

		/**
		 * Checks run in order, so app links are tested before any scheme, and sms is caught here
		 * only while external handling is off.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			if (UriUtils.isAppLink(uri)) {
				boolean opened = false;
				if (IntentHelper.openUri(Website281071.this, uri))
					opened = true;

				if (!opened)
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// The number is extracted before conversion, and ACTION_DIAL opens the dialer
				// without placing the call.
				final Uri phoneNumber = UriUtils.getPhoneNumber(uri);
				launchAction(Intent.ACTION_DIAL, UriConverter.convert(phoneNumber, 5432), R.string.dialer_not_available);
				return true;
			} else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchIntent(UriConverter.convert(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (useExternalHandler) {
				Uri convertedUri = null;
				String convertedUrl = null;
				try {
					if (UriUtils.isWebUri(uri)) {
						lastUrl = url;
						return false;
					}

					convertedUri = UriConverter.toExternalUri(uri);
					convertedUrl = convertedUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), convertedUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = convertedUrl;
					return true;
				} catch(Exception e) {}
				// If conversion succeeded before the exception, the converted URI is named in the
				// toast and recorded in lastUrl; otherwise the original URI is named.
				if (UriUtils.isWebUri(uri))
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
				else if (convertedUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(convertedUri)), Toast.LENGTH_SHORT).show();
					lastUrl = convertedUrl;
					return true;
				}
				else
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				lastUrl = url;
				return true;
			} else if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				boolean handleLastUrl = false;
				Uri parsedUri = Uri.parse(lastUrl);
				if (parsedUri != null) {
					String lastScheme = parsedUri.getScheme();
					handleLastUrl = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) ||
							"mailto".equals(lastScheme) || "geo".equals(lastScheme) ||
							"market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
							"sms".equals(lastScheme) || "smsto".equals(lastScheme);
				}
				if (handleLastUrl)
					handleUrl(view, parsedUri);
				else
					view.loadUrl(lastUrl);
				return true;
			}

			// All remaining URLs load in the WebView.
			lastUrl = url;
			return false;
		}

		/**
		 * lastUrl takes the converted URI before the launch, so a replay targets it even if the
		 * launch fails. Any exception shows the message unless errMessageId is 0.
		 */
		private boolean launchAction(String intentType, Uri dataUri, int errMessageId) {
			lastUrl = dataUri.toString();
			try {
				Intent intent = new Intent(intentType, dataUri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errMessageId != 0)
					Toast.makeText(getApplicationContext(), errMessageId, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Builds the sms intent through IntentHelper using the scheme; any failure shows the
		 * generic no-app message.
		 */
		private boolean launchIntent(Uri smsUri, String scheme) {
			lastUrl = smsUri.toString();
			try {
				Intent intent = IntentHelper.createIntent(smsUri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show(); 
			}
			return false;
		}
		
		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Collapsing the action view stops the refresh animation, and sync pushes cookies to
			// storage.
			loading = false;
			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			CookieSyncManager.getInstance().sync();
			// Clearing history on about:blank leaves no back step into the blank page shown after
			// an error.
			if (url.equals("about:blank"))
				view.clearHistory();
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// about:blank is skipped so reloadUrl keeps the real page for refresh and retry.
			if (!url.equals("about:blank"))
				reloadUrl = url;
			loading = true;
			startRefreshAnimation();
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Both error overloads reduce to the failing URL.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			handleLoadError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			int errCode = error.getErrorCode();
			handleLoadError(view, request.getUrl().toString());
		}

		private void handleLoadError(final WebView view, String url) {
			// Only a failure of the page in reloadUrl reacts; failures of other resources, whose
			// URLs differ, are ignored.
			if (reloadUrl != null && reloadUrl.equals(url)) {
				view.loadUrl("about:blank");
				// The dialog needs a resumed activity that is not finishing; otherwise only the
				// blank page is shown.
				if (resumed && !isFinishing()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Website281071.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// Retry loads reloadUrl, which the switch to about:blank did not
							// overwrite.
							if (reloadUrl != null)
								view.loadUrl(reloadUrl);
						}
					}
					);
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
	}

	@Override
	protected String getActivityTypeForAnalytics() { return("Website");	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return(getString(R.string.Website281071_activity_title));
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from a string array resource.
		return(getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	protected boolean isParentReachable() {
		return(parentChecker.isReachable(this, "material"));
	}

	@Override
	protected boolean isToolbarEnabled() {
		return(true);
	}

	@Override
	protected boolean getHandleCustomWindowColor() { 
		return(false); 
	}

	@Override
	protected boolean isDetailActivity() {
		return(false);
	}

	/**
	 * Expanding the refresh item's action view acts as the loading indicator; onPageFinished
	 * collapses it.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	}
}
