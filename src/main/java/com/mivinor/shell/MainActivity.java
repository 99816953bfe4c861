/*
 * Shows a full-screen WebView on a black background and picks an admin or client mode from the
 * package name. In client mode the home page and its logo come from bundled assets, and the Back
 * key is handed to a script in the page. A JavaScript bridge, in both modes, stores spread values
 * in private preferences in admin mode and reads them through the provider in client mode. The
 * Spreads provider returns those values to callers that hold a
 * permission. File-chooser requests go to the system picker, and the pending callback waits in a
 * field until onActivityResult delivers the result.
 */
package com.mivinor.shell;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.IOException;

public class MainActivity extends Activity {
    private static final String CLIENT_PAGE = "https://client-dashboard.example/android-client";
    private static final String ADMIN_PAGE = "https://admin-dashboard.example/dashboard";
    private static final String ORIGIN = "https://app-origin.example";
    /**
     * Resolver calls to this authority reach whichever provider is registered for it, using the
     * method name "read".
     */
    private static final Uri SPREADS = Uri.parse("content://com.mivinor.admin.spreads");
    /**
     * Request code that lets onActivityResult recognise the result of the file chooser.
     */
    private static final int CHOOSE_CANDLE_FILE = 71;
    private boolean admin;
    private WebView web;
    /**
     * Holds the one outstanding chooser callback; it is null when nothing is pending.
     */
    private ValueCallback<Uri[]> candleFile;
    @Override @SuppressWarnings("SetJavaScriptEnabled")
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The mode is fixed once per activity: any package name ending in ".admin" selects admin.
        admin = getPackageName().endsWith(".admin");
        // The exact home string, including "?build=41", is compared in both WebViewClient methods,
        // so any change must keep them in step.
        String home = admin ? ADMIN_PAGE : CLIENT_PAGE + "?build=41";
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);
        // The contrast-enforcement setters exist only from API 29, and only the client build turns
        // them off.
        if (!admin && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setStatusBarContrastEnforced(false);
            getWindow().setNavigationBarContrastEnforced(false);
        }
        FrameLayout shell = new FrameLayout(this);
        shell.setBackgroundColor(Color.BLACK);
        // Pads the frame by the system bar insets so the page is not drawn under the bars, and
        // returns the insets unchanged.
        shell.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        web = new WebView(this);
        web.setBackgroundColor(Color.BLACK);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setMediaPlaybackRequiresUserGesture(false);
        web.getSettings().setDomStorageEnabled(true);
        // With no cache, and the cache cleared on each launch, every page is fetched again or
        // served from the assets.
        web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        web.clearCache(true);
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        web.addJavascriptInterface(new SpreadBridge(), "MtxNative");
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                    FileChooserParams params) {
                // The WebView expects each callback to be answered, so an older pending one is
                // cancelled with null before it is replaced.
                if (candleFile != null) candleFile.onReceiveValue(null);
                candleFile = callback;
                try { startActivityForResult(params.createIntent(), CHOOSE_CANDLE_FILE); }
                catch (ActivityNotFoundException e) { candleFile = null; callback.onReceiveValue(null); }
                return true;
            }
        });
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returns true, which stops the load, for every top-level navigation except the
                // exact home URL; subframe requests always go ahead.
                return request.isForMainFrame() && !home.equals(request.getUrl().toString());
            }
            // In the client build the home page and its logo are served from bundled assets.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view,
                    WebResourceRequest request) {
                if (admin) return null;
                String url = request.getUrl().toString();
                Uri icon = Uri.parse(home).buildUpon().path("/brand.png").clearQuery().build();
                if (!request.isForMainFrame() && icon.toString().equals(url)) try {
                    return new WebResourceResponse("image/png", null, getAssets().open("brand.png"));
                } catch (IOException ignored) {}
                // Anything other than the home page itself goes to the network.
                if (!request.isForMainFrame() || !home.equals(url)) return null;
                try { return new WebResourceResponse("text/html", "UTF-8",
                    getAssets().open("index.html")); }
                catch (IOException ignored) { return null; }
            }
        });
        shell.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(shell);
        web.loadUrl(home);
    }
    @Override protected void onPause() {
        // Writes cookies to storage so the session survives the process being killed.
        CookieManager.getInstance().flush();
        super.onPause();
    }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != CHOOSE_CANDLE_FILE || candleFile == null) return;
        ValueCallback<Uri[]> callback = candleFile;
        // The field is cleared before the callback runs, so a chooser reopened from inside the
        // callback keeps its own pending value.
        candleFile = null;
        // parseResult yields null when the picker is cancelled.
        callback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data));
    }
    @Override public void onBackPressed() {
        if (admin) { super.onBackPressed(); return; }
        // The script's last expression value comes back JSON-encoded. It exits when there is no
        // tradeAccount or when it is already on Quotes; otherwise it hides the overlay or goes to
        // Quotes.
        String script = "if(typeof tradeAccount==='undefined'||!tradeAccount)'exit';"
            + "else if(!document.querySelector('.overlay').hidden)dismiss();"
            + "else if(page!=='Quotes')go('Quotes');else 'exit'";
        web.evaluateJavascript(script, result -> {
            if ("\"exit\"".equals(result)) finish();
        });
    }
    public final class SpreadBridge {
        @JavascriptInterface public void saveSpreads(String values) {
            // Values of 1024 characters or more are dropped; apply() writes asynchronously.
            if (!admin || values.length() >= 1024) return;
            getSharedPreferences("spreads", MODE_PRIVATE).edit().putString("values", values).apply();
        }
        @JavascriptInterface public String readSpreads() {
            // In client mode it asks the provider. A missing provider or a denied permission gives
            // an empty string.
            if (admin) return "";
            try {
                Bundle reply = getContentResolver().call(SPREADS, "read", null, null);
                return reply == null ? "" : reply.getString("values", "");
            } catch (IllegalArgumentException | SecurityException denied) { return ""; }
        }
    }
    /**
     * Supports only call(); query and getType return null, and the write methods throw.
     */
    public static final class Spreads extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] fields, String where,
                String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) {
            throw new UnsupportedOperationException(); }
        @Override public int delete(Uri uri, String where, String[] args) { throw new UnsupportedOperationException(); }
        @Override public Bundle call(String method, String arg, Bundle extra) {
            // Throws SecurityException unless the caller or this process holds the permission,
            // which is the exception readSpreads catches.
            getContext().enforceCallingOrSelfPermission("com.mivinor.permission.READ_SPREADS",
                "Spread access");
            // Unknown methods return null, which readSpreads maps to an empty string.
            if (!"read".equals(method)) return null;
            Bundle reply = new Bundle();
            // Reads the same preferences file and key that saveSpreads writes, in the context of
            // the provider's own app.
            reply.putString("values", getContext().getSharedPreferences("spreads", MODE_PRIVATE)
                .getString("values", ""));
            return reply;
        }
    }
}
