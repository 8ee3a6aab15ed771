/*
 * Hosts one WebView that shows a bundled asset page, a restored state or a configured start URL,
 * and sends non-web links to other apps. onCreate configures the view's settings, installs
 * ChromeWebClient and PageWebViewClient, and then picks what to load. PageWebViewClient keeps
 * pageUrl (the last page started, other than about:blank) and the loading flag, which drive the
 * refresh menu item's animation, the refresh action and the retry dialog. Its lastUrl lets a later
 * about:blank load be replaced by the previous target. Lifecycle callbacks pause and resume the
 * view and cookie syncing, and the resumed flag gates error dialogs. ChromeWebClient parks a
 * geolocation callback in geoCallback and geoOrigin until onRequestPermissionsResult answers it.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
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

/**
 * Implements an activity for displaying a web view.
 */
@SuppressWarnings("javadoc")
public class Html144339 extends MivorioActivity {

	
	/**
	 * Both location permissions are requested together under request code 1, and geolocation is
	 * granted only when every entry of the result is granted.
	 */
	private static String[] locationPermissions = new String[] {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};
	

	/**
	 * Being static, one checker is shared by every instance of this activity.
	 */
	private static ReachabilityChecker parentChecker = new ReachabilityChecker();
	

	/**
	 * Stores the web view component.
	 */
	WebView webView;
	
	
	/**
	 * Refresh menu item.
	 */
	MenuItem refreshMenuItem;
	
	/**
	 * Null until the first page starts; about:blank never overwrites it, so after a failed load it
	 * still names the page that failed.
	 */
	private String pageUrl;
	
	/**
	 * True between onResume and onPause; handleLoadError shows its dialog only while this is set,
	 * so a failure in a backgrounded activity produces no dialog.
	 */
	private boolean resumed;
	

	/**
	 * Stores the index of the activity.
	 */
	int activityIndex = -1;
	
	
	private int navigationIndex = -1;
	
	
	/**
	 * Controls if URI scheme handling is used.
	 */
	private boolean customSchemeHandling = false;
	
	
	/**
	 * Indicates an ongoing load operation.
	 */
	private boolean loading = false;
	
	
	/**
	 * While false, onCreate leaves geolocation off in the settings and every page prompt is denied
	 * at once.
	 */
	private boolean geolocationEnabled = false;
	
	/**
	 * Drives four of the zoom-related settings in onCreate; the on-screen zoom buttons stay hidden
	 * either way.
	 */
	private boolean zoomEnabled = true;
	
