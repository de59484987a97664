/*
 * Shows a web page inside an activity with an embedded WebView. The first page comes from an
 * intent extra pointing into bundled assets, else from saved state, else from a string resource. A
 * chrome client answers storage-quota and geolocation prompts, and keeps a pending geolocation
 * callback in fields until the runtime permission answer arrives in onRequestPermissionsResult. A
 * view client sends non-web URL schemes to other apps through intents and records the last started
 * page in lastUrl. On a failed load it swaps in a blank page and offers a retry dialog. The
 * refresh menu item, the back key and the lifecycle callbacks all act on the same WebView and on
 * the shared cookie sync.
 */
package com.ixlerel.dev14664.app744123;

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

public class Website_1589697931_ae7909e1cf extends AndromoActivity {

    /**
     * Set in onCreate and set back to null if its render process dies, so the lifecycle, key and
     * menu handlers check it for null before use.
     */
    WebView webView;

    /**
     * -1 means not yet read; onCreate fills it from AdModeHelper only while it still holds -1.
     */
    int adMode = -1;
    /**
     * Refresh entry of the options menu, null until onCreateOptionsMenu runs; its action view is
     * swapped for a progress layout while a page loads.
     */
    MenuItem refreshItem;
    /**
     * URL of the most recent page start other than about:blank. Refresh and the retry dialog
     * reload it, and showOfflineDialog reacts only to errors for this exact URL.
     */
    private String lastUrl;
    /**
     * True between onResume and onPause; the offline dialog is shown only while it is true.
     */
    private boolean resumed;
    /**
     * Both location permissions are requested together with request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static ParentChecker parentChecker = new ParentChecker();

    private int pendingCode = -1;
    /**
     * When true, the sms and smsto branch is skipped, and any scheme not caught earlier is handed
     * out of the view, with web URLs aside.
     */
    private boolean externalHandling = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can start the
     * spinner if the menu is built in the middle of a load.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handling; while false,
     * every geolocation prompt is refused.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives all four zoom and viewport settings in onCreate together.
     */
    private boolean zoomEnabled = true;
    /**
     * Pending WebView geolocation answer and its origin, held while a permission request or
     * rationale dialog is open; onRequestPermissionsResult invokes the callback and clears both.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website_1589697931_ae7909e1cf_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The ad mode is read only when no value has been set, so a value assigned earlier is
        // kept.
        if (adMode == -1) {
            adMode = AdModeHelper.getAdMode(this);
        }
        setToolbarTitle(R.string.Website_1589697931_ae7909e1cf_activity_title);
        // The cookie sync manager must exist before onPageFinished, onPause and onResume call
        // getInstance on it.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new AppChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new AppWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // Database path built from the package name; for example, package a.b gives
        // /data/data/a.b/databases/.
        String databasePath = "/data/data/" + getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);
        // The mixed-content and third-party cookie settings exist only from Lollipop on.
        // Compatibility mode lets a secure page load some insecure subresources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons are hidden in every case.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // The WebView does not save downloads itself. The URL is offered to any app that views
        // that MIME type, and if none exists it goes to the browser through IntentHelper.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openInBrowser(webView.getContext(), url);
                }
            }
        });

        // If the intent lacks the extra, getStringExtra returns null, and the check below treats
        // null like the empty string.
        String pagePart = "";
        Intent intent = getIntent();
        if (intent != null) {
            pagePart = intent.getStringExtra("com.ixlerel.dev14664.app744123.NAVIGATION_PAGE");
        }

        // A non-empty page extra wins over saved state, which wins over the default URL resource.
        // For example, the extra "/index.html" loads that file under the activity's asset folder.
        if (pagePart != null && !pagePart.equals("")) {
            String initialUrl = "file:///android_asset/Website_1589697931_ae7909e1cf" + pagePart;
            webView.loadUrl(initialUrl);
        } else if (savedInstanceState != null) {
            // Restores the back/forward list written by onSaveInstanceState, so recreation does
            // not start again from the default page.
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website_1589697931_ae7909e1cf_webview_content));
        }

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the WebView history is written into the bundle, and only while the view still
        // exists.
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Other request codes, or results that arrive with no pending callback, go to the base
        // class.
        if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Location is allowed only if every requested permission was granted
        boolean allGranted = grantResults.length > 0;
        // An empty result array, as when the request is interrupted, leaves allGranted false, so
        // the origin is refused.
        for (int gr : grantResults) {
            if (gr != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }
        // The last argument false keeps the WebView from remembering the answer. The fields are
        // cleared afterwards, so a repeated result falls through to the base class.
        geoCallback.invoke(geoOrigin, allGranted, false);
        geoCallback = null;
        geoOrigin = null;
    }

    protected final void startRefreshAnimation() {
        // Does nothing before the menu exists; onPageFinished restores the normal icon by clearing
        // the action view.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    /**
     * Answers WebView requests that need the host's consent: database quota growth and geolocation
     * access.
     */
    final class AppChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each overflow grants twice the estimated size; for example, an estimate of 5 MB
            // yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // The prompt is granted at once only when both fine and coarse location are
                // already held.
                boolean geoAllowed = ContextCompat.checkSelfPermission(Website_1589697931_ae7909e1cf.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Website_1589697931_ae7909e1cf.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                if (geoAllowed) {
                    callback.invoke(origin, true, false);
                    return;
                } else {
                    // The callback is kept for the later answer from the permission result or from
                    // the dialog.
                    geoCallback = callback;
                    geoOrigin = origin;
                    // If no rationale is needed, the system is asked directly. Otherwise a dialog
                    // explains first: its OK button asks for the permissions, and its Cancel
                    // button or dismissal refuses.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Website_1589697931_ae7909e1cf.this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            && !ActivityCompat.shouldShowRequestPermissionRationale(Website_1589697931_ae7909e1cf.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Website_1589697931_ae7909e1cf.this, locationPermissions, 1);
                        return;
                    } else {
                        String permissionRequest = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener action = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int buttonId) {
                                switch (buttonId) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website_1589697931_ae7909e1cf.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelAction = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(Website_1589697931_ae7909e1cf.this)
                                .setMessage(permissionRequest)
                                .setPositiveButton(android.R.string.ok, action)
                                .setNegativeButton(android.R.string.cancel, action)
                                .setOnCancelListener(cancelAction);
                        AlertDialog alert = builder.create();
                        alert.show();
                        return;
                    }
                }
            }
            // Reached only when geolocation is disabled; the origin is refused and the answer is
            // not remembered.
            callback.invoke(origin, false, false);
        }
    }

    /**
     * Tracks page loads for the spinner and for lastUrl, turns load errors into the offline
     * dialog, and decides which URLs stay in the WebView.
     */
    final class AppWebViewClient extends WebViewClient {

        /**
         * The last URL recorded by the routing logic, such as a tel link just launched; the
         * about:blank branch re-dispatches or reloads it.
         */
        String currentUrl = "";

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // A view whose renderer died cannot be reused, so it is destroyed and dropped.
            // Returning true tells the system the app handled the crash.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped, so the blank page loaded by showOfflineDialog does not
            // replace the URL that retry and refresh reload.
            if (!url.equals("about:blank")) {
                lastUrl = url;
            }
            loading = true;
            startRefreshAnimation();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                MenuItemCompat.setActionView(refreshItem, null);
            }
            // Writes the current cookies to storage after every finished page.
            CookieSyncManager.getInstance().sync();
            // Once the blank page from an error has loaded, the back/forward list is cleared, so
            // the back key no longer steps through earlier pages.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
            // Both error callbacks funnel into showOfflineDialog with the failing URL.
            showOfflineDialog(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // The request URL can belong to a subresource, but showOfflineDialog ignores any URL
            // other than lastUrl, so only main-page failures react.
            showOfflineDialog(view, request.getUrl().toString());
        }

        @Override
        public void onLoadResource(WebView view, String url) {

        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            WebResourceResponse response = super.shouldInterceptRequest(view, url);
            return response;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed and nothing is loaded.
            if (url == null || url.equals("")) {
                currentUrl = url;
                return true;
            }

            // This string overload shares the scheme routing with the request-based overload
            // below.
            Uri uri = Uri.parse(url);
            return handleUrlScheme(view, uri);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlScheme(view, request.getUrl());
        }

        /**
         * Returns true only if an activity started; on failure it shows the given message unless
         * the id is 0. currentUrl is set first, so the about:blank branch can re-dispatch this
         * URI.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int fallbackStringId) {
            currentUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (fallbackStringId != 0) {
                    Toast.makeText(getApplicationContext(), fallbackStringId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * Builds the intent through IntentHelper for sms and smsto; any exception shows a generic
         * no-app toast.
         */
        private boolean launchChooserIntent(Uri uri, String scheme) {
            currentUrl = uri.toString();
            try {
                Intent intent = IntentHelper.buildSchemeIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(),
                        R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Returns true when the WebView must not load the URL itself. The checks run in a fixed
         * order: app links, then tel, sms/smsto, mailto, geo, market and vnd.youtube, then other
         * schemes when externalHandling is on, then two special URLs. Everything else loads in
         * place.
         */
        private boolean handleUrlScheme(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            // App links are consumed whether or not they open; a failure shows a toast naming the
            // link.
            if (UrlUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Website_1589697931_ae7909e1cf.this, uri)) {
                    String failedToOpenUrl = UrlUtils.toDisplayString(uri);
                    failedToOpenUrl = getString(R.string.failed_to_open_url, failedToOpenUrl);
                    Toast.makeText(getApplicationContext(), failedToOpenUrl, Toast.LENGTH_SHORT).show();
                }
                currentUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // tel links open the dialer, not a direct call, after the URI is converted for
                // dialing. The result is ignored because the link is consumed either way.
                launchIntentWithFallback(Intent.ACTION_DIAL, IntentBuilder.rebuildUri(UrlUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchChooserIntent(IntentBuilder.rebuildUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.rebuildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.rebuildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.rebuildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.rebuildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (externalHandling) {
                // In this mode, web URLs still load in the WebView and any other scheme is
                // converted and sent to the browser. If a step throws, the toasts below name the
                // URI that failed.
                Uri convertedUri = null;
                try {
                    if (UrlUtils.isWebUrl(uri)) {
                        currentUrl = url;
                        return false;
                    }
                    convertedUri = IntentBuilder.convertUri(uri);
                    url = convertedUri.toString();
                    try {
                        IntentHelper.openInBrowser(view.getContext(), url);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    currentUrl = url;
                    return true;
                } catch (Exception e) {
                    // Ignored
                }
                if (UrlUtils.isWebUrl(uri)) {
                    String failedToOpenUrl = UrlUtils.formatForDisplay(UrlUtils.toDisplayString(uri));
                    failedToOpenUrl = getString(R.string.failed_to_open_url, failedToOpenUrl);
                    Toast.makeText(getApplicationContext(), failedToOpenUrl, Toast.LENGTH_SHORT).show();
                    currentUrl = url;
                } else if (convertedUri != null) {
                    String failedToOpenUrl = UrlUtils.toDisplayString(convertedUri);
                    failedToOpenUrl = getString(R.string.failed_to_open_url, failedToOpenUrl);
                    Toast.makeText(getApplicationContext(), failedToOpenUrl, Toast.LENGTH_SHORT).show();
                    currentUrl = "" + url;
                } else {
                    String failedToOpenUrl = UrlUtils.toDisplayString(uri);
                    failedToOpenUrl = getString(R.string.failed_to_open_url, failedToOpenUrl);
                    Toast.makeText(getApplicationContext(), failedToOpenUrl, Toast.LENGTH_SHORT).show();
                    currentUrl = "" + url;
                }
                return true;
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                Uri target = Uri.parse(currentUrl);
                boolean externalScheme = false;
                if (target != null) {
                    String targetScheme = target.getScheme();
                    if ("andromo".equals(targetScheme)
                            || "tel".equals(targetScheme)
                            || "mailto".equals(targetScheme)
                            || "geo".equals(targetScheme)
                            || "market".equals(targetScheme)
                            || "vnd.youtube".equals(targetScheme)
                            || "sms".equals(targetScheme)
                            || "smsto".equals(targetScheme)
                            ) {
                        externalScheme = true;
                    }
                }
                if (externalScheme) {
                    handleUrlScheme(view, target);
                } else {
                    view.loadUrl(currentUrl);
                }
                return true;
            } else {
                // Everything else, such as an ordinary https page, is recorded and loaded by the
                // WebView itself.
                currentUrl = url;
                return false;
            }
        }

        private void showOfflineDialog(final WebView view, String failingUrl) {
            // Only handle errors for the page being loaded
            if (lastUrl == null || !lastUrl.equals(failingUrl)) {
                return;
            }
            // Cancel the last requested load
            view.loadUrl("about:blank");
            // Offer to retry
            if (resumed && !isFinishing()) {
                // When the activity is paused or finishing, no dialog appears; the blank page
                // stays, and refresh can still reload lastUrl.
                AlertDialog.Builder builder = new AlertDialog.Builder(Website_1589697931_ae7909e1cf.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Retry reads lastUrl when clicked. The blank page did not overwrite it,
                        // because onPageStarted skips about:blank.
                        if (lastUrl != null) {
                            view.loadUrl(lastUrl);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean keyUsed = false;

        // Back steps through WebView history while any is left. With no history, or with the view
        // gone, the key goes to the base class.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (webView != null && webView.canGoBack()) {
                    keyUsed = true;
                    webView.goBack();
                }
                break;
            default:
                break;
        }

        if (!keyUsed) {
            return super.onKeyDown(keyCode, event);
        } else {
            return keyUsed;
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
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so the page callbacks can toggle the spinner; if a load is already running when the
        // menu is built, the spinner starts right away.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // lastUrl is preferred over reload(), so after an error replaced the page with
                    // about:blank, refresh loads the failed page rather than the blank one.
                    if (lastUrl != null) {
                        webView.loadUrl(lastUrl);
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
        // The WebView's own pause is called by name through reflection, and a missing or failing
        // method is caught and ignored.
        invokeWebViewMethod("onPause");
        // Cookie syncing stops while the activity is in the background and restarts in onResume.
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
        // A delayed ad load requests the same content banner that onCreate requests.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it; nothing happens once the
     * view has been dropped after a render crash.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }
}
