/*
 * Shows HTML in a WebView, starting from a page named by an intent extra under the bundled asset
 * folder, from saved state, or from a string resource. ArchiveWebViewClient decides which links
 * load in place and which go to other apps. It records the page in flight in currentUrl and
 * pageLoading, which the refresh item and the error dialog read, and keeps lastUrl so a later
 * about:blank navigation can replay the previous link. ArchiveWebChromeClient parks geolocation
 * prompts in fields until onRequestPermissionsResult answers them. Lifecycle callbacks forward
 * pause, resume and destroy to the WebView by reflection and start or stop cookie syncing.
 */
package com.mivorio.dev485702.app442561;

import android.Manifest;
import android.annotation.SuppressLint;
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

/**
 * Activity that shows bundled HTML pages in a WebView and hands non-web links (tel, sms, mailto,
 * geo, market, vnd.youtube, mivorio) to other apps.
 */
public class Html144343 extends MivorioActivity {
	/**
	 * -1 means not yet resolved; onCreate fills it from ThemeResolver only while it still holds
	 * -1.
	 */
	int activityIndex = -1;
	/**
	 * Static, so every instance shares one checker; isParentReachable asks it about "material".
	 */
	private static MivorioActivity.ReachabilityChecker helper = new MivorioActivity.ReachabilityChecker();
	/**
	 * Requested together under request code 1, and onRequestPermissionsResult counts the request
	 * as granted only if every entry was granted.
	 */
	private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
	

	/**
	 * Null until onCreateOptionsMenu runs, so updateRefreshIcon and onPageFinished check it before
	 * use.
	 */
	MenuItem refreshItem;
	
	private int cachedIndex = -1;
	
	/**
	 * When true, handleUrl lets web links load in place and sends other links out through
	 * UriConverter.toExternalUri, and the sms branch is skipped.
	 */
	private boolean handleAllLinks = false;
	
	/**
	 * Last URL whose load started, other than about:blank; refresh reloads it, and handleLoadError
	 * reacts only to failures of this URL.
	 */
	private String currentUrl;
	
	/**
	 * True from onPageStarted until onPageFinished; lets a menu built mid-load start with the
	 * refresh action expanded.
	 */
	private boolean pageLoading = false;
	/**
	 * True between onResume and onPause; handleLoadError shows its dialog only while this is set.
	 */
	private boolean resumed;

	/**
	 * Gates both the WebView geolocation setting in onCreate and the chrome client's prompt
	 * handling, which denies every request while this is false.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true; 
	/**
	 * The callback and origin of a geolocation request waiting on the system permission dialog;
	 * onRequestPermissionsResult answers and clears them.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	
	/**
	 * Set in onCreate and set to null by onRenderProcessGone, which is why later users check it
	 * for null.
	 */
	WebView webView;
	
