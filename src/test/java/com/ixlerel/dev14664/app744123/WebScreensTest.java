/*
 * Robolectric test that builds each of the two web screens by class name and drives its WebView
 * through the shadow. Each test feeds URLs to the screen's WebViewClient, takes the Intent the
 * screen started from the activity shadow, and checks the URL the shadow last recorded as loaded.
 * setUp calls Services.reset before building the screen, so every test starts from that reset
 * state. open can run again with an Intent a link produced; it then replaces controller, activity,
 * webView, web and client, and later steps of that test see only the new screen.
 */
package com.ixlerel.dev14664.app744123;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each test runs for both web screens, which handle their pages and links alike. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class WebScreensTest {
    /**
     * The page both screens load first; some checks compare only its prefix, so the recorded URL
     * may carry a suffix after it.
     */
    private static final String PAGE = "http://localhost:8765/page.html";

    /**
     * The name pattern puts the screen's class name into each test's name, and each row becomes
     * the one constructor argument.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Simple class names, resolved in open against this test's own package.
        return Arrays.asList(new Object[][]{
                {"Facebook_1589697910_58b61e665f"}, {"Website_1589697931_ae7909e1cf"}});
    }

    private final String screen;
    /**
     * The next five fields are set together by open and always describe the same screen.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private WebView webView;
    private ShadowWebView web;
    private WebViewClient client;

    public WebScreensTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        Services.reset();
        // A null Intent opens the screen with no extras, so it loads its default page.
        open(null);
    }

    private void open(Intent intent) throws Exception {
        // Throws ClassNotFoundException or ClassCastException when a parameter names no Activity
        // in this package, which is why setUp and open declare Exception.
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + screen)
                .asSubclass(Activity.class);
        // setup runs create, start, postCreate, resume and visible, so the screen's first load and
        // its options menu exist before any test step.
        controller = Robolectric.buildActivity(type, intent).setup();
        activity = controller.get();
        webView = (WebView) activity.findViewById(R.id.webView1);
        web = shadowOf(webView);
        // Read after setup, so this is the client the screen installed while it was created.
        client = web.getWebViewClient();
    }

    private boolean click(String url) {
        // True means the screen handled the link itself (an app was started or a toast shown);
        // false leaves the loading to the WebView.
        return client.shouldOverrideUrlLoading(webView, url);
    }

    private Intent started() {
        // Pops from Robolectric's queue of started intents: each call consumes one, and null means
        // nothing was started since the last call.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The page loads; a phone link dials, an app link opens its screen, a web link stays. */
    @Test
    public void pageLoadsAndLinksOpenTheirApps() {
        assertTrue(web.getLastLoadedUrl().startsWith(PAGE));
        // The spaces survive: the dial Intent's scheme-specific part is the number exactly as
        // written.
        assertTrue(click("tel:+1 555 0100"));
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+1 555 0100", dial.getData().getSchemeSpecificPart());

        // An app link holding a screen's class name starts that screen's activity.
        assertTrue(click("andromo://Audioplayer_1589697056_82aea3f378"));
        assertEquals(Audioplayer_1589697056_82aea3f378.class.getName(), started().getComponent().getClassName());

        // A web link returns false, so no Intent is queued and the WebView itself would load it.
        assertFalse(click("http://localhost:8765/other.html"));
        assertNull(started());
    }

    @Test
    public void eachSchemeOpensItsAppOrTellsWhyNot() {
        for (String url : new String[]{"mailto:a@example.com", "geo:52.1,4.3", "market://details?id=x.y",
                "vnd.youtube:abc"}) {
            assertTrue(click(url));
            Intent view = started();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }
        for (String url : new String[]{"sms:5550100", "smsto:5550100"}) {
            assertTrue(click(url));
            Intent chooser = started();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SENDTO, target.getAction());
            assertEquals(url, target.getDataString());
        }

        // Nothing on the device takes these links.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String[][] toasts = {
                {"tel:5550100", "No dialer is available"},
                {"mailto:a@example.com", "No email clients are configured"},
                {"geo:52.1,4.3", "No app found to open the map location"},
                {"market://details?id=x.y", "No app found to open the market link"},
                {"vnd.youtube:abc", "No app found to open the link"},
                {"sms:5550100", "No app found to open the link"},
                {"andromo://NoSuchScreen", "Failed to open andromo://NoSuchScreen"},
        };
        for (String[] toast : toasts) {
            assertTrue(click(toast[0]));
            // The link is the assertion message, so a failure names which link gave the wrong
            // toast.
            assertEquals(toast[0], toast[1], ShadowToast.getTextOfLatestToast());
        }
    }

    /** An app link with a path opens that page of the named screen's asset folder. */
    @Test
    public void appLinkOpensTheNamedPage() throws Exception {
        // A link naming this same screen plus a path starts this screen's own class again.
        assertTrue(click("andromo://" + screen + "/help/about.html"));
        Intent intent = started();
        assertEquals(activity.getClass().getName(), intent.getComponent().getClassName());
        open(intent);
        assertEquals("file:///android_asset/" + screen + "/help/about.html", web.getLastLoadedUrl());
    }

    /** about:blank is replaced by the last link: an external one is handled again, a page reloaded. */
    @Test
    public void aboutBlankForwardsToTheLastLink() {
        click("tel:5550100");
        // Discards the first dial Intent so the next started() sees only what about:blank caused.
        started();
        assertTrue(click("about:blank"));
        assertEquals(Intent.ACTION_DIAL, started().getAction());

        // The click returns false and loads nothing itself, so next.html can become the last
        // loaded URL only through the about:blank step.
        click("http://localhost:8765/next.html");
        assertTrue(click("about:blank"));
        assertEquals("http://localhost:8765/next.html", web.getLastLoadedUrl());
        assertNull(started());
    }

    /** Refresh loads the last page again; its progress shows while a page loads. */
    @Test
    public void refreshReloadsAndShowsProgress() {
        Menu menu = shadowOf(activity).getOptionsMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        // A started page sets an action view on the refresh item as its progress, and the finished
        // page removes it.
        client.onPageStarted(webView, "http://localhost:8765/next.html", null);
        assertNotNull(refresh.getActionView());
        client.onPageFinished(webView, "http://localhost:8765/next.html");
        assertNull(refresh.getActionView());

        // Moves the last loaded URL away from next.html, so the reload done by Refresh can be told
        // apart.
        webView.loadUrl("about:blank");
        assertTrue(activity.onOptionsItemSelected(refresh));
        // Refresh loads the page last reported as started, not the WebView's current URL, which is
        // about:blank here.
        assertEquals("http://localhost:8765/next.html", web.getLastLoadedUrl());
    }

    @Test
    public void backWalksTheHistoryFirst() {
        // The shadow's canGoBack answer is set by hand; getGoBackInvocations counts goBack calls.
        web.setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, web.getGoBackInvocations());
        web.setCanGoBack(false);
        // With no history the key is left to the activity: goBack is not called, and the return
        // value is not checked.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, web.getGoBackInvocations());

        // once the page's renderer is gone, Back goes to the screen itself
        web.setCanGoBack(true);
        // Passes null as the detail; after this, Back ignores canGoBack and goBack stays at one
        // call.
        client.onRenderProcessGone(webView, null);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, web.getGoBackInvocations());
    }

    /** A failed page shows the No Internet dialog, whose Retry loads it again; others are ignored. */
    @Test
    public void failedPageOffersRetry() {
        String next = "http://localhost:8765/next.html";
        client.onPageStarted(webView, next, null);
        // The failing URL is a stylesheet, not the page that started, so nothing reloads and no
        // dialog appears.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup", "http://localhost:8765/style.css");
        assertEquals(PAGE, web.getLastLoadedUrl().substring(0, PAGE.length()));
        assertNull(ShadowDialog.getLatestDialog());

        // An error on the started page itself swaps in about:blank and shows the dialog.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup", next);
        assertEquals("about:blank", web.getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The support AlertDialog keeps its title in appcompat's alertTitle view.
        assertEquals("No Internet connection", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // Reports about:blank as started, so Retry must reload the remembered failed page, not the
        // latest started one.
        client.onPageStarted(webView, "about:blank", null);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The reload only shows after Services.idle, so Retry does not load synchronously.
        Services.idle();
        assertEquals(next, web.getLastLoadedUrl());
    }

    /** The location prompt is denied while geolocation is off; when on, it follows the permissions. */
    @Test
    public void locationPromptFollowsTheSetting() {
        WebChromeClient chrome = web.getWebChromeClient();
        boolean[] answer = new boolean[1];
        // Records the allow flag; answer starts at true so a denial shows as a change to false.
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answer[0] = allow;
        answer[0] = true;
        chrome.onGeolocationPermissionsShowPrompt(PAGE, callback);
        assertFalse(answer[0]);

        // Sets the screen's private field by reflection; ReflectionHelpers throws if no such field
        // exists.
        ReflectionHelpers.setField(activity, "geolocationEnabled", true);
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        chrome.onGeolocationPermissionsShowPrompt(PAGE, callback);
        // With the permissions not yet granted, the prompt asks for both location permissions and
        // holds the callback until the result arrives.
        assertEquals(Arrays.asList(location),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // Request code 1 has to match the code the screen asked with; both grants then answer the
        // held callback with true.
        activity.onRequestPermissionsResult(1, location,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(answer[0]);

        answer[0] = false;
        Application app = RuntimeEnvironment.getApplication();
        // Once both permissions are granted, the prompt answers at once without a new request.
        shadowOf(app).grantPermissions(location);
        chrome.onGeolocationPermissionsShowPrompt(PAGE, callback);
        assertTrue(answer[0]);
    }

    /** An ad mode that changed while the screen was away has its banner loaded again. */
    @Test
    public void changedAdModeLoadsTheBannerAgain() {
        View banner = activity.findViewById(R.id.contentAdLayout);
        // Hidden at first because the ad mode read from preferences defaults to MODE_NONE.
        assertEquals(View.GONE, banner.getVisibility());
        controller.pause();
        // commit writes synchronously, so the new mode is in place before resume reads it.
        activity.getSharedPreferences(AdConfig.PREFERENCES, 0).edit().putInt(AdConfig.KEY_MODE, AdConfig.MODE_BANNER).commit();
        controller.resume();
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    /** A download goes to a viewer of its type, or else to the browser. */
    @Test
    public void downloadGoesToAViewerOrTheBrowser() {
        String file = "http://localhost:8765/media/episode1.wav";
        // Arguments are URL, user agent, content disposition, MIME type and length; the screen
        // opens a view Intent carrying the type.
        web.getDownloadListener().onDownloadStart(file, "agent", "", "audio/x-wav", 100);
        Intent view = started();
        assertEquals("audio/x-wav", view.getType());
        assertEquals(file, view.getDataString());

        // No viewer for the type: the browser takes the address.
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(file));
        browser.addCategory(Intent.CATEGORY_BROWSABLE);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(browser,
                new android.content.pm.ResolveInfo());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        web.getDownloadListener().onDownloadStart(file, "agent", "", "audio/x-wav", 100);
        Intent opened = started();
        // The fallback drops the MIME type and adds the browsable category.
        assertNull(opened.getType());
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
    }
}
