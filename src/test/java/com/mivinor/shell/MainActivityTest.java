/*
 * Robolectric tests that build MainActivity, or its Admin subclass, through the real lifecycle and
 * then inspect the resulting WebView through Robolectric shadows. They check its settings, the
 * loaded URL, request interception, navigation, back handling, the "MtxNative" bridge, the spreads
 * content provider, the file chooser and cookie flushing. start() overwrites the shared activity
 * field, so each test calls it before touching activity, and after a second call activity refers
 * to the later instance. Within one test both variants share the application, its "spreads"
 * preferences and any permissions granted through its shadow.
 */
package com.mivinor.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.RoboCookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The client's expected start URL. The interception and navigation tests compare request URLs
     * against it exactly, so the same path without the query string counts as a different page.
     */
    private static final String HOME = "https://client-dashboard.example/android-client?build=41";
    /**
     * The permission checked on reads of saved spreads; tests grant it to the application through
     * its shadow to switch a read from refused to allowed.
     */
    private static final String READ = "com.mivinor.permission.READ_SPREADS";

    /** The admin app: installed under a package name that ends in ".admin". */
    public static class Admin extends MainActivity {
        /**
         * Overriding only the package name is enough to switch to admin behaviour here: the admin
         * variant loads the admin dashboard, intercepts nothing and finishes directly on back.
         */
        @Override public String getPackageName() { return "com.mivinor.shell.admin"; }
    }

    @Implements(RoboCookieManager.class)
    public static class CountFlushes {
        /**
         * Static, so the count can carry over from earlier activities; the test compares against a
         * before value instead of expecting 1.
         */
        static int flushes;
        @Implementation protected void flush() { flushes++; }
    }

    private MainActivity activity;

    /**
     * setup() drives the activity to the resumed state. The casts rely on the layout: the content
     * root's first child is the shell group, whose first child is the WebView; any other nesting
     * makes them throw ClassCastException.
     */
    private WebView start(Class<? extends MainActivity> type) {
        activity = Robolectric.buildActivity(type).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /**
     * Returns the object the activity registered under "MtxNative"; if nothing was registered the
     * result is null and the test fails on first use.
     */
    private MainActivity.SpreadBridge bridge(WebView web) {
        return (MainActivity.SpreadBridge) shadowOf(web).getJavascriptInterface("MtxNative");
    }

    /**
     * Only the URL and the main-frame flag vary, which is all the client's decisions in these
     * tests depend on.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static byte[] bytes(InputStream in) throws IOException {
        try (in) { return in.readAllBytes(); }
    }

    /**
     * Insets of (1, 2, 3, 4) are left, top, right, bottom, so padding of 2 on top and 4 on the
     * bottom shows the shell pads by the top and bottom system insets.
     */
    @Test public void clientStartLoadsHomeInPaddedBlackFrame() {
        WebView web = start(MainActivity.class);
        ViewGroup shell = (ViewGroup) web.getParent();
        assertEquals(0xFF000000, ((ColorDrawable) shell.getBackground()).getColor());
        WebSettings settings = web.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        assertFalse(settings.getAllowFileAccess() || settings.getAllowContentAccess());
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        shell.dispatchApplyWindowInsets(new WindowInsets.Builder()
            .setSystemWindowInsets(Insets.of(1, 2, 3, 4)).build());
        assertEquals(2, shell.getPaddingTop());
        assertEquals(4, shell.getPaddingBottom());
    }

    /**
     * Two combinations are served from assets: HOME as a main frame gives index.html as text/html,
     * and brand.png as a subresource gives brand.png as image/png. Swapping the frame flag on
     * either yields null, which leaves the WebView to fetch normally.
     */
    @Test public void clientServesHomeAndLogoFromAssetsOnly() throws IOException {
        WebView web = start(MainActivity.class);
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebResourceResponse page = client.shouldInterceptRequest(web, request(HOME, true));
        assertEquals("text/html", page.getMimeType());
        assertArrayEquals(bytes(activity.getAssets().open("index.html")), bytes(page.getData()));
        String icon = "https://client-dashboard.example/brand.png";
        WebResourceResponse logo = client.shouldInterceptRequest(web, request(icon, false));
        assertEquals("image/png", logo.getMimeType());
        assertArrayEquals(bytes(activity.getAssets().open("brand.png")), bytes(logo.getData()));
        assertNull(client.shouldInterceptRequest(web, request(icon, true)));
        assertNull(client.shouldInterceptRequest(web, request(HOME, false)));
        WebView admin = start(Admin.class);
        assertNull(shadowOf(admin).getWebViewClient().shouldInterceptRequest(admin, request(
            "https://admin-dashboard.example/dashboard", true)));
    }

    /**
     * Returning false lets a load go ahead. HOME as a main frame is allowed, the same path without
     * its query is stopped, and a sub-frame request to another host is not overridden.
     */
    @Test public void navigationStopsEverythingButHomeOnTopLevel() {
        WebView web = start(MainActivity.class);
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, request(HOME, true)));
        assertTrue(client.shouldOverrideUrlLoading(web,
            request("https://client-dashboard.example/android-client", true)));
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://other.example/", false)));
    }

    /**
     * For the client, back evaluates a script mentioning "tradeAccount", and its answer decides:
     * "null" keeps the activity, while "exit" finishes it. The admin variant evaluates no script
     * and finishes at once.
     */
    @Test public void backRunsPageScriptInClientAndFinishesOnExit() {
        WebView web = start(MainActivity.class);
        activity.onBackPressed();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("tradeAccount"));
        ValueCallback<String> answer = shadowOf(web).getLastEvaluatedJavascriptCallback();
        // evaluateJavascript hands back JSON, so a string result arrives with its quotes, as in
        // the "\"exit\"" case below.
        answer.onReceiveValue("null");
        assertFalse(activity.isFinishing());
        answer.onReceiveValue("\"exit\"");
        assertTrue(activity.isFinishing());
        WebView admin = start(Admin.class);
        activity.onBackPressed();
        assertNull(shadowOf(admin).getLastEvaluatedJavascript());
        assertTrue(activity.isFinishing());
    }

    @Test public void adminStartLoadsDashboard() {
        assertEquals("https://admin-dashboard.example/dashboard",
            shadowOf(start(Admin.class)).getLastLoadedUrl());
    }

    /**
     * The 10-character value is stored. The 1024-character value is dropped, leaving the first, so
     * a value is kept only when shorter than 1024 characters.
     */
    @Test public void saveSpreadsKeepsValuesUnder1024Characters() {
        MainActivity.SpreadBridge bridge = bridge(start(Admin.class));
        bridge.saveSpreads("EURUSD 0.8");
        bridge.saveSpreads("x".repeat(1024));
        assertEquals("EURUSD 0.8", activity.getSharedPreferences("spreads", Activity.MODE_PRIVATE)
            .getString("values", null));
    }

    @Test public void providerReadsOnlyForPermittedCallers() {
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the value is in place before the provider is called.
        app.getSharedPreferences("spreads", Activity.MODE_PRIVATE).edit()
            .putString("values", "EURUSD 0.8").commit();
        ContentResolver resolver = app.getContentResolver();
        Uri spreads = Uri.parse("content://com.mivinor.admin.spreads");
        // Without READ, a read call throws; after the grant it returns a Bundle with the stored
        // "values". write, query and getType give null, and delete throws.
        assertThrows(SecurityException.class, () -> resolver.call(spreads, "read", null, null));
        shadowOf(app).grantPermissions(READ);
        assertEquals("EURUSD 0.8", resolver.call(spreads, "read", null, null).getString("values"));
        assertNull(resolver.call(spreads, "write", null, null));
        assertNull(resolver.query(spreads, null, null, null, null));
        assertNull(resolver.getType(spreads));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(spreads, null, null));
    }

    /**
     * Both activities share one application, so the client sees what the admin saved; without
     * READ, readSpreads gives an empty string rather than null.
     */
    @Test public void clientReadsWhatAdminSavedWhenPermitted() {
        bridge(start(Admin.class)).saveSpreads("EURUSD 0.8");
        MainActivity.SpreadBridge client = bridge(start(MainActivity.class));
        assertEquals("", client.readSpreads());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ);
        assertEquals("EURUSD 0.8", client.readSpreads());
    }

    private static WebChromeClient.FileChooserParams params(Intent intent) {
        return new WebChromeClient.FileChooserParams() {
            @Override public Intent createIntent() { return intent; }
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
        };
    }

    /**
     * The first chooser starts GET_CONTENT with request code 71. Opening a second while the first
     * is pending sends null to the first callback. An OK result with data then hands [file] to the
     * second, and a cancel hands null.
     */
    @Test public void fileChooserHandsPickedFileOrNullToThePage() {
        WebView web = start(MainActivity.class);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        List<Uri[]> first = new ArrayList<>(), second = new ArrayList<>();
        assertTrue(chrome.onShowFileChooser(web, first::add, params(pick)));
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(71, started.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
        chrome.onShowFileChooser(web, second::add, params(pick));
        // The superseded callback was called exactly once, with null.
        assertArrayEquals(new Object[] {null}, first.toArray());
        Uri file = Uri.parse("content://files/candles.csv");
        // receiveResult looks up the pending request started with the same pick intent.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] {file}, second.get(0));
        chrome.onShowFileChooser(web, second::add, params(pick));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull(second.get(1));
        // With activity checking on, starting an intent that nothing resolves fails, and the
        // chooser is expected to answer null right away.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        chrome.onShowFileChooser(web, second::add, params(pick));
        assertNull(second.get(2));
    }

    @Test @Config(shadows = CountFlushes.class)
    public void pauseFlushesCookies() {
        // setup() reaches resumed, so pause() is a valid next lifecycle step.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        int before = CountFlushes.flushes;
        controller.pause();
        assertEquals(before + 1, CountFlushes.flushes);
    }
}
