/*
 * Hosts one WebView, configured in onCreate, whose first page comes from an intent extra naming an
 * asset path, else saved state, else a string resource. PageViewClient records the main page in
 * currentUrl and the last routed link in lastUrl, drives the refresh action view through the
 * loading flag, and swaps a failed main-page load for a blank page plus a retry dialog. handleUrl
 * sends app links and tel, sms, mailto, geo, market and vnd.youtube URIs to other apps and lets
 * other URLs load in place. ChromeClient keeps a pending geolocation prompt until
 * onRequestPermissionsResult answers it for request code 1.
 */
package com.mivorio.dev485702.app442561;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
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
import android.webkit.GeolocationPermissions.Callback;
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

public class Website738680 extends MivorioActivity {
	/**
	 * Both permissions must be granted: the prompt handler checks index 0 and index 1 separately,
	 * and the whole array is requested in one call.
	 */
	private static String[] locationPermissions = {
		"android.permission.ACCESS_FINE_LOCATION",
		"android.permission.ACCESS_COARSE_LOCATION"};

	/**
	 * Static, so every instance shares one checker; isParentReachable asks it about "material".
	 */
	private static MivorioActivity.ReachabilityChecker helper = new MivorioActivity.ReachabilityChecker();

	WebView webView;
	MenuItem refreshItem;
	int activityIndex = -1;
	/**
	 * The last page that started loading, other than about:blank; refresh, Retry and the
	 * offline-dialog check all read it.
	 */
	private String currentUrl;
	private int lastCode = -1;
	private boolean externalSchemes = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished, so a menu created during a load can
	 * restart the refresh animation.
	 */
	private boolean loading = false;
	/**
	 * True between onResume and onPause; the offline dialog is only shown while it is true.
	 */
	private boolean resumed;
	/**
	 * When false, each geolocation prompt is denied at once and onCreate leaves WebView
	 * geolocation off.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Feeds five zoom and viewport settings in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * locationCallback and locationOrigin hold one pending prompt until the rationale dialog or
	 * onRequestPermissionsResult answers it; a newer prompt overwrites them.
	 */
	private Callback locationCallback = null;
	private String locationOrigin = null;

