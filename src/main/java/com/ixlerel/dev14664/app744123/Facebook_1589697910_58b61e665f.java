/*
 * Hosts one web page screen in a WebView and keeps it in step with the activity lifecycle, the
 * toolbar menu and runtime permissions. onCreate configures the WebView and loads, in order of
 * preference, a bundled asset page named by an intent extra, the saved session, or a configured
 * start URL. PageClient records the last started and last requested URLs, toggles the refresh
 * spinner, shows a retry dialog when the current page fails, and sends non-web schemes to other
 * apps through intents. ChromeClient grants storage quota and parks page geolocation prompts in
 * shared fields until onRequestPermissionsResult answers them under request code 1.
 */
package com.ixlerel.dev14664.app744123;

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
import android.support.v4.view.MenuItemCompat;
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
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Facebook_1589697910_58b61e665f extends AndromoActivity {

	/**
	 * Found in onCreate; set to null after the render process dies, which is why later callers
	 * check it first.
	 */
	WebView webView;
	/**
	 * Null until onCreateOptionsMenu runs; while a page loads its action view is swapped for a
	 * progress layout.
	 */
	MenuItem refreshItem;

	/**
	 * URL of the most recent page load that started, never about:blank; refresh, the retry dialog
	 * and the error filter all read it.
	 */
	private String lastUrl;
	/**
	 * True between onResume and onPause; the connection dialog is only shown while it holds.
	 */
	private boolean resumed;

	/**
	 * -1 means unresolved; onCreate asks AdModeHelper only in that case.
	 */
	int adMode = -1;

	private int retainedCode = -1;

	private final static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * These flags are never reassigned in this class, so they fix which branches run: with
	 * geolocationEnabled false every geolocation prompt is denied, and with useExternalHandler
	 * false sms links use the scheme intent path.
	 */
	private boolean useExternalHandler = false;
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	/**
	 * Geolocation request waiting on the permission dialog; onRequestPermissionsResult answers it
	 * and clears both fields.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	/**
	 * Requested together under request code 1, the code onRequestPermissionsResult checks for.
	 */
	private final static String[] locationPermissions = {
		android.Manifest.permission.ACCESS_FINE_LOCATION,
		android.Manifest.permission.ACCESS_COARSE_LOCATION
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Facebook_1589697910_58b61e665f_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (adMode == -1) {
			adMode = AdModeHelper.getAdMode(this);
		}

		setToolbarTitle(R.string.Facebook_1589697910_58b61e665f_activity_title);

		// The sync manager must exist before onPause, onResume and onPageFinished call getInstance
		// on it.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed content mode and third-party cookie settings only exist from Lollipop on, so older
		// devices keep the defaults.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		// Pinch zoom and wide viewport all follow zoomEnabled, while the on-screen zoom buttons
		// stay hidden even when zoom is on.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are handed to any app that can view the URL with the reported MIME type; if
		// none exists the URL is opened in a browser instead.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(
					String url, String userAgent, String contentDisposition,
					String mimetype, long contentLength) {

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					Context context = webView.getContext();
					IntentHelper.openInBrowser(context, url);
				}
			}
		});

		// The extra is appended straight onto the asset folder path, which has no trailing slash,
		// so an extra of "/index.html" yields that folder plus /index.html; an empty or missing
		// extra falls through to saved state, then to the start URL.
		String navPage = "";
		Intent intent = getIntent();

		if (intent != null) {
			navPage = intent.getStringExtra("com.ixlerel.dev14664.app744123.NAVIGATION_PAGE");
		}

		if (navPage != null && !navPage.equals("")) {
			String url = "file:///android_asset/Facebook_1589697910_58b61e665f" + navPage;
			webView.loadUrl(url);
		} else
		if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			String url = getString(R.string.Facebook_1589697910_58b61e665f_webview_content);
			webView.loadUrl(url);
		}

		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout),
				AdConfig.Placement.CONTENT); 
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The saved WebView state is what restoreState reads back in onCreate when no navigation
		// extra is given.
		if (webView != null)
			webView.saveState(outState);
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String permissions[],
			int[] grantResults) {

		// Only a code-1 result with a parked geolocation request is handled here; anything else
		// goes to the base class.
		if (requestCode == 1 &&
			pendingGeoCallback != null &&
			pendingGeoOrigin != null) {

			// Access is granted only if at least one result came back and every result is granted;
			// an empty array from a cancelled request counts as denied, and results of GRANTED and
			// DENIED give false.
			boolean granted = true;

			if (grantResults.length > 0) {
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED)
						granted = false;
				}
			} else {
				granted = false;
			}

			// The third argument false means the WebView does not remember the answer, so the page
			// will prompt again next time.
			pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * onPageFinished undoes this by clearing the action view, which restores the normal refresh
	 * icon.
	 */
	protected final void updateRefreshItem() {
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first and only leaves the screen once there is nothing to
		// go back to.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		refreshItem = menu.findItem(R.id.refresh);

		// The menu can be created after a page load has already started, so the spinner is
		// reapplied here.
		if (pageLoading)
			updateRefreshItem();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId())
		{
			case R.id.refresh:
				// If webview is not null
				if (webView != null) {
					// lastUrl is preferred because after a load error the WebView shows
					// about:blank, and reload would only reload the blank page.
					if (lastUrl != null) {
						webView.loadUrl(lastUrl);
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

		// Called by name through reflection, so a missing method is skipped instead of failing.
		invokeWebViewMethod("onPause");

		// Cookie syncing stops while paused and restarts in onResume.
		CookieSyncManager.getInstance().stopSync();

		resumed = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		invokeWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();

		resumed = true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// A delayed ad load retries the same content banner that onCreate requested.
		AdManager.loadBanner(this,
			(LinearLayout) findViewById(R.id.contentAdLayout),
			AdConfig.Placement.CONTENT);
	}

	// Calls a no-argument WebView method by name, ignoring failures.
	private void invokeWebViewMethod(String name) {
		// Lookup or invocation failures are swallowed, so lifecycle callbacks never throw from
		// here.
		if (webView != null) {
			try {
				Method method = android.webkit.WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException ignored) {
			} catch (IllegalAccessException ignored) {
			} catch (InvocationTargetException ite) {
			}
		}
	}

	/**
	 * Decides which navigations stay in the WebView and keeps the URL state used for retry and
	 * blank-page recovery.
	 */
	final class PageClient extends WebViewClient {

		/**
		 * Last target asked for by a navigation, web or not; when the page later goes to
		 * about:blank, handleUrlScheme uses it to recover the intended destination.
		 */
		String lastRequestedUrl = "";

		@TargetApi(Build.VERSION_CODES.O)
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Returning true tells the system the crash was handled, so the app process is kept;
			// the destroyed WebView is dropped and later calls see null.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		private void showConnectionError(final WebView webView, final String url) {

			// Errors for other URLs, such as failing images or scripts on the page, are ignored;
			// only a failure of the page whose load last started reaches the dialog.
			if (lastUrl != null && lastUrl.equals(url)) {

				// The blank page replaces the error page, and since onPageStarted skips
				// about:blank, lastUrl still holds the failed URL for Retry.
				webView.loadUrl("about:blank");

				// Open alert
				if (resumed && !isFinishing()) {
					// The dialog needs a live, visible window, so it is skipped when paused or
					// finishing.
					AlertDialog.Builder adb = new AlertDialog.Builder(Facebook_1589697910_58b61e665f.this);
					adb.setTitle("No Internet connection");
					adb.setMessage("Please check your connection and try again.");
					adb.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (lastUrl != null) {
								webView.loadUrl(lastUrl);
							}
						}
					});
					adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					adb.create().show();
				}
			}
		}

		@Override
		public void onPageStarted(WebView webView, String url, Bitmap favicon) {

			// Keeping about:blank out of lastUrl is what lets refresh and Retry return to the real
			// page.
			if (!url.equals("about:blank"))
				lastUrl = url;

			pageLoading = true;

			updateRefreshItem();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null)
				MenuItemCompat.setActionView(refreshItem, null);
			CookieSyncManager.getInstance().sync();
			// Clearing all history once the blank page finishes keeps Back from returning to it or
			// to the failed page before it.
			if (url.equals("about:blank")) {
			    view.clearHistory();
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Both error overloads funnel into showConnectionError, which filters by URL.
			showConnectionError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			// This overload also fires for subresources, which the lastUrl comparison in
			// showConnectionError filters out.
			showConnectionError(view, request.getUrl().toString());
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is recorded and the navigation is blocked.
			if (url == null || url.equals("")) {
				lastRequestedUrl = url;
				return true;
			}

			return handleUrlScheme(view, Uri.parse(url));
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrlScheme(view, request.getUrl());
		}

		/**
		 * Records the URI, starts an activity for it and reports success; any launch failure shows
		 * the given message, unless the id is 0.
		 */
		private boolean launchIntentForUrl(String action, Uri uri, int failMsgId)
		{
			boolean launched = false;

			lastRequestedUrl = uri.toString();

			try
			{
				Intent i = new Intent(action, uri);
				startActivity(i);
				launched = true;
			} catch (Exception e) {
				if (failMsgId != 0) {
					Toast.makeText(getApplicationContext(), failMsgId, Toast.LENGTH_SHORT).show();
				}
			}

			return launched;
		}

		/**
		 * Like launchIntentForUrl, but the intent is built by IntentHelper from the scheme and
		 * failures always show the generic no-app message.
		 */
		private boolean launchSchemeIntent(Uri uri, String scheme)
		{
			boolean launched = false;

			lastRequestedUrl = uri.toString();

			try
			{
				Intent i = IntentHelper.buildSchemeIntent(uri, scheme);
				startActivity(i);
				launched = true;
			} catch (Exception e)
			{
				Toast.makeText(
					getApplicationContext(),
					R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}

			return launched;
		}

		/**
		 * Returns true when the WebView must not load the URI itself. Checks run in order: app
		 * links, then tel, sms, mailto, geo, market and vnd.youtube, then the external handler,
		 * then in-WebView loading.
		 */
		private boolean handleUrlScheme(WebView view, Uri uri) {

			boolean canOverride = false;
			String scheme = uri.getScheme();
			String url = uri.toString();

			// App links are always consumed, whether or not they open; a failure only shows a
			// toast.
			if (UrlUtils.isAppLink(uri)) {

				if (!IntentHelper.openAppLink(Facebook_1589697910_58b61e665f.this, uri)) {
					Toast.makeText(
						getApplicationContext(),
						getString(R.string.failed_to_open_url, UrlUtils.toDisplayString(uri)),
						Toast.LENGTH_SHORT).show();
				}

				lastRequestedUrl = uri.toString();
				canOverride = true;

			} else if ("tel".equals(scheme)) {
				// The dial URI is rebuilt from the extracted address, and the dialer is opened
				// rather than calling directly.
				String address = UrlUtils.extractAddress(uri);
				Uri dialUri = IntentBuilder.buildUri(address, 5432);
				launchIntentForUrl(Intent.ACTION_DIAL, dialUri, R.string.dialer_not_available);
				canOverride = true;
			} else if (!useExternalHandler &&
				("sms".equals(scheme) || "smsto".equals(scheme))) {
				// Reached only when useExternalHandler is false; otherwise sms links fall through
				// to the external handler branch.
				Uri smsUri = IntentBuilder.rebuildUri(uri, 5432);
				launchSchemeIntent(smsUri, scheme);
				canOverride = true;
			} else if ("mailto".equals(scheme)) {
				launchIntentForUrl(Intent.ACTION_VIEW, IntentBuilder.rebuildUri(uri, 5418), R.string.no_email_clients_configured);
				canOverride = true;
			} else if ("geo".equals(scheme)) {
				launchIntentForUrl(Intent.ACTION_VIEW, IntentBuilder.rebuildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				canOverride = true;
			} else if ("market".equals(scheme)) {
				launchIntentForUrl(Intent.ACTION_VIEW, IntentBuilder.rebuildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				canOverride = true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntentForUrl(Intent.ACTION_VIEW, IntentBuilder.rebuildUri(uri, 5383), R.string.no_app_found_to_open_url);
				canOverride = true;
			} else if (useExternalHandler) {

				// Web URLs return false so the WebView loads them; any other URI is converted and
				// opened outside, and any exception leaves canOverride false.
				String newUrl = null;
				Uri newUri = null;
				Context context = view.getContext();

				try {
					if (UrlUtils.isWebUrl(uri)) {
						lastRequestedUrl = url;
						return false;
					}
					newUri = IntentBuilder.convertUri(uri);
					newUrl = newUri.toString();
					try {
						// Try opening external app
						IntentHelper.openInBrowser(context, newUrl);
					} catch (ActivityNotFoundException ane) {
						Toast.makeText(Facebook_1589697910_58b61e665f.this.getApplicationContext(),
							R.string.no_app_found_to_open_url,
							Toast.LENGTH_SHORT).show();
					}
					lastRequestedUrl = newUrl;
					canOverride = true;
				} catch (Exception notOK) {
				}
				// Failure shows a toast naming the best known URI, preferring the original web
				// URL, then the converted one, and the navigation is still blocked.
				if (canOverride == false) {
					if (UrlUtils.isWebUrl(uri)) {
						Toast.makeText(
							getApplicationContext(),
							getString(R.string.failed_to_open_url, UrlUtils.formatForDisplay(UrlUtils.toDisplayString(uri))),
							Toast.LENGTH_SHORT).show();
						lastRequestedUrl = url;
					} else if (newUri != null) {
						Toast.makeText(
							getApplicationContext(),
							getString(R.string.failed_to_open_url, UrlUtils.toDisplayString(newUri)),
							Toast.LENGTH_SHORT).show();
						lastRequestedUrl = newUrl;
					} else {
						Toast.makeText(
							getApplicationContext(),
							getString(R.string.failed_to_open_url, UrlUtils.toDisplayString(uri)),
							Toast.LENGTH_SHORT).show();
						lastRequestedUrl = url;
					}
					canOverride = true;
				}
			} else {

				// Default path when no external handler is used.
				String androidAssetWebkit = "file:///android_asset/webkit/";

				// Navigating to the bundled webkit asset folder is left to the WebView.
				if (androidAssetWebkit.equals(url)) {
					canOverride = false;
				} else if ("about:blank".equalsIgnoreCase(url)) {

					// Forward to some other URL
					Uri newUri = Uri.parse(lastRequestedUrl);

					// about:blank is redirected to lastRequestedUrl: a listed scheme such as
					// "tel:123" recurses into handleUrlScheme and opens the dialer, while any
					// other target, like an https page, is loaded in the WebView; about:blank
					// itself is always blocked.
					if (newUri != null) {

						String newScheme = newUri.getScheme();

						if ("andromo".equals(newScheme)) {
							canOverride = true;
						} else if ("tel".equals(newScheme)) {
							canOverride = true;
						} else if ("mailto".equals(newScheme)) {
							canOverride = true;
						} else if ("geo".equals(newScheme)) {
							canOverride = true;
						} else if ("market".equals(newScheme)) {
							canOverride = true;
						} else if ("vnd.youtube".equals(newScheme)) {
							canOverride = true;
						} else if ("sms".equals(newScheme)) {
							canOverride = true;
						} else if ("smsto".equals(newScheme)) {
							canOverride = true;
						}

						if (canOverride) {
							handleUrlScheme(view, newUri);
						} else {
							String newUrl = newUri.toString();
							view.loadUrl(newUrl);
						}
					} else {
						view.loadUrl(lastRequestedUrl);
					}
					canOverride = true;
				} else {
					// Ordinary URLs are recorded and loaded by the WebView.
					lastRequestedUrl = url;
					canOverride = false;
				}
			}

			return canOverride;
		}
	}

	/**
	 * Answers storage quota and geolocation requests from page scripts.
	 */
	final class ChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, 
					long currentQuota, long estimatedSize, long totalUsedQuota, 
					final WebStorage.QuotaUpdater quotaUpdater) {
			// The new quota is twice the page's estimate, so an estimated 5 MB is granted 10 MB.
			quotaUpdater.updateQuota (estimatedSize * 2);
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(
				String origin,
				GeolocationPermissions.Callback callback) {

			if (geolocationEnabled) {
				// Both the fine and the coarse location permission must be held; if either is
				// missing the request is parked and permission is asked for.
				if (ContextCompat.checkSelfPermission(Facebook_1589697910_58b61e665f.this,
					android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
					ContextCompat.checkSelfPermission(Facebook_1589697910_58b61e665f.this,
					android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;

					// When the system wants a rationale, a dialog explains first: OK starts the
					// permission request, while Cancel or dismissal denies the parked request.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook_1589697910_58b61e665f.this,
							android.Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Facebook_1589697910_58b61e665f.this,
							android.Manifest.permission.ACCESS_COARSE_LOCATION)) {

						String message = getString(R.string.location_permission_request);

						final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface alert, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Facebook_1589697910_58b61e665f.this,
											locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};

						final DialogInterface.OnCancelListener onCancelListener =
							new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};

						new AlertDialog.Builder(Facebook_1589697910_58b61e665f.this)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, okListener)
							.setNegativeButton(android.R.string.cancel, okListener)
							.setOnCancelListener(onCancelListener)
							.create().show();
					} else {
						ActivityCompat.requestPermissions(Facebook_1589697910_58b61e665f.this,
							locationPermissions, 1);
					}
				} else {
					// Both permissions already held, so the page gets access at once without being
					// remembered.
					callback.invoke(origin, true, false);
				}
			} else {
				// Geolocation is switched off for this screen, so every prompt is denied.
				callback.invoke(origin, false, false);
			}
		}
	}
}
