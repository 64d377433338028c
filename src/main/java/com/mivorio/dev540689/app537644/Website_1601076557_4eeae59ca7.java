/*
 * Shows one in-app web page in a WebView and routes links with special schemes to other apps.
 * Failed main-page loads are replaced by a blank page and a retry dialog. onCreate installs a
 * local WebViewClient that tracks loading state for the toolbar refresh item, then sets up the
 * WebView and picks the start URL from an intent extra, saved state or a string resource. The
 * lifecycle methods pass pause and resume to the WebView by reflection and start and stop cookie
 * syncing. A WebChromeClient answers page geolocation requests, holding the pending callback in
 * fields until onRequestPermissionsResult supplies the user's answer.
 */
package com.mivorio.dev540689.app537644;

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
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website_1601076557_4eeae59ca7 extends MivorioActivity {
	private static final int PERMISSION_REQUEST_LOCATION = 1;
	/**
	 * Requested as one batch; onRequestPermissionsResult grants the page access only if every
	 * result in the response is granted.
	 */
	private static String[] locationPermissions = new String[] {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	WebView webView;
	/**
	 * -1 means not yet assigned; onCreate asks NavigationHelper only in that case.
	 */
	int navigationId = -1;
	/**
	 * URL of the last main page that started loading, never about:blank; refresh, error matching
	 * and Retry all rely on it.
	 */
	private String currentUrl;
	private int pendingId = -1;
	/**
	 * True between onResume and onPause; showRetryDialog builds its dialog only while this is set.
	 */
	private boolean isResumed;
	private static MivorioActivity.ParentChecker reachability = new MivorioActivity.ParentChecker();
	/**
	 * When true, sms links skip their own branch and non-local URLs go to another app; when false,
	 * ordinary URLs load in the WebView.
	 */
	private boolean useExternalHandler = false;
	/**
	 * Set by the client's page callbacks so a menu created in the middle of a load can still show
	 * the refreshing state.
	 */
	private boolean pageLoading = false;
	MenuItem refreshMenuItem;
	/**
	 * Read once in onCreate; it also decides whether the chrome client may grant location at all.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	/**
	 * Pending WebView geolocation answer, kept while a runtime permission request is open and
	 * cleared once onRequestPermissionsResult uses it.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	// Calls the named no-argument WebView method through reflection, if the device has it.
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				// getMethod finds public methods only, inherited ones included.
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);	
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
				// method not available on this device
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshMenuItem = menu.findItem(R.id.refresh);
		// The menu may be created after onPageStarted has already run, so the indicator is
		// switched on here as well.
		if (pageLoading) {
			startRefreshing();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				// After an error the WebView shows the about:blank placeholder, so reload() would
				// only reload the blank page; loading currentUrl retries the real page.
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The expanded refresh action view serves as the loading indicator, and onPageFinished
	 * collapses it. It does nothing until the options menu exists.
	 */
	protected final void startRefreshing() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (navigationId == -1) {
			navigationId = NavigationHelper.getNavigationId(this);
		}
		setToolbarTitle(R.string.Website_1601076557_4eeae59ca7_activity_title);

		// getStringExtra can turn this into null when the extra is absent; the check below treats
		// null and empty alike.
		String url = "";
		// The instance must exist before getInstance() is called in onPageFinished, onPause and
		// onResume.
		CookieSyncManager.createInstance(this);
		this.webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new PageChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		// One instance is made per onCreate. Its lastUrl remembers the last target it routed, so a
		// later about:blank navigation can retry that target.
		class PageViewClient extends WebViewClient {

			String lastUrl = "";
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// about:blank is the error placeholder; if it overwrote currentUrl, Retry would
				// reload the blank page.
				if (!url.equals("about:blank")) {
					currentUrl = url;
				}
				pageLoading = true;
				startRefreshing();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				pageLoading = false;
				if (refreshMenuItem != null) {
					MenuItemCompat.collapseActionView(refreshMenuItem);
				}
				CookieSyncManager.getInstance().sync();
				// This drops the whole back stack, so Back cannot land on the blank placeholder or
				// the page that failed; so does the page that Retry loads over the placeholder.
				WebBackForwardList history = view.copyBackForwardList();
				// && binds tighter than ||, so the second test (index 1, entry 0 blank) applies
				// when the finished URL is not blank, which is the page Retry loaded over the
				// placeholder.
				if (url.equals("about:blank") || history.getCurrentIndex() == 1
						&& "about:blank".equals(history.getItemAtIndex(0).getUrl())) {
					view.clearHistory();
				}
			}

			@Override
			public void onLoadResource(WebView view, String url) {
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true cancels the navigation, so null or empty URLs are dropped and
				// only recorded.
				if (url == null || url.equals("")) {
					lastUrl = url;
					return true;
				}
				return handleUrlOverride(view, Uri.parse(url));
			}

			@TargetApi(Build.VERSION_CODES.N)
			@Override
			public boolean shouldOverrideUrlLoading(WebView view,
					WebResourceRequest request) {
				// API 24+ variant: it sends the request's Uri straight to the shared routing,
				// without the null or empty check of the string variant.
				return handleUrlOverride(view, request.getUrl());
			}

			@Override
			public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
				// A WebView whose renderer died can't be reused; destroying it and nulling the
				// field makes the null checks in refresh, Back, invokeWebViewMethod and
				// onSaveInstanceState skip it. Returning true tells the system the crash was
				// handled, so the app process is kept.
				if (webView != null) {
					webView.destroy();
					webView = null;
				}
				return true;
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view,
					String url) {
				return super.shouldInterceptRequest(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				showRetryDialog(view, failingUrl);
			}

			@TargetApi(Build.VERSION_CODES.N)
			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				error.getErrorCode();
				// This callback also fires for sub-resources, but showRetryDialog acts only when
				// the failing URL equals currentUrl, so a failed image or script leaves the page
				// alone.
				String failingUrl = request.getUrl().toString();
				showRetryDialog(view, failingUrl);
			}

			/**
			 * Returns true when the navigation is consumed (opened elsewhere or blocked) and false
			 * to let the WebView load it. The branches are tried in order: app links, then fixed
			 * schemes, then the external-handler mode, then normal loading.
			 */
			private boolean handleUrlOverride(WebView view, Uri uri) {
				String scheme = uri.getScheme();
				String url = uri.toString();
				if (UriUtils.isAppLink(uri)) {
					if (!LinkLauncher.openAppLink(Website_1601076557_4eeae59ca7.this, uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
					}
					lastUrl = uri.toString();
					return true;
				} else if ("tel".equals(scheme)) {
					// ACTION_DIAL opens the dialer with the normalised number filled in and does
					// not place the call.
					startIntentOrToast(Intent.ACTION_DIAL, UriRewriter.withFlags(UriUtils.normalizeTelUri(uri), 5432), R.string.dialer_not_available);
					return true;
				} else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {

					// Reached only with the external handler off; with it on, sms and smsto fall
					// through to the generic external branch.
					startActivityForUri(UriRewriter.withFlags(uri, 5432), scheme);
					return true;
				} else if ("mailto".equals(scheme)) {
					startIntentOrToast(Intent.ACTION_VIEW, UriRewriter.withFlags(uri, 5418), R.string.no_email_clients_configured);
					return true;
				} else if ("geo".equals(scheme)) {
					startIntentOrToast(Intent.ACTION_VIEW, UriRewriter.withFlags(uri, 5418), R.string.no_app_found_to_open_map_location);
					return true;
				} else if ("market".equals(scheme)) {
					startIntentOrToast(Intent.ACTION_VIEW, UriRewriter.withFlags(uri, 5432), R.string.no_app_found_to_open_market_link);
					return true;
				} else if ("vnd.youtube".equals(scheme)) {
					startIntentOrToast(Intent.ACTION_VIEW, UriRewriter.withFlags(uri, 5383), R.string.no_app_found_to_open_url);
					return true;
				} else if (useExternalHandler) {
					// externalUri stays null if the rewrite throws, and that decides which toast
					// the fallback below shows.
					Uri externalUri = null;
					String externalUrl = null;
					try {
						// Even in external mode, local URLs still load inside the WebView.
						if (UriUtils.isLocalUrl(uri)) {
							lastUrl = url;
							return false;
						} else {
							externalUri = UriRewriter.toExternalUri(uri);
							externalUrl = externalUri.toString();
						}
						try {
							LinkLauncher.openExternally(view.getContext(), externalUrl);
						} catch (ActivityNotFoundException ex) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = externalUrl;
						return true;
					} catch (Exception ex) {
						// fall back to an error message below
					}
					// Reached only when something in the try threw. Only the case with a rewritten
					// external URI records that URI and returns early; the other two record the
					// original url.
					if (UriUtils.isLocalUrl(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					} else if (externalUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
						lastUrl = externalUrl;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
					}
					lastUrl = url;
					return true;
				} else {
					// This exact asset URL is always loaded by the WebView itself.
					if ("file:///android_asset/webkit/".equals(url)) {
						return false;
					// Allow loading of about:blank for external handlers
					} else if ("about:blank".equalsIgnoreCase(url)) {
						// If the previous target had one of the special schemes, it is run through
						// routing again; otherwise lastUrl is loaded into the WebView. For
						// example, after a mailto link lastUrl holds the rewritten mailto URI, so
						// a blank navigation reopens the mail intent.
						boolean handle = false;
						Uri lastUri = Uri.parse(lastUrl);
						if (lastUri != null) {
							String lastScheme = lastUri.getScheme();
							if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
									|| "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
									|| "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
								handle = true;
							}
						}
						if (handle) {
							// Attempt to open the link specified before or attempt to load it again
							handleUrlOverride(view, lastUri);
						} else {
							view.loadUrl(lastUrl);
						}
						return true;
					} else {
						lastUrl = url;
						return false;
					}
				}
			}

			private void showRetryDialog(final WebView view, String failingUrl) {
				// Only a failure of the current main page brings up the placeholder and the
				// dialog; any other failing URL is ignored.
				if (currentUrl != null && currentUrl.equals(failingUrl)) {
					// The blank page hides the WebView's error page, and onPageStarted leaves
					// currentUrl unchanged for it, so Retry can reload the failed page.
					view.loadUrl("about:blank");
					// When the activity is paused or finishing, the blank page stays and no prompt
					// is shown.
					if (isResumed && !Website_1601076557_4eeae59ca7.this.isFinishing()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(Website_1601076557_4eeae59ca7.this);
						builder.setTitle("No Internet connection");
						builder.setMessage("Please check your connection and try again.");
						builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (currentUrl != null) {
									// currentUrl is read when the button is clicked, not when the
									// dialog was built.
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

			/**
			 * The URI is recorded as lastUrl before the launch so a following about:blank
			 * navigation can reopen it. Any launch failure shows the given toast unless its id is
			 * 0, and the method returns false.
			 */
			private boolean startIntentOrToast(String action, Uri uri, int toastResId) {
				lastUrl = uri.toString();
				try {
					Intent intent = new Intent(action, uri);
					startActivity(intent);
					return true;
				} catch (Exception ex) {
					if (toastResId != 0) {
						Toast.makeText(getApplicationContext(), toastResId, Toast.LENGTH_SHORT).show();
					}
				}
				return false;
			}

			/**
			 * Works like startIntentOrToast, but LinkLauncher builds the intent and the failure
			 * toast is fixed.
			 */
			private boolean startActivityForUri(Uri uri, String scheme) {
				lastUrl = uri.toString();
				try {
					Intent intent = LinkLauncher.createIntent(uri, scheme);
					startActivity(intent);
					return true;
				} catch (Exception ex) {
					Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				}
				return false;
			}            
		}

		webView.setWebViewClient(new PageViewClient());
		// JavaScript, DOM storage and database storage are on; the database path is the app's own
		// databases directory under /data/data.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptFileSchemeCookies(true);
		// Mixed content mode and the per-WebView third-party cookie setting exist only from
		// Lollipop on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// zoomEnabled drives all zoom and viewport settings together; on-screen zoom buttons are
		// hidden while pinch zoom stays available.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// A download is offered to any app that can view the URL with its MIME type; if none
		// exists, LinkLauncher opens the URL elsewhere.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException ex) {
					LinkLauncher.openExternally(webView.getContext(), url);
				}
			}
		});
		Intent intent = getIntent();
		if (intent != null) {
			url = intent.getStringExtra("com.mivorio.dev540689.app537644.NAVIGATION_PAGE");
		}
		// Priority is the explicit extra first, then the WebView state restored after recreation,
		// then the default content string resource.
		if (url != null && !url.equals("")) {
			url = "file:///android_asset/Website_1601076557_4eeae59ca7" + url;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			url = getString(R.string.Website_1601076557_4eeae59ca7_webview_content);
			webView.loadUrl(url);
		}

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdBannerLoader.load(this, adLayout);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the banner again into the same layout when the base class signals a delayed ad
		// load.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdBannerLoader.load(this, adLayout);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pauses WebView processing while the activity is in the background; cookie syncing also
		// stops until onResume starts it again.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		isResumed = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		isResumed = true;
	}

	@Override
	protected boolean isParentReachable() {
		return reachability.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (webView != null) { 
			// Stores the WebView history so onCreate's restoreState branch can rebuild it when no
			// navigation extra is given.
			webView.saveState(outState);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through web history; at the first page it falls through to the default
		// activity behaviour.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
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
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website_1601076557_4eeae59ca7_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Answers storage quota and geolocation requests from pages.
	 */
	final class PageChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Set the quota to twice the estimated size.
			long newQuota = estimatedSize * 2;
			// For example, an estimated size of 5 MB results in a 10 MB quota.
			quotaUpdater.updateQuota(newQuota);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Access is granted at once only when both permissions are held. The third
				// argument, false, means WebView does not remember the grant, so each later
				// request comes back here.
				if (ContextCompat.checkSelfPermission(Website_1601076557_4eeae59ca7.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Website_1601076557_4eeae59ca7.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					// Kept in fields because the answer arrives later, either from the rationale
					// dialog or from onRequestPermissionsResult.
					geoCallback = callback;
					geoOrigin = origin;

					// Should we show an explanation?
					if (ActivityCompat.shouldShowRequestPermissionRationale(Website_1601076557_4eeae59ca7.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Website_1601076557_4eeae59ca7.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// Show an explanation to the user *asynchronously* -- don't block
						// this thread waiting for the user's response! After the user
						// sees the explanation, try again to request the permission.
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								switch (i) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Website_1601076557_4eeae59ca7.this, locationPermissions, PERMISSION_REQUEST_LOCATION);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									// Cancel, or dismissing the dialog, denies the page at once;
									// OK leads to the system request and then
									// onRequestPermissionsResult.
									geoCallback.invoke(geoOrigin, false, false);
									break;
								}
							}
						};
						DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialogInterface) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						AlertDialog.Builder builder =
								new AlertDialog.Builder(Website_1601076557_4eeae59ca7.this);
						builder.setMessage(message)
						.setPositiveButton(android.R.string.ok, onClickListener)
						.setNegativeButton(android.R.string.cancel, onClickListener)
						.setOnCancelListener(onCancelListener);
						builder.create()
						.show();
					} else {
						// No explanation needed, we can request the permission.
						ActivityCompat.requestPermissions(Website_1601076557_4eeae59ca7.this, locationPermissions, PERMISSION_REQUEST_LOCATION);
					}
				}
			} else {
				// With geolocation disabled, every page request is denied.
				callback.invoke(origin, false, false);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
		switch (requestCode) {
		case PERMISSION_REQUEST_LOCATION:
			// A WebView request is answered only if one is pending; otherwise control falls
			// through to the base handler.
			if (geoCallback != null && geoOrigin != null) {
				// An empty result array means the request was interrupted and is treated as a
				// denial. For example, results [GRANTED, DENIED] give granted = false.
				if (grantResults.length > 0) {
					boolean granted = true;
					for (int result : grantResults) {
						if (result != PackageManager.PERMISSION_GRANTED) {
							granted = false;
							break;
						}
					}
					geoCallback.invoke(geoOrigin, granted, false);
				} else {
					geoCallback.invoke(geoOrigin, false, false);
				}
				// Clearing the fields keeps a second result for the same request code from
				// answering the same callback again.
				geoCallback = null;
				geoOrigin = null;
				break;
			}
			// Intentional fall-through to default handler
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}
}