	/**
	 * Attempts to invoke the named method on the underlying WebView instance
	 * if the framework supports the method.  
	 * 
	 * @param methodName
	 *           the name of the method to invoke
	 */
   private void invokeWebViewMethod(String methodName) {
	   // A null webView, as after onRenderProcessGone, makes this a no-op; a missing, inaccessible
	   // or throwing no-argument method is swallowed the same way.
	   if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
	   }
   }

   final class ChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(
		   String url, 
		   String databaseIdentifier, 
		   long currentQuota, 
		   long estimatedSize,
		   long totalQuota, 
		   WebStorage.QuotaUpdater quotaUpdater) {

         // Grants twice the estimated size, so an estimate of 5 MB gets a 10 MB quota.
         quotaUpdater.updateQuota(estimatedSize * 2);
       }
      
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, Callback callback) {
			if (geolocationEnabled) {
				// Check if we already have permissions and if so, invoke callback and finish
				if (ContextCompat.checkSelfPermission(Website738680.this, locationPermissions[0]) == PackageManager.PERMISSION_GRANTED 
						&& ContextCompat.checkSelfPermission(Website738680.this, locationPermissions[1]) == PackageManager.PERMISSION_GRANTED) {
			         // The third argument false answers this prompt only and asks the WebView not
			         // to remember the decision.
			         callback.invoke(origin, true, false);
			         return;
				}

				// Store the callback and origin so that we can recall them later from the permissions handler 
				locationCallback = callback;
				// Kept in fields because the permission result arrives later in the activity's
				// onRequestPermissionsResult, not in this method.
				locationOrigin = origin;

				// Check if we should show the rationale dialog
				if (ActivityCompat.shouldShowRequestPermissionRationale(Website738680.this, locationPermissions[0]) 
						|| ActivityCompat.shouldShowRequestPermissionRationale(Website738680.this, locationPermissions[1])) {
					// Show rationale
		            String message = getString(R.string.location_permission_request);
	
		            // Positive requests the permissions with code 1, which
		            // onRequestPermissionsResult matches; negative denies the stored prompt
		            // straight away.
		            OnClickListener clickListener = new OnClickListener() {
		            	@Override
						public void onClick(DialogInterface dialog, int which) {
		            		switch (which) {
		            		case DialogInterface.BUTTON_POSITIVE:
		            			ActivityCompat.requestPermissions(Website738680.this, locationPermissions, 1);
		            			break;
		            		case DialogInterface.BUTTON_NEGATIVE:
		            			locationCallback.invoke(locationOrigin, false, false);
		            			break;
		            		}
					}
		            
		            };
		
		            // Dismissing the dialog without a button still denies the stored prompt, so
		            // the page always gets an answer.
		            OnCancelListener cancelListener = new OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
		            		locationCallback.invoke(locationOrigin, false, false);
						}
		            };
		            
		            new AlertDialog.Builder(Website738680.this)
		               .setMessage(message)
		               .setPositiveButton(clickListener)
		               .setNegativeButton(clickListener)
		               .setOnCancelListener(cancelListener).create().show();
				} else {
					// Request permissions
                    ActivityCompat.requestPermissions(Website738680.this, locationPermissions, 1);
				}
			} else {
			   // Geolocation is off for this screen, so the origin is refused without asking the
			   // user.
			   callback.invoke(origin, false, false);
			}
		}
	}

	final class PageViewClient extends WebViewClient {
		/**
		 * The last URL routed by handleUrl; an about:blank navigation replays it.
		 */
		String lastUrl = "";

   	    /**
   	     * Acts only when the failing URL equals currentUrl, so a failed subresource such as an
   	     * image leaves the page alone. Loading about:blank does not overwrite currentUrl, because
   	     * onPageStarted skips that URL.
   	     */
   	    private void showOfflineDialog(final WebView view, String failingUrl) {
   	       // Only show the dialog if this is a load of the main page
   	       if (currentUrl != null && currentUrl.equals(failingUrl)) {
   	          // Hide the page content
   	          view.loadUrl("about:blank");

   	          // Check if we can show the dialog   			
   			  if (resumed && !isFinishing()) {            
               	 // Built only while the activity is resumed and not finishing.
               	 AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Website738680.this);
               	 alertBuilder.setTitle("No Internet connection");
               	 alertBuilder.setMessage("Please check your connection and try again.");
	       		     alertBuilder.setPositiveButton("Retry",
	                  new OnClickListener() {
	                     public void onClick(final DialogInterface dialog,final int id) {
	                        if (currentUrl != null) {
	                           // currentUrl still holds the failed page, so Retry loads it again.
	                           view.loadUrl(currentUrl);
	                        }
	                     }
	                  });

	       		     alertBuilder.setNegativeButton("Cancel",
	                  new OnClickListener() {
	                     public void onClick(final DialogInterface dialog,final int id) {
	                        dialog.dismiss();
	                     }
	                  });
	       		     
              	Dialog theDialog = alertBuilder.create();
            		theDialog.show();
   			  }         
   	       }      		
   		}
      
      @Override
      public void onLoadResource (WebView view, String url) {
      }
      
		@Override
		public void onPageFinished(WebView view, String url) {
			// Clearing the flag and collapsing the action view ends the refresh animation that
			// onPageStarted began.
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);				
			}
	      // Writes the session's cookies to storage after each page.
	      CookieSyncManager.getInstance().sync();

			// Clear the history if the blank page is reached to prevent it showing up
			// in the history
			if (url.equals("about:blank")) {
                 view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		   if (!url.equals("about:blank")) {
			   currentUrl = url;
		   }
			loading = true;
			// Expands the refresh action view if the menu already exists; otherwise
			// onCreateOptionsMenu starts it later from the loading flag.
			startRefreshAnimation();
		};

		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Pre-N error callback; it passes the failing URL on to the same main-page check as
			// the newer overload.
			showOfflineDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			showOfflineDialog(view, request.getUrl().toString());
		}

		@TargetApi(Build.VERSION_CODES.O)
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// The WebView cannot be used once its renderer is gone, so it is destroyed and nulled;
			// returning true tells the framework the app handled it and should keep running.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}
      	
		@Override
		@SuppressWarnings("deprecation")
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// N and later pass a request object; both overloads share handleUrl.
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, String url) {
			// A null or empty URL is stored in lastUrl and true is returned, so the WebView loads
			// nothing.
			if (url != null && !url.equals("")) {
				return handleUrl(view, Uri.parse(url));
			}
			lastUrl = url;
			return true;
		}
		
		/**
		 * Returns true when the WebView must not load the URI itself and false to let it load in
		 * place. App links are tested before any scheme. With externalSchemes on, sms and smsto
		 * skip their own branch and fall to the generic external handling.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			boolean handled = false;
			// True is returned even when opening fails; the user only sees a toast.
			if (UriUtils.isAppLink(uri)) {
				if (!IntentHelper.openUri(Website738680.this, uri)) {
					Toast.makeText(Website738680.this.getApplicationContext(), Website738680.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// Only the phone number taken from the URI is converted and passed to the dialer.
				handled = launchIntent(Intent.ACTION_DIAL, UriConverter.convert(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
			} else if (!externalSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				handled = launchUri(UriConverter.convert(uri, 5432), scheme);
			} else if ("mailto".equals(scheme)) {
				handled = launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
			} else if ("geo".equals(scheme)) {
				handled = launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
			} else if ("market".equals(scheme)) {
				handled = launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
			} else if ("vnd.youtube".equals(scheme)) {
				handled = launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
			} else {
				// Hand any other URI to an external app
				if (externalSchemes) {
					Uri newUri = null;
					String newUrl = null;
					try {
						if (UriUtils.isWebUri(uri)) {
							// Load the URI in the WebView as is
							lastUrl = url;
							return false;
						}
						
						newUri = UriConverter.toExternalUri(uri);
						newUrl = newUri.toString();
						try {
							IntentHelper.openUrl(view.getContext(), newUrl);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(Website738680.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = newUrl;
						return true;
					} catch (Exception e) {
						// Every catch path returns true. A web URI or an unconverted URI only
						// shows a toast naming the original; a converted one names newUri and
						// becomes lastUrl.
						if (UriUtils.isWebUri(uri)) {
							Toast.makeText(Website738680.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						} else if (newUri != null) {
							Toast.makeText(Website738680.this.getApplicationContext(), Website738680.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri)), Toast.LENGTH_SHORT).show();
							lastUrl = newUrl;
							return true;
						} else {
							Toast.makeText(Website738680.this.getApplicationContext(), Website738680.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
						}
						lastUrl = url;
						return true;
					}
				} else if ("file:///android_asset/webkit/".equals(url)) {
					// This asset URL always loads inside the WebView.
					return false;
				} else if ("about:blank".equalsIgnoreCase(url)) {
					// Replays the last routed URL. For example, a lastUrl of "tel:123" matches the
					// list, so handleUrl opens the dialer again; an http lastUrl is loaded back
					// into the WebView.
					uri = Uri.parse(lastUrl);
					if (uri != null) {
						scheme = uri.getScheme();
						handled = "mivorio".equals(scheme)
							|| "tel".equals(scheme)
							|| "mailto".equals(scheme)
							|| "geo".equals(scheme)
							|| "market".equals(scheme)
							|| "vnd.youtube".equals(scheme)
							|| "sms".equals(scheme) || "smsto".equals(scheme);
					}
					if (handled) {
						handleUrl(view, uri);
					} else {
						view.loadUrl(lastUrl);
					}
				} else {
					// Ordinary URLs load in place and are remembered for a later about:blank
					// replay.
					lastUrl = url;
					return false;
				}				
			} 
				
			// The intent branches reach here, so true is returned whatever the launch outcome and
			// those schemes never load inside the WebView.
			return true;
		}

		/**
		 * Records lastUrl before launching, so an about:blank replay can retry even when this
		 * launch fails. Returns false after any exception, having shown a toast.
		 */
		private boolean launchUri(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
   		    Toast.makeText(Website738680.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			} 
			return false;
		}
		
		/**
		 * An errorResId of 0 suppresses the failure toast; the method still returns false.
		 */
		private boolean launchIntent(String action, Uri uri, int errorResId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
   			startActivity(intent);
   			return true;
			} catch (Exception e) {
				if (errorResId != 0) {
   		    	Toast.makeText(Website738680.this.getApplicationContext(), 
   		    			errorResId, 
   		    			Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website738680_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
	   return "Website";
	}
	
	/**
	 * Starts the animation of the refresh item in the action bar
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from the activity_000_classes string array
		// resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
       // Asks the shared helper, using the "material" key, whether the parent activity can be
       // reached.
       return helper.isReachable(this, "material");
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// activityIndex is only resolved once per instance; -1 means not yet set.
		if (activityIndex == -1) {
			activityIndex = ThemeResolver.resolve(this);
		}
		setToolbarTitle(R.string.Website738680_activity_title);
		
      // Must run before the CookieSyncManager.getInstance calls in onPageFinished, onResume and
      // onPause, which fail without it.
      CookieSyncManager.createInstance(this);

      webView = (WebView) findViewById(R.id.webView1);

		// Both clients are set before any loadUrl below, so the first page already goes through
		// PageViewClient.
		webView.setWebChromeClient(new ChromeClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new PageViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
      webView.getSettings().setDatabaseEnabled(true);
      
      // Built from the package name, so package "a.b" gives "/data/data/a.b/databases/".
      String dbPath = "/data/data/" + getPackageName() + "/databases/";
      webView.getSettings().setDatabasePath(dbPath);
      webView.getSettings().setDomStorageEnabled(true);
      
      // Mixed content mode and third-party cookie settings exist from API 21.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
         CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
      }
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
         webView.getSettings().setPluginState(WebSettings.PluginState.ON);
      }

      webView.getSettings().setBuiltInZoomControls(zoomEnabled);
      // Hides the on-screen zoom buttons while pinch zoom stays governed by zoomEnabled.
      webView.getSettings().setDisplayZoomControls(false);
      webView.getSettings().setSupportZoom(zoomEnabled);
      webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
      webView.getSettings().setUseWideViewPort(zoomEnabled);

      webView.setDownloadListener( new DownloadListener() {
         public void onDownloadStart(String url, String userAgent,
                                     String contentDisposition, String mimetype,
                                     long contentLength) {

            // Open the download with an ACTION_VIEW intent, falling back to opening the url
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(url);
            // Passing the MIME type lets an app that handles that file type take the download.
            intent.setDataAndType(uri, mimetype);

            try {
            	Website738680.this.startActivity(intent);
			} catch (ActivityNotFoundException e) {
			   try {
			      // If no app handles the typed intent, the bare URL is opened instead, and a
			      // toast appears when that fails too.
			      IntentHelper.openUrl(webView.getContext(), url);
			   } catch (ActivityNotFoundException noAppForUrl) {
			      Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			   }
			}
         }
      });
      
      String content = "";
		Intent intent = getIntent();
		if (intent != null) {
		   content = intent.getStringExtra("com.mivorio.dev485702.app442561.NAVIGATION_PAGE");
		}
      
      if (content != null && !content.equals("")) {
         content = "file:///android_asset/Website738680" + content;
         webView.loadUrl(content);
      } else if (savedInstanceState != null) {
	      webView.restoreState(savedInstanceState);
      } else {
	      webView.loadUrl(getString(R.string.Website738680_webview_content));
      }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	   getMenuInflater().inflate(R.menu.webview_options_menu, menu);
	   // The menu may be created after a load has begun, so the animation is restarted from the
	   // loading flag.
	   refreshItem = menu.findItem(R.id.refresh);
	   
		if (loading) {
			startRefreshAnimation();
		}
      
	   return super.onCreateOptionsMenu(menu);
     }
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
	}

	@Override
	public void onDestroy() {
		// Runs before super.onDestroy and is skipped when the renderer crash already destroyed the
		// view.
		invokeWebViewMethod("destroy");
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView history first and leaves the activity only when no
		// history remains.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.refresh:
			   if (webView != null) {
			   	if (currentUrl != null) {
			   	   // Loading currentUrl, not reloading, brings back the failed page after the
			   	   // offline dialog replaced it with about:blank.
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
		// Calls the onPause method of the WebView if supported 
		invokeWebViewMethod("onPause");
	   // Cookie syncing stops while paused; onResume starts it again.
	   CookieSyncManager.getInstance().stopSync();
	   resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 1 is the geolocation request made by ChromeClient; other codes, or no pending
		// prompt, go to the superclass.
		if (requestCode == 1 && locationCallback != null && locationOrigin != null) {
			// Granted only when the array is non-empty and every entry is granted; an empty result
			// counts as denied.
			boolean granted = grantResults.length > 0;
			if (grantResults.length > 0) {
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			}
			locationCallback.invoke(locationOrigin, granted, false);
			
			// Cleared so a later code-1 result with no pending prompt falls through to the
			// superclass.
			locationCallback = null;
			locationOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Calls the onResume method of the WebView if supported
		invokeWebViewMethod("onResume");
	   CookieSyncManager.getInstance().startSync();
	   resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// The WebView state is written to the bundle along with the activity's own.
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
      // Supplies the webview_main layout that holds the webView1 view found in onCreate.
      setContentView(R.layout.webview_main);

   }
}
