/*
 * Hosts one full-screen WebView that opens either a bundled asset page named in the launch intent
 * or a default URL from resources, and restores saved WebView state when recreated.
 * ChromeWebClient answers page geolocation prompts: it checks or requests location permissions and
 * parks the WebView callback in pendingGeoCallback and pendingGeoOrigin until a dialog button or
 * onRequestPermissionsResult settles it. PageWebViewClient routes each navigation. App links and
 * special schemes go to other apps through intents, web URLs load in place, and a failed load of
 * the current page blanks the view and offers a retry dialog. The fields currentUrl, pageLoading
 * and resumed link those client callbacks to the refresh menu item and the lifecycle methods.
 */
package com.mivorio.dev485702.app442561;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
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

public class Website738676 extends MivorioActivity {
	/**
	 * Tags the location permission request; onRequestPermissionsResult answers the pending
	 * callback only for this code and passes any other code to super.
	 */
	private static final int GEOLOCATION_REQUEST_CODE = 1;
	/**
	 * Both permissions are requested together, and a grant counts only when every returned result
	 * is granted.
	 */
	private static String[] locationPermissions = new String[] {
		"android.permission.ACCESS_FINE_LOCATION",
		"android.permission.ACCESS_COARSE_LOCATION"
    };
	
	/**
	 * Set in onCreate and set to null by onRenderProcessGone after destroy, so later uses check
	 * for null first.
	 */
	WebView webView;
	/**
	 * Null until onCreateOptionsMenu runs. It is expanded while a page loads and collapsed when
	 * loading finishes.
	 */
	MenuItem refreshMenuItem; 
	/**
	 * Last URL passed to onPageStarted other than about:blank; handleLoadError compares failures
	 * against it, and Retry and Refresh load it again.
	 */
	private String currentUrl;	
	/**
	 * True only between onResume and onPause; the load-error dialog is shown only while it is
	 * true.
	 */
	private boolean resumed;
	/**
	 * Kept by onPageStarted and onPageFinished so a menu created mid-load can still show the
	 * refresh item expanded.
	 */
	private boolean pageLoading;
	/**
	 * When false, WebView geolocation is never switched on and every prompt is denied at once.
	 */
	private boolean geolocationEnabled = true; 
	private boolean zoomEnabled = true;

	/**
	 * Hold the WebView's geolocation answer across the asynchronous permission request; cleared
	 * once the result is delivered.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	/**
	 * -1 marks an index that has not been resolved yet.
	 */
	int activityIndex = -1;

	/**
	 * Static, so one checker is shared by every instance of this activity.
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website738676_activity_title);
	}

    @Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	private int unusedIndex = -1;

	/**
	 * When true, sms and smsto links skip startSmsIntent, and non-web URIs are converted and
	 * opened outside the WebView.
	 */
	private boolean externalSchemeHandling = false;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
   	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// activityIndex is resolved only once, while it still holds the -1 sentinel.
		if (activityIndex == -1)
        	activityIndex = ThemeResolver.resolve(this);

		setToolbarTitle(R.string.Website738676_activity_title);

        // Creates the CookieSyncManager that onPause, onResume and onPageFinished later fetch with
        // getInstance.
        CookieSyncManager.createInstance(this);
        
        this.webView = (WebView)findViewById(R.id.webView1);

			// The chrome client is needed for geolocation prompts and database quota requests to
			// reach this activity.
			webView.setWebChromeClient(new ChromeWebClient());
			if (geolocationEnabled) {
				webView.getSettings().setGeolocationEnabled(true);
			}


        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
		// Web SQL databases are stored under the app's own data directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed content mode and third-party cookie settings are API 21 calls, so they run only on
		// Lollipop and later.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
        {
    		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

 		// All zoom-related settings follow zoomEnabled, while the on-screen zoom buttons stay
 		// hidden even when pinch zoom is on.
 		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
 	    
 	    webView.getSettings().setSupportZoom(zoomEnabled);
 	    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
 	    webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are handed to an app that can view the URL with its MIME type. If none exists,
		// the URL alone is opened, and if that fails too a toast is shown.
		webView.setDownloadListener(new DownloadListener()
			{

				@Override
    			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
    	    		Intent intent = new Intent(Intent.ACTION_VIEW);
    	    		intent.setDataAndType(Uri.parse(url), mimetype);

    	    		try {
    	    			startActivity(intent);
    	    		} catch (ActivityNotFoundException e) {
    	    			Context ctx = webView.getContext();
    	    			try {
    	    				IntentHelper.openUrl(ctx, url);
    	    			} catch (ActivityNotFoundException noAppForUrl) {
    	    				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
    	    			}
    	    		}
    			}
			});
	    