	/**
	 * Set together with geoOrigin only when permissions must be requested, so the answer can be
	 * delivered later from onRequestPermissionsResult.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	
	private String geoOrigin = null;
	
	
	/* (non-Javadoc)
	 * @see com.mivorio.dev485702.app442561.MivorioActivity#getHandleCustomWindowColor()
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}


	/* (non-Javadoc)
	 * @see com.mivorio.dev485702.app442561.MivorioActivity#getParentClassNamesArray()
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray( R.array.activity_000_classes );
	}


	/* (non-Javadoc)
	 * @see com.mivorio.dev485702.app442561.MivorioActivity#isDetailActivity()
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}


	/* (non-Javadoc)
	 * @see com.mivorio.dev485702.app442561.MivorioActivity#getActivityTitleForAnalytics()
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html144339_activity_title);
	}


	/* (non-Javadoc)
	 * @see com.mivorio.dev485702.app442561.MivorioActivity#getActivityTypeForAnalytics()
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}


	/* (non-Javadoc)
	 * @see com.mivorio.dev485702.app442561.MivorioActivity#isParentReachable()
	 */
	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the fixed key "material".
		return parentChecker.isReachable(this, "material");
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mivorio.dev485702.app442561.MivorioActivity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	
	/**
	 * Calls a public no-argument WebView method by name through reflection. It does nothing when
	 * the view is null, which is the case after onRenderProcessGone has cleared it. Lookup, access
	 * and invocation failures are swallowed, so a lifecycle callback never fails because of this
	 * call.
	 */
	private void invokeWebViewMethod(String method) {
		if (webView != null) {
			try {
				final Method m = WebView.class.getMethod(method);
				m.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 	
        // -1 marks the index as unresolved, so it is resolved only once per instance.
        if (this.activityIndex == -1) {
        	// resolve the activity's index
            this.activityIndex = ThemeResolver.resolve(this);
        }
        
		this.setToolbarTitle(R.string.Html144339_activity_title);
		

        // set up the web view and register its client callbacks
		CookieSyncManager.createInstance(this);
		
        // The lookup depends on the webview_main layout, which setContentView() inflates, already
        // being in place.
        this.webView = (WebView)findViewById(com.mivorio.dev485702.app442561.R.id.webView1);
        
        // create a client handler for the client
        webView.setWebChromeClient(new ChromeWebClient());
        // Only with this setting on will pages reach ChromeWebClient's geolocation prompt.
        if (geolocationEnabled) {
        	this.webView.getSettings().setGeolocationEnabled(true);
        }
        
        this.webView.setWebViewClient(new PageWebViewClient());
        
		this.webView.getSettings().setJavaScriptEnabled(true);
		// Scripts may open windows without a user gesture.
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webView.getSettings().setLightTouchEnabled(true);
		
		/* enable local storage for the app */
		webView.getSettings().setDatabaseEnabled(true);
		// The database directory is built from the package name, for example
		// /data/data/<package>/databases/.
		String databasePath = "/data/data/" + getPackageName() + "/databases/";	    
		webView.getSettings().setDatabasePath(databasePath);
		webView.getSettings().setDomStorageEnabled(true);
		
	    // Mixed-content mode and third-party cookies are set only on Lollipop and later, where
	    // these APIs exist.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	    	android.webkit.WebSettings settings = this.webView.getSettings();
			settings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(webView, true);
	    }

	    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
	        this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
	    }
		
		// Built-in zoom follows zoomEnabled, while setDisplayZoomControls(false) keeps pinch zoom
		// without the overlay buttons.
		this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		this.webView.getSettings().setDisplayZoomControls(false);
		this.webView.getSettings().setSupportZoom(this.zoomEnabled);
		this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
		this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);