	/**
	 * Expanding the refresh action view serves as the loading indicator; onPageFinished collapses
	 * it again.
	 */
	protected final void updateRefreshIcon() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html144343_activity_title);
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
		return helper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Only delegates; the back key is first seen by onKeyDown, which walks the WebView history
	 * before falling through to here.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (activityIndex == -1) {
			activityIndex = ThemeResolver.resolve(this);
		}
		setToolbarTitle(R.string.Html144343_activity_title);
		
		// CookieSyncManager.getInstance in onPause, onResume and onPageFinished requires this
		// instance to exist first.
		CookieSyncManager.createInstance(this);
        
		webView =  (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ArchiveWebChromeClient());
		if (this.geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new ArchiveWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Storage goes under the app's own data folder, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Mixed-content compatibility mode lets HTTPS pages load some HTTP content.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// Built-in zoom stays on for pinch gestures while setDisplayZoomControls(false) hides the
		// on-screen buttons.
		webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(this.zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
		webView.getSettings().setUseWideViewPort(this.zoomEnabled);
		// Downloads are handed to another app: first an ACTION_VIEW intent with the reported MIME
		// type, then IntentHelper.openUrl on the bare URL, and a toast only if both find no app.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(final String url, String userAgent,
					String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.parse(url);
				intent.setDataAndType(uri, mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException anf) {
					try {
						IntentHelper.openUrl(Html144343.this.webView.getContext(), url);
					} catch (ActivityNotFoundException noAppForUrl) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
        
		// getStringExtra returns null when the extra is absent, so the test below checks for both
		// null and empty.
		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			navigationPage = intent.getStringExtra("com.mivorio.dev485702.app442561.NAVIGATION_PAGE");
		}
				
        if (navigationPage != null && !navigationPage.equals("")) {
        	final String url = "file:///android_asset/Html144343" + navigationPage;
        	webView.loadUrl(url);
        } else if (savedInstanceState != null) { 
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html144343_webview_content));
		}

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		this.refreshItem = menu.findItem(R.id.refresh);
		if (this.pageLoading) {
			updateRefreshIcon();
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
	}
	
	@Override
	public void onDestroy()
	{
		// The WebView is destroyed before super.onDestroy; the reflective call does nothing if the
		// view is already gone.
		invokeWebViewMethod("destroy");
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back steps through WebView history first and leaves the activity only when there is
			// none.
			if (this.webView != null && this.webView.canGoBack()) {
				this.webView.goBack();
				return true;
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
		    if (webView != null) {
		    	// currentUrl is preferred over reload because after a failed load the view shows
		    	// about:blank, and reload would reload that blank page.
		    	if (this.currentUrl != null) {
		    		webView.loadUrl(this.currentUrl);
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
	public void onPause()
	{
		super.onPause();
		
		invokeWebViewMethod("onPause");
		// Cookie syncing stops while paused and onResume starts it again.
		CookieSyncManager.getInstance().stopSync();
		
		this.resumed = false;
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		
		switch (requestCode) {
		    // Request code 1 is the one the chrome client uses for location.
		    case 1: {
		    	if (this.geoCallback != null && this.geoOrigin != null) {
		    		// An empty result array, as when the request is interrupted, counts as denied;
		    		// {GRANTED, DENIED} also ends as false.
		    		boolean granted = grantResults.length > 0;
		    		for (int grantResult : grantResults) {
		    			if (grantResult != PackageManager.PERMISSION_GRANTED) {
		    				granted = false;
		    				break;
		    			}
		    		}
		    		this.geoCallback.invoke(this.geoOrigin, granted, false);
		    		// Clearing the pending request lets a later code-1 result with nothing pending
		    		// fall through to super.
		    		this.geoCallback = null;
		    		this.geoOrigin = null;
		    	} else {
		    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		    	}
		    	return;
		    }
		    default:
		    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}	
	
	@Override
	public void onResume()
	{
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		
		this.resumed = true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The WebView's back/forward state goes into the bundle along with the activity's own.
		// onCreate restores it only when no navigation page extra is present.
		if (webView != null) {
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
	
	// Calls a no-argument WebView method by name, ignoring any failure.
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
	
	@Override
	protected void setContentView() {
		// The layout must contain a WebView with id webView1, which onCreate looks up.
		setContentView(R.layout.webview_main);
	}
	
	final class ArchiveWebViewClient extends WebViewClient {

		/**
		 * Most recent URL handled or loaded; the about:blank branch of handleUrl replays it.
		 */
		String lastUrl = "";
		
		private void handleLoadError(final WebView view, String url) {
			// Acting only when the failing URL matches currentUrl means errors for other URLs,
			// such as a page's resources, leave the page alone.
			if (url != null && Html144343.this.currentUrl != null && Html144343.this.currentUrl.equals(url)) {
				// Swapping in about:blank hides the browser error page; onPageFinished then clears
				// history so back cannot return to it, and Retry reloads currentUrl, which the
				// blank load did not overwrite.
				view.loadUrl("about:blank");
				// The dialog is skipped when the activity is paused or finishing, so no window is
				// shown for a screen that is not in front.
				if (Html144343.this.resumed && !isFinishing()) {
    				AlertDialog.Builder builder = new AlertDialog.Builder(Html144343.this);
	    			builder.setTitle("No Internet connection");
	    			builder.setMessage("Please check your connection and try again.");
	    			builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
	    				@Override
	    				public void onClick(DialogInterface dialog, int id) {
	    					if (Html144343.this.currentUrl != null) {
	    						view.loadUrl(Html144343.this.currentUrl);
	    					}
	    			   }
	    			});
	    			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	    				@Override
	    				public void onClick(DialogInterface dialog, int id) {
	    					dialog.dismiss();
	    			   }
	    			});
	    			builder.create().show();							
				}
			}
		}

		/**
		 * Records the URI before trying, so the about:blank replay sees it even if launching
		 * fails; any exception gives a toast and false.
		 */
		private boolean launchExternal(Uri uri, String scheme) {
			this.lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
			
				startActivity(intent);
			} catch(Exception e) {
				Toast.makeText(Html144343.this.getApplicationContext(), 
						(R.string.no_app_found_to_open_url), 
						Toast.LENGTH_SHORT).show();
				return false;
			} 
			
			return true;
		}
		
		/**
		 * Same pattern as launchExternal, but an errorId of 0 suppresses the toast.
		 */
		private boolean launchIntent(String action, Uri uri, int errorId) {
			this.lastUrl = uri.toString();
			try {
				Intent intent = new Intent (action, uri);
			
				startActivity(intent);
			} catch(Exception e) {
				if (errorId != 0) {
					Toast.makeText(Html144343.this.getApplicationContext(), 
							errorId, 
							Toast.LENGTH_SHORT).show();
				}
				return false;
			} 
			
			return true;
		}
		
		/**
		 * Returns true when the link was dealt with here and WebView must not load it, false to
		 * let WebView load it. App links are checked first, then the fixed schemes, then the
		 * handleAllLinks branch, then the asset and about:blank cases.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			final String scheme = uri.getScheme();
			final String urlString = uri.toString();
			
			// Each constant is passed as the second argument of UriConverter.convert for one group
			// of schemes below.
			final int Html = 5432;
			final int Http = 5418;
			final int Https = 5383;
			
			if (UriUtils.isAppLink(uri)) {
				if (!IntentHelper.openUri(Html144343.this, uri)) {
					Toast.makeText(Html144343.this.getApplicationContext(), 
							getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), 
							Toast.LENGTH_SHORT).show();
				}
				this.lastUrl = uri.toString();
				return true;
			}
			
			if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in and does not place the
				// call.
				launchIntent(Intent.ACTION_DIAL, UriConverter.convert(UriUtils.getPhoneNumber(uri), Html), R.string.dialer_not_available);
				return true;
			} 
			
			// With handleAllLinks set, sms links skip this branch and reach the handleAllLinks
			// branch instead.
			if (!handleAllLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchExternal(UriConverter.convert(uri, Html), scheme);
				return true;
			}
				
			if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, Http), R.string.no_email_clients_configured);
				return true;
			}
			
			if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, Http), R.string.no_app_found_to_open_map_location);
				return true;
			}
			
			if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, Html), R.string.no_app_found_to_open_market_link);
				return true;
			}
			
			if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, Https), R.string.no_app_found_to_open_url);
				return true;
			}
			
			if (handleAllLinks) {
				String url = null;
				Uri newUri = null;
				try {
					// Web URIs load in the WebView; only other schemes go to an outside app.
					if (UriUtils.isWebUri(uri)) {
						this.lastUrl = urlString;
						return false;
					}
					
					newUri = UriConverter.toExternalUri(uri);
					url = newUri.toString();
					
	    			try {
		    			IntentHelper.openUrl(view.getContext(), url);
	    			} catch(ActivityNotFoundException anf) {
	    				Toast.makeText(Html144343.this.getApplicationContext(), 
	    						(R.string.no_app_found_to_open_url), 
	    						Toast.LENGTH_SHORT).show();
	    			}
					lastUrl = url;
					return true;
				} catch (Exception e) {
    				// The toast names the converted URI when conversion succeeded before the
    				// failure, and the original URI otherwise.
    				if (UriUtils.isWebUri(uri)) {
    					Toast.makeText(Html144343.this.getApplicationContext(), 
    						getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), 
							Toast.LENGTH_SHORT).show();
    				
	    			} else {
	    				if (newUri != null) {		    			
							Toast.makeText(Html144343.this.getApplicationContext(), 
									getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri)), 
									Toast.LENGTH_SHORT).show();
							lastUrl = url;
							return true;
						}
						Toast.makeText(Html144343.this.getApplicationContext(), 
								getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), 
								Toast.LENGTH_SHORT).show();
	    			}
    				lastUrl = urlString;
    				return true;
				}
			}
		
			// This asset URL loads in place even though handleAllLinks is not consulted for it.
			if ("file:///android_asset/webkit/".equals(urlString)) {
				return false;
			}
			
			if ("about:blank".equalsIgnoreCase(urlString)) {
				// Replays the previous link: if lastUrl was "tel:123" the dialer opens again, if
				// it was an http page that page reloads. The replayed URI is not about:blank, so
				// the recursion stops after one step.
				Uri lastUri = Uri.parse(this.lastUrl);
				if (lastUri != null) {
					final String lastScheme = lastUri.getScheme();
					final boolean doHandle = "mivorio".equals(lastScheme) ||
							"tel".equals(lastScheme) || 
							"mailto".equals(lastScheme) ||
							"geo".equals(lastScheme) ||
							"market".equals(lastScheme) ||
							"vnd.youtube".equals(lastScheme) ||
							"sms".equals(lastScheme) ||
							"smsto".equals(lastScheme);
					if (doHandle) {
						handleUrl(view, lastUri);
					} else {
						view.loadUrl(this.lastUrl);
					}
				}
				return true;
			}
			
			// Any remaining URL loads in the WebView and becomes the new lastUrl.
			this.lastUrl = urlString; 
			return false;
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
		}	
		
		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
    		// Flushes cookies once each page is done.
    		CookieSyncManager.getInstance().sync();
    		
    		if (url.equals("about:blank")) {
    			// Pairs with handleLoadError: the blank page replacing a failed one leaves no back
    			// history behind it.
    			view.clearHistory();
    		}
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is excluded so currentUrl keeps the page that failed, which refresh and
			// Retry reload.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			pageLoading = true;
			updateRefreshIcon();
		}
	    
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Older callback carrying only the failing URL; the newer overload below extracts the
			// URL from the request.
			handleLoadError(view, failingUrl);
		}
		
		@TargetApi(Build.VERSION_CODES.N)
	    @Override
	    public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
	        error.getErrorCode();
	        String failingUrl = request.getUrl().toString();
	        handleLoadError(view, failingUrl);
	    }
		
		/**
		 * Returning true tells WebView the app handled the renderer crash; the crashed view must
		 * not be used again, so it is destroyed and the field nulled. Later calls, onKeyDown among
		 * them, check webView for null.
		 */
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}
		
		@SuppressLint("NewApi")
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
		@TargetApi(Build.VERSION_CODES.N)
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Both shouldOverrideUrlLoading overloads funnel into handleUrl, so link rules live in
			// one place.
			return handleUrl(view, request.getUrl());
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
						
			// A null or empty URL is swallowed: returning true tells WebView not to load anything.
			if (url == null || url.equals("")) {
				this.lastUrl = url;
				return true;
			}
			
			return handleUrl(view, Uri.parse(url));
			
		}
		
		
	}
    
	final class ArchiveWebChromeClient extends WebChromeClient {
		@SuppressWarnings("deprecation")
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
		    // Grants double the estimated size, so a 5 MB estimate gets a 10 MB quota.
		    quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
	        if (Html144343.this.geolocationEnabled) {
	        	// A request is needed if either the fine or the coarse permission is denied.
	        	if ((android.support.v4.content.ContextCompat.checkSelfPermission(Html144343.this,
	        			Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) ||
        			(android.support.v4.content.ContextCompat.checkSelfPermission(Html144343.this,
    	        	Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED)) {
	        		// The prompt is parked before any dialog so onRequestPermissionsResult or the
	        		// dialog buttons can answer it later.
	        		Html144343.this.geoCallback = callback;
	        		Html144343.this.geoOrigin = origin;
	        		// When neither permission needs a rationale, the system dialog is requested
	        		// directly; otherwise an explanation comes first.
	        		if (	!ActivityCompat.shouldShowRequestPermissionRationale(Html144343.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
	        				!ActivityCompat.shouldShowRequestPermissionRationale(Html144343.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
	        			// No explanation needed, we can request the permission.
	        			ActivityCompat.requestPermissions(Html144343.this, Html144343.locationPermissions,
	                            1);
	        		} else {
		        		String message = getString(R.string.location_permission_request);
		        		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
	        		        @Override
	        		        public void onClick(DialogInterface dialog, int which) {
	        		        	switch (which) {
	        		        	case DialogInterface.BUTTON_POSITIVE:
	        		        		ActivityCompat.requestPermissions(Html144343.this, Html144343.locationPermissions,
	    		                            1);
	        		        		break;
	        		        	case DialogInterface.BUTTON_NEGATIVE:
	        		        		// Declining the explanation denies the page's request without
	        		        		// asking the system.
	        		        		Html144343.this.geoCallback.invoke(Html144343.this.geoOrigin, false, false);
	        		        		break;
	        		        	}
	        		        }
	        		     };
		        		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								// Dismissing the dialog by back or outside touch is treated the
								// same as declining.
								Html144343.this.geoCallback.invoke(Html144343.this.geoOrigin, false, false);
							}
						};
	        			new AlertDialog.Builder(Html144343.this)
	        		    .setMessage(message)
	        		    .setPositiveButton(listener)
	        		    .setNegativeButton(listener)
	        		    .setOnCancelListener(cancelListener)
	        		    .create()
	        		    .show();
	        		}
	        	} else {
	        		// Both permissions are already held, so the page is allowed at once, with
	        		// retain false so it is asked again next time.
	        		callback.invoke(origin, true, false);
	        	}
	        } else {
	        	// With geolocation switched off, every page request is denied.
	        	callback.invoke(origin, false, false);
	        }
	    }
	}
    
}