	    String webPage = "";
 	    Intent intent = getIntent();
 	    if (intent != null)
 	    	webPage = intent.getStringExtra("com.mivorio.dev485702.app442561.NAVIGATION_PAGE");
 	    if ((webPage == null) || webPage.equals(""))
 	    {
 	    	// Saved state is restored only when no page extra was given; with an extra, the asset
 	    	// page is loaded again even after recreation.
 	    	if (savedInstanceState == null) {
                webView.loadUrl(getString(R.string.Website738676_webview_content));
            } else {
                webView.restoreState(savedInstanceState);
            }
        
		} else {		
			webView.loadUrl("file:///android_asset/Website738676" + webPage);
		} 

    }

	/**
	 * Supplies the WebView's browser-side callbacks for storage quota and geolocation prompts.
	 */
	final class ChromeWebClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier,
		        long currentQuota, long estimatedSize,
		        long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
		    // Grants twice the page's estimate, so a 5 MB estimate yields a 10 MB quota.
		    quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {

				boolean fine = ContextCompat.checkSelfPermission(Website738676.this,
						"android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
				boolean coarse = ContextCompat.checkSelfPermission(Website738676.this,
						"android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;

				// Both permissions must already be granted to allow at once; if only one is
				// granted, the code goes on to request them.
				if (fine && coarse) {
					callback.invoke(origin, true, false);
					return;
				}

				// Stored before any request or dialog so the later answer can reach this origin's
				// callback.
				pendingGeoCallback = callback;
				pendingGeoOrigin = origin;

				boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(Website738676.this,
						"android.permission.ACCESS_FINE_LOCATION")
						|| ActivityCompat.shouldShowRequestPermissionRationale(Website738676.this,
						"android.permission.ACCESS_COARSE_LOCATION");

				// When the system reports that no rationale is needed, the permission request goes
				// out without the explanation dialog.
				if (!shouldShow) {
					ActivityCompat.requestPermissions(Website738676.this, locationPermissions, GEOLOCATION_REQUEST_CODE);
					return;
				}

				String message = getString(R.string.location_permission_request);

				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Website738676.this, locationPermissions, GEOLOCATION_REQUEST_CODE);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								// Declining the explanation dialog, or cancelling it, denies the
								// origin without asking the system.
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
					}
				};

				AlertDialog.Builder dlg = new AlertDialog.Builder(Website738676.this);
				// Both buttons share one listener, which tells them apart by the which argument.
				dlg.setMessage(message).setPositiveButton(dialogClickListener).setNegativeButton(dialogClickListener).setOnCancelListener(cancelListener).create().show();
			} else {
				// Geolocation is off, so the origin is denied and nothing is stored.
				callback.invoke(origin, false, false);
			}
		};


	}

    /**
     * Decides which navigations the WebView loads itself, tracks load progress for the refresh
     * item and turns main-page load failures into a retry prompt.
     */
    final class PageWebViewClient extends WebViewClient {

		/**
		 * Last URL handled or allowed to load. A later about:blank navigation replays it.
		 */
		String lastUrl = "";

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public boolean onRenderProcessGone(WebView view,
				RenderProcessGoneDetail detail) {

            // After a renderer crash the view is destroyed and dropped; returning true reports the
            // crash as handled, and later back-key, refresh and save-state code then skips the
            // null view.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
		}

        /**
         * Returns true when the URI was consumed here and false when the WebView should load it
         * itself. Checks run in order: app links, tel, sms, mailto, geo, market, vnd.youtube,
         * external mode, the webkit asset URL, about:blank, and then everything else loads in
         * place.
         */
        private boolean handleUrlOverride(final WebView view, final Uri uri) {

			String scheme = uri.getScheme();
			String url = uri.toString();

            boolean isMivorio = UriUtils.isAppLink(uri); 

			// Mivorio URIs are always consumed here, even if opening them fails, so the WebView
			// never tries to load them.
			if (isMivorio) {
				if (!IntentHelper.openUri(Website738676.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}

			if("tel".equals(scheme)) {
				// The phone number is taken out of the URI and converted before the dialer intent
				// is built.
				startIntentWithFallback(Intent.ACTION_DIAL, UriConverter.convert(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
				return true;
			} 

			// SMS links are handled here only outside external mode; in external mode they fall
			// through to the conversion branch below.
			if (!externalSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				startSmsIntent(UriConverter.convert(uri, 5432), scheme);
				return true;
			}
			
			if ("mailto".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			
			if ("market".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} 

			if ("vnd.youtube".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} 

			if (externalSchemeHandling) {
				Uri newUri = null; 
				String newUrl = null;
				try {
					// In external mode, web URIs still load inside the WebView and become lastUrl.
					if (UriUtils.isWebUri(uri)) {
						lastUrl = url;
			        	return false;
					}
				
    	    		newUri = UriConverter.toExternalUri(uri);
					newUrl = newUri.toString();

					try {
						IntentHelper.openUrl(view.getContext(), newUrl);
					} catch (ActivityNotFoundException anfe) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = newUrl;
					return true;
    	    	} catch (Exception e) {
                    if (UriUtils.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(), 
						getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					} else {
						if (newUri != null) {
							Toast.makeText(getApplicationContext(), 
							getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri)), Toast.LENGTH_SHORT).show();
							lastUrl = newUrl;
							return true;
						}
						Toast.makeText(getApplicationContext(), 
						getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					}
					lastUrl = url;
					return true;
				}
			}

			// This exact asset URL loads in the WebView without changing lastUrl.
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;	
				}

			// An about:blank navigation replays lastUrl: if its scheme is one the branches above
			// handle, handleUrlOverride runs on it again; otherwise lastUrl is loaded into the
			// view.
			if ("about:blank".equalsIgnoreCase(url)) {
				Uri lastUri = Uri.parse(lastUrl);
				if (lastUri != null) {
					scheme = lastUri.getScheme();
	
					isMivorio = "mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme)
						|| "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme)
						|| "sms".equals(scheme) || "smsto".equals(scheme);
				} else {
					isMivorio = false;
				}
	
				if (isMivorio) {
					handleUrlOverride(view, lastUri);
				} else {
					view.loadUrl(lastUrl);					
				}
				return true;					
			}

			// Any other URL is recorded and left to the WebView to load.
			lastUrl = url;
			return false;
		}

		/**
		 * Records the SMS URI before launching so an about:blank replay can retry it; any launch
		 * exception becomes a toast and a false result.
		 */
		private boolean startSmsIntent(Uri smsUri, String scheme) {
			lastUrl = smsUri.toString();
			try {
				Intent intent = IntentHelper.createIntent(smsUri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Sets lastUrl before the launch attempt. On any exception it shows the given message, but
		 * only when the resource id is nonzero, and returns false.
		 */
		private boolean startIntentWithFallback(String intentAction, Uri uri, int faultMessageResourceId) {

			int msgId = 0;
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(intentAction, uri);
				startActivity(intent);
				return true;
	    	} catch (Exception e) {
	    		if (faultMessageResourceId != 0)
	    			msgId = faultMessageResourceId;
					if (msgId != 0) {
						Toast.makeText(getApplicationContext(), msgId, Toast.LENGTH_SHORT).show();
					}				
			}
			
			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) { 
			 
			// Loading is over, so the refresh item's expanded action view is collapsed.
			pageLoading = false;

	 		if (refreshMenuItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
	 		}

	        // Cookies are flushed to storage after every finished page.
	        CookieSyncManager.getInstance().sync();

			// Fix back key - if page = about:blank - clear history
			if (url.equals("about:blank")) {
				view.clearHistory();
			}

        }
    
    	@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
    	    // about:blank is excluded so that currentUrl keeps the real page. The error handler and
    	    // the refresh item then retry that page rather than the blank one.
    	    if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			pageLoading = true;
			// Expands the refresh item while the page loads.
			updateRefreshItem();
        }
    
    	@SuppressWarnings("deprecation")
    	@Override 
    	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);

    	}
    	
		@TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

		    // API 24 and later pass the request; older versions reach the same routing through the
		    // string overload below.
		    return handleUrlOverride(view, request.getUrl());
        }
        
        @SuppressWarnings("deprecation")
		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	
			Uri uri;
			// A null or empty URL is consumed so nothing loads.
			if (url == null || url.equals("")) {
				lastUrl = url;
	        	return true;
			}
        
			uri = Uri.parse(url);
			return handleUrlOverride(view, uri);
		}

		@TargetApi(24)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			error.getErrorCode();
			String url = request.getUrl().toString();
			handleLoadError(view, url);
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failedUrl) {
			handleLoadError(view, failedUrl);
		}

		private void handleLoadError(WebView view, String url) {
			// Only failures of the page recorded in currentUrl are handled; errors for other URLs,
			// such as page resources, are ignored.
			if ((currentUrl == null) || !currentUrl.equals(url))
			    return;

			// Replaces the error page with a blank one. Because onPageStarted skips about:blank,
			// currentUrl still holds the failed page for Retry.
			view.loadUrl("about:blank");
			final Website738676 ctx = Website738676.this;
			// When the activity is paused or finishing, the page is still blanked but no dialog is
			// shown.
			if (resumed && !ctx.isFinishing()) {
				AlertDialog.Builder dlg = new AlertDialog.Builder(ctx);
				dlg.setTitle("No Internet connection");
				dlg.setMessage("Please check your connection and try again.");
				dlg.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (currentUrl != null) {
							view.loadUrl(currentUrl);
						}
					}
				});

				dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						dialogInterface.dismiss();
					}
				});
				
				dlg.create().show();
			}
		}
    }  
      
    /**
     * Shows a page load as an expanded action view on the refresh item; does nothing before the
     * menu exists.
     */
    protected final void updateRefreshItem() {
    	if (refreshMenuItem != null)
    		android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }

    /**
     * WebView.onPause, onResume and destroy are called by name through reflection. A missing
     * method or a failed call is ignored, and nothing happens when the view has been destroyed.
     */
    private void callWebViewMethod(String name) {
		if (webView != null) {
	    	try {
	            // Looks up a public method that takes no parameters and calls it on the current
	            // view.
	            WebView.class.getMethod(name).invoke(webView);
			}
	    	catch(NoSuchMethodException ignored) {
			}
	    	catch(IllegalAccessException ignored) {
			}
	    	catch(InvocationTargetException ignored) {
			}
		}
    }
    
    @SuppressLint("NewApi")
	@Override
   	public void onPause(){
    	super.onPause();
		// Pauses the WebView and cookie syncing, and clearing resumed stops new error dialogs
		// while in the background.
		callWebViewMethod("onPause");
    	CookieSyncManager.getInstance().stopSync();
    	resumed = false;
    }


    @Override
    public void onResume() {
    	super.onResume();
		callWebViewMethod("onResume");
    	CookieSyncManager.getInstance().startSync();
    	resumed = true;
    }
    
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }

    @Override
   	public boolean onKeyDown(int keyCode, KeyEvent event){
    	// Back navigates WebView history first and leaves the activity only when there is no page
    	// to go back to, or when webView is null after a renderer crash.
    	if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()){
    		webView.goBack();
    		return true;
    	}
    	return super.onKeyDown(keyCode, event);
    }
    

    @Override
    public void onDestroy() {
    	// The WebView is destroyed before the activity's own teardown runs.
    	callWebViewMethod("destroy");
    	super.onDestroy();
   	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
	}


   	@Override
   	public boolean onCreateOptionsMenu (Menu menu) {
   		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// A page that began loading before the menu existed gets its expanded refresh item here.
		refreshMenuItem = menu.findItem(R.id.refresh);
		if (pageLoading)
			updateRefreshItem();
   		return super.onCreateOptionsMenu(menu);
   	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		switch(item.getItemId()) {
		case R.id.refresh:
			// Refresh retries currentUrl, the last real page started, when there is one; otherwise
			// it reloads the current page.
			if (webView != null)
				if (currentUrl != null)
					webView.loadUrl(currentUrl);				
				else
					webView.reload();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
   	public void onStart() {
   		super.onStart();

   	}

	@SuppressWarnings("deprecation")
	@Override
   	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved state is what onCreate restores when there is no page extra; nothing is saved
		// after a renderer crash.
		if (webView != null)
   			webView.saveState(outState);
   	}

    @Override
	public void onStop() {
	   super.onStop();
	}

    /**
	* Handles the grant/deny results of the location permission request.
	*/

	@Override
	public void onRequestPermissionsResult(
	   int permissionRequestCode,
	   String[] permissions,
	   int[] grantResults) {

	   // Results are ignored unless a geolocation prompt is still waiting for them.
	   if (permissionRequestCode == GEOLOCATION_REQUEST_CODE && this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
		   boolean permissionGranted = false;

		   // Every result must be granted: {GRANTED, DENIED} gives false, and an empty array, as
		   // from a cancelled request, leaves it false.
		   if (grantResults.length > 0) {
			   for (int result : grantResults) {
				   if (result == PackageManager.PERMISSION_GRANTED) {
					   permissionGranted = true;
				   } else {
					   permissionGranted = false;
					   break;
				   }
			   }
		   }

		   // Call back again the JS geolocation API with the user's choice
		   this.pendingGeoCallback.invoke(this.pendingGeoOrigin, permissionGranted, false);
		   // Cleared so a later result cannot answer the same prompt twice.
		   this.pendingGeoCallback = null;
		   this.pendingGeoOrigin = null;
	   } else {
		   super.onRequestPermissionsResult(permissionRequestCode,
		   permissions,
		   grantResults);
	   }
   }
}