		/* Open downloaded files */
		this.webView.setDownloadListener(new DownloadListener() {
			@Override
		    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
    	    	// A download is handed to whatever app views its MIME type. If none exists, it
    	    	// falls back to opening the URL, and if that also fails, a toast is shown.
    	    	Intent intent = new Intent(Intent.ACTION_VIEW);
    	    	intent.setDataAndType(Uri.parse(url), mimetype);
    	    	try {
    	    		startActivity(intent);
    	    	} catch (ActivityNotFoundException e) {
    	    		// Try to open the file in a browser
    	    		try {
    	    			IntentHelper.openUrl(webView.getContext(), url);
    	    		} catch (ActivityNotFoundException noAppForUrl) {
    	    			Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
    	    		}
    	    	}
		    }
		});
		

		// check if a page was requested
		String page = "";
		Intent webIntent = this.getIntent();

		if (webIntent != null) {
			// An optional asset-relative page path passed by the launching component.
			page = webIntent.getStringExtra("com.mivorio.dev485702.app442561.NAVIGATION_PAGE");
		}

		if ((page == null) || page.equals("")) {
			// no page specified, restore state if supplied
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				// go to the specified content
				webView.loadUrl(this.getString(R.string.Html144339_webview_content));
			}
		} else {
			// point to the page
			String url = "file:///android_asset/Html144339" + page;
			webView.loadUrl(url);
		}
    }


	/**
	 * The item's expanded action view serves as the busy indicator. This does nothing until the
	 * menu exists, and onCreateOptionsMenu replays it when a load began earlier.
	 */
	protected final void startRefreshAnimation() {
		if (refreshMenuItem != null) {			
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mivorio.dev485702.app442561.MivorioActivity#onCreateOptionsMenu(Menu menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		
		this.refreshMenuItem = menu.findItem(R.id.refresh);
		
		// The menu can be built after a page has already started, so the loading flag restores the
		// indicator that onPageStarted could not show.
		if (loading) {
			startRefreshAnimation();
		}
		
		return super.onCreateOptionsMenu(menu);
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mivorio.dev485702.app442561.MivorioActivity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// The view is destroyed before the base class tears the activity down.
		invokeWebViewMethod("destroy");
		super.onDestroy();
	}
	
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mivorio.dev485702.app442561.MivorioActivity#onDelayedAdLoad()
	 */
	@Override
	public void onDelayedAdLoad() {
		// load the ads now
		super.onDelayedAdLoad();
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mivorio.dev485702.app442561.MivorioActivity#onKeyDown(int
	 * keyCode, KeyEvent event)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back first walks the page history, and only when no earlier page exists does the
	    // activity's own back handling run.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
	    	webView.goBack();
	        return true;
	    }
	    
	    /* If the key isn't handled, return the default. */
		return super.onKeyDown(keyCode, event);
	}
	
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mivorio.dev485702.app442561.MivorioActivity#onOptionsItemSelected(android
	 * .view.MenuItem )
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// After a failure the view shows about:blank, and a plain reload would only
					// reload that blank page. Loading pageUrl retries the page that failed, and
					// reload is used only before any page has started.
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
	

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mivorio.dev485702.app442561.MivorioActivity#onPause()
	 */
	@SuppressLint("NewApi")
	@Override
	public void onPause() {
		super.onPause();
		
		// pause the web view
		invokeWebViewMethod("onPause");

		// stop syncing the cookies
		CookieSyncManager.getInstance().stopSync();
		
		this.resumed = false;
	}
	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1, while a geolocation prompt is pending, is handled here, and
		// everything else goes to the base class. An empty result array, which a cancelled request
		// produces, counts as denied.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
    		// Check if all request have been granted
    		boolean permissionGranted = true;
    		if (grantResults.length > 0) {
    			for (int result : grantResults) {
    				if (result != PackageManager.PERMISSION_GRANTED) {
    					permissionGranted = false;
    					break;
    				}
    			}
    		} else {
    			permissionGranted = false;
    		}
    		
    		// Answering with retain=false applies to this prompt only. Clearing both fields
    		// afterwards stops a later result from answering the same callback twice.
    		geoCallback.invoke(geoOrigin, permissionGranted, false);
    		geoCallback = null;
    		geoOrigin = null;
    		
		} else {
    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mivorio.dev485702.app442561.MivorioActivity#onResume()
	 */
	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		super.onResume();
		
		// resume the web view
		invokeWebViewMethod("onResume");
		
		// restart syncing the cookies
		CookieSyncManager.getInstance().startSync();
		
		// Marks the activity as visible for handleLoadError's dialog check.
		this.resumed = true;
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mivorio.dev485702.app442561.MivorioActivity#onSaveInstanceState
	 * (android.os.Bundle)
	 */
	@SuppressLint("NewApi")
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The web view's state is saved along with the activity's own.
		if (webView != null) {
			// The view's history goes into the same bundle, and onCreate restores it only when no
			// page extra is given.
			webView.saveState(outState);
		}
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mivorio.dev485702.app442561.MivorioActivity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mivorio.dev485702.app442561.MivorioActivity#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mivorio.dev485702.app442561.MivorioActivity#setContentView()
	 */
	@Override
	protected void setContentView() {
		this.setContentView(R.layout.webview_main);
	}

	
	/**
	 * Answers the page's storage-quota and geolocation requests on behalf of the activity.
	 */
	final class ChromeWebClient extends WebChromeClient {

		/* (non-Javadoc)
		 * @see android.webkit.WebChromeClient#onExceededDatabaseQuota(java.lang.String, java.lang.String, long, long, long, android.webkit.WebStorage.QuotaUpdater)
		 */
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// The quota is doubled over the page's estimate, so an estimate of 1 MB yields a 2 MB
			// quota.
			quotaUpdater.updateQuota(estimatedSize*2);
		}


		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
	    	// When both permissions are already granted, the prompt is answered at once. Otherwise
	    	// the callback is parked and either a rationale dialog is shown or permissions are
	    	// requested directly.
	    	if (geolocationEnabled) {

	    		// check if permissions have been granted
	    		int finePermission = ContextCompat.checkSelfPermission(Html144339.this, Manifest.permission.ACCESS_FINE_LOCATION);
	    		int coarsePermission = ContextCompat.checkSelfPermission(Html144339.this, Manifest.permission.ACCESS_COARSE_LOCATION);
	    		
	            if (finePermission == PackageManager.PERMISSION_GRANTED && coarsePermission == PackageManager.PERMISSION_GRANTED) {
	            	callback.invoke(origin, true, false);
	            } else {
	    			geoCallback = callback;
	    			geoOrigin = origin;
	    			
	    			// check if the system is asking to request rationale			
	    			if (ActivityCompat.shouldShowRequestPermissionRationale(Html144339.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html144339.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
	    				// show a dialog and handle the user selection
	    	            String message = getString(R.string.location_permission_request);
	    	            
	    				// Positive starts the system permission request, whose result arrives in
	    				// onRequestPermissionsResult. Negative denies the parked prompt.
	    				DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
	    					@SuppressWarnings("hiding")
							public void onClick(DialogInterface dialog, int which) {
	    						switch (which){
		    					case DialogInterface.BUTTON_POSITIVE:
		    						ActivityCompat.requestPermissions(Html144339.this, locationPermissions, 1);
		    						break;
	
		    					case DialogInterface.BUTTON_NEGATIVE:
		    			    		geoCallback.invoke(geoOrigin, false, false);
	    							break;
	    						}
	    					}
	    				};
	    				
	    				// Dismissing the dialog without choosing a button also denies the prompt.
	    				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
	    					@Override
	    					public void onCancel(DialogInterface dialog) {
	    		    			geoCallback.invoke(geoOrigin, false, false);
	    					}					
	    				};
	    				
						AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Html144339.this);
	    				dialogBuilder.setMessage(message).setPositiveButton(dialogListener).setNegativeButton(dialogListener).setOnCancelListener(cancelListener).create().show();
						
	    			} else {
	    				// request the required permissions				
	    				ActivityCompat.requestPermissions(Html144339.this, locationPermissions, 1);
	    			}
	            }
	    	} else {
    			// With geolocation disabled, every origin is refused without asking.
    			callback.invoke(origin, false, false);
	    	}
		}
	}

	/**
	 * Decides which navigations stay in the view and which go to other apps, and reports page
	 * progress and load failures back to the activity.
	 */
	final class PageWebViewClient extends WebViewClient  {
		
		/**
		 * Records the last navigation target, which may be an external link. An about:blank
		 * navigation replays it.
		 */
		String lastUrl = "";
		
		/* (non-Javadoc)
		 * @see android.webkit.WebViewClient#onLoadResource(android.webkit.WebView, java.lang.String)
		 */
		@Override
		public void onLoadResource(WebView view, String url) {
		}


		/* (non-Javadoc)
		 * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			// Ends the busy indicator and flushes cookies once a page completes.
			loading = false;
			if (refreshMenuItem != null) {			
				MenuItemCompat.collapseActionView(refreshMenuItem);
			}
			
			CookieSyncManager.getInstance().sync();
			// Clearing history after the blank placeholder keeps back navigation from returning to
			// it or to the failed page before it.
			if (url.equals("about:blank")) {
				// clear the history after a blank page
				view.clearHistory();
			}
		}


		/* (non-Javadoc)
		 * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (!url.equals("about:blank")) {
				// about:blank is excluded so the retry and refresh paths keep pointing at the real
				// page.
				pageUrl = url;
			}
			loading = true;
			startRefreshAnimation();
		}


		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Older error callback; like the newer overload, it passes only the failing URL on.
			handleLoadError(view, failingUrl);
		}
		

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			
			// This overload can report any resource, but handleLoadError acts only when the URL
			// equals pageUrl, so subresource failures are ignored.
			String failingUrl = request.getUrl().toString();
			
			handleLoadError(view, failingUrl);
		}
		
		
		/**
		 * Acts only when the main page itself failed. It swaps in a blank page, and pageUrl
		 * survives because onPageStarted skips about:blank. A retry dialog appears only while the
		 * activity is resumed and not finishing, and Retry reloads pageUrl.
		 */
		private void handleLoadError(final WebView view, final String failingUrl) {
			if (pageUrl != null && pageUrl.equals(failingUrl)) {
				// clear the page
				view.loadUrl("about:blank");
				
				if (resumed) {
					// display dialog with error message
					if (!isFinishing()) {

						AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Html144339.this);
						dialogBuilder.setTitle("No Internet connection");
						dialogBuilder.setMessage("Please check your connection and try again.");
						
						// prompt for retrying the failed connection
						dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// reload the page
								if (pageUrl != null) {
									view.loadUrl(pageUrl);
								}
							}
						});

						dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// allow the current to remain
								dialog.dismiss();									
							}
						});
						
						dialogBuilder.create().show();
					}
				}
			}
		}


	    /* (non-Javadoc)
		 * @see android.webkit.WebViewClient#onRenderProcessGone(android.webkit.WebView, android.webkit.RenderProcessGoneDetail)
		 */
	    @TargetApi(Build.VERSION_CODES.O)
	    @Override
	    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
	        // Handle the error and prevent the app from termination
	    	if (webView != null) {
		        // The dead view is destroyed and the field nulled. The later null checks in
		        // onKeyDown, the refresh action, onSaveInstanceState and invokeWebViewMethod then
		        // skip it.
		        webView.destroy();
		        webView = null;
	    	}
	        // Return true to prevent the app from termination
	        return true;
	    }

	    /* (non-Javadoc)
	     * @see android.webkit.WebViewClient#shouldInterceptRequest(android.webkit.WebView, java.lang.String)
		 */
	    @Override
	    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
	          return super.shouldInterceptRequest(view, url);
	    }

		
		/* (non-Javadoc)
		 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, android.webkit.WebResourceRequest)
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Newer overload; it passes the request's URI to the shared handler.
			Uri uri = request.getUrl();
			return handleUrlOverride(view, uri);
		}
		
		
		
		/* (non-Javadoc)
		 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
			// An empty or null target is swallowed, so nothing loads.
			if (urlString == null || urlString.equals("")) {
				lastUrl = urlString;
				return true;
			}
			Uri uri = Uri.parse(urlString);
			return handleUrlOverride(view, uri);
		}


		/**
		 * Returning true keeps the view from loading the URI, and false lets it load. The checks
		 * run in order: app links, then each listed external scheme, then custom-scheme handling,
		 * the asset URL, about:blank and finally any other URL. The first match wins.
		 */
		private boolean handleUrlOverride(WebView view, Uri uri) {
			
			String scheme = uri.getScheme();
			String urlString = uri.toString();

			Uri targetUri = null;

			// handle intent scheme
			if (UriUtils.isAppLink(uri)) {
				// App links are handed to another app, with a toast when no app takes them, and
				// they never load in the view.
				if (!IntentHelper.openUri(Html144339.this, uri)) {
					// notify the user of the problem
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}

				lastUrl = uri.toString();
				return true;
			}

			if ("tel".equals(scheme)) {
				// Only the phone number is kept and converted before it is passed to the dialer.
				uri = UriConverter.convert(UriUtils.getPhoneNumber(uri), 5432);
				startIntentWithFallback(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
				return true;
			}

			// SMS links are sent out here only when custom handling is off. With it on, they reach
			// the custom block below.
			if ((customSchemeHandling == false) && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
				uri = UriConverter.convert(uri, 5432);
				startExternalActivity(uri, scheme);
				return true;
			}

			if ("mailto".equals(scheme)) {
				uri = UriConverter.convert(uri, 5418);
				startIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);

				return true;
			}

			if ("geo".equals(scheme)) {
				uri = UriConverter.convert(uri, 5418);
				startIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme)) {
				uri = UriConverter.convert(uri, 5432);
				startIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme)) {
				uri = UriConverter.convert(uri, 5383);
				startIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
				return true;
			}

			// check for url scheme wired handling
			if (customSchemeHandling) {
				try {
					if (UriUtils.isWebUri(uri)) {
						// redirect internal uri to web view
						urlString = uri.toString();
						lastUrl = urlString;
						return false;
					}
					
					targetUri = UriConverter.toExternalUri(uri);

					urlString = targetUri.toString();

					try {
						// open the url in a browser
						IntentHelper.openUrl(view.getContext(), urlString);
					} catch (ActivityNotFoundException e) {
						// no browser app
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				
					lastUrl = urlString;
					return true;

				} catch (Exception e) {
					// unrecognised URI protocol
					
					if (UriUtils.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = urlString;
						return true;
					}
										
					if (targetUri != null) {
				    	// notify the user of the problem
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(targetUri)), Toast.LENGTH_SHORT).show();
						lastUrl = urlString;
						return true;
					}

					// notify the user of the problem
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					lastUrl = urlString;
					return true;
				}
			}
			
			// allow the web view to handle internal urls
			if ("file:///android_asset/webkit/".equals(urlString)) {
				return false;
			}
			
			// A blank-page navigation is never shown. If lastUrl had one of the listed schemes, it
			// is handled again (a mailto: link reopens the mail app); otherwise lastUrl is
			// reloaded into the view.
			if ("about:blank".equalsIgnoreCase(urlString)) {
				boolean handleLastUrl = false;
				
				Uri lastUri = Uri.parse(lastUrl);
				if (lastUri != null) {
					scheme = lastUri.getScheme();
					if ("mivorio".equals(scheme) ||
					    "tel".equals(scheme) ||
					    "mailto".equals(scheme) ||
					    "geo".equals(scheme) ||
					    "market".equals(scheme) ||
					    "vnd.youtube".equals(scheme) ||
					    "sms".equals(scheme) ||
					    "smsto".equals(scheme)) {
						handleLastUrl = true;
					}
				}
				
				if (handleLastUrl) {
					handleUrlOverride(view, lastUri);
				} else {
					// restore the last url
					view.loadUrl(lastUrl);
				}
				
				return true;
			} else {
				// Any other URL is recorded and loaded by the view itself.
				lastUrl = urlString;
				return false;
			}
		}
		
		private boolean startExternalActivity(Uri uri, String scheme) {
			// Recorded before the attempt, so a following about:blank can replay this link even
			// when no app handled it.
			lastUrl = uri.toString();
			try {
				Intent activityIntent = IntentHelper.createIntent(uri, scheme);
				Html144339.this.startActivity(activityIntent);
				return true;
			} catch (Exception e) {
				// no app to handle this
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
			
		}
		
		
		/**
		 * Records the URI first, then starts the intent. Any failure shows the given message, and
		 * a messageId of 0 suppresses the toast.
		 */
		private boolean startIntentWithFallback(String action, Uri uri, int messageId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				Html144339.this.startActivity(intent);
				return true;
			} catch (Exception e) {
				// no app to handle this
				if (messageId != 0) {
					Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
				}

				return false;
			}
		}
	}
	
	
}
