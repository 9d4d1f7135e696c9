/*
 * Shows the configured website in a WebView, keeps same-site pages inside it and hands other
 * links, downloads and file picks to other apps. onCreate chooses the start URL, shows a
 * no-internet layout when offline, and otherwise calls startWebView to install the clients and
 * load the page. After each page load, onPageFinished matches push topic subscriptions to the
 * logged_user cookie and opens the scanner or map activity when the URL asks for one. The isShow,
 * isShowedMap and static isShowedQrcode flags carry state from those launches to onResume, which
 * recreates the activity on return.
 */
package com.lornemex.fercheapp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lornemex.fercheapp.Activity.MapsActivity;
import com.lornemex.fercheapp.Activity.ScanBarCodeActivity;
import com.google.firebase.messaging.FirebaseMessaging;

public class MainActivity extends AppCompatActivity {
    private WebView webView;
    private ProgressBar progressbar;
    private LinearLayout mLayoutNoInternet;
    /**
     * Stops repeated page-finish events from launching the scanner or map again; onResume clears
     * it.
     */
    private boolean isShow = false;
    private boolean isShowedMap = false;
    /**
     * Set by onReceivedError so the onPageFinished that follows a failed load leaves the error
     * layout visible.
     */
    private boolean isPageFailed = false;
    /**
     * Static, so it outlives recreate(): onResume recreates while it is true, and onCreate then
     * opens the survey dashboard and clears it.
     */
    private static boolean isShowedQrcode = false;

    /**
     * Holds the page's pending file chooser callback; onShowFileChooser answers an older one with
     * null before storing a new one.
     */
    public ValueCallback<Uri[]> uploadMessage;
    public static final int REQUEST_SELECT_FILE = 100;
    private final static int FILECHOOSER_RESULTCODE = 1;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // parseResult turns the chooser result into the URI array for the page; the field is
        // cleared afterwards so each callback gets only one answer.
        if (requestCode == REQUEST_SELECT_FILE) {
            if (uploadMessage == null)
                return;
            uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            uploadMessage = null;
        }
    }

    /**
     * With base B, the URLs B, B/x, B?q and B#f count as internal, but Bx is external, so a longer
     * host name that starts with the base is not treated as the site; null counts as external.
     */
    private boolean isExternalUrl(String url) {
        String base = getResources().getString(R.string.website_url);
        if (url == null || !url.startsWith(base)) {
            return true;
        }
        if (url.length() == base.length() || base.endsWith("/")) {
            return false;
        }
        char next = url.charAt(base.length());
        return next != '/' && next != '?' && next != '#';
    }

    private ValueCallback<Uri> mUploadMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        String url = getResources().getString(R.string.website_url);
        url = url + "?version=3";

        // A "geturl" extra replaces the start URL only when it points inside the site; external
        // values are ignored.
        if (getIntent().getExtras() != null) {
            String extraUrl = getIntent().getExtras().getString("geturl");
            if (extraUrl != null && !isExternalUrl(extraUrl)) {
                url = extraUrl;
            }
        }

        // Runs after onResume recreates the activity on return from the scanner, so the survey
        // popup opens once.
        if (isShowedQrcode) {
            url = getResources().getString(R.string.website_url);
            url = url + "/dashboard?open_popup_for_survey=true";
            isShowedQrcode = false;
        }


        webView = findViewById(R.id.webView);
        progressbar = findViewById(R.id.progressbar);
        Button btnRefresh = findViewById(R.id.btnrefresh);
        Button btnCancel = findViewById(R.id.btncancel);
        mLayoutNoInternet = findViewById(R.id.layoutnointernet);
        // Connectivity is checked only here; the refresh button recreates the activity to check
        // again.
        if (isOnline()) {
            mLayoutNoInternet.setVisibility(View.GONE);
            startWebView(url);
        } else {
            mLayoutNoInternet.setVisibility(View.VISIBLE);
            progressbar.setVisibility(View.GONE);
        }

        btnCancel.setOnClickListener(view -> finish());
        btnRefresh.setOnClickListener(view -> recreate());

    }

    @Override
    public void onBackPressed() {

        // Back moves through the WebView history first and closes the activity only when no
        // history is left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Returns the text after the first '=' in the first ';'-separated entry that contains the
     * name, or null. Example: "a=1; logged_user=42" gives "42".
     */
    public String getCookie(String siteName, String CookieName) {
        String CookieValue = null;

        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(siteName);
        if (cookies != null) {
            String vals[] = cookies.split(";");
            for (String val : vals) {
                if (val.contains(CookieName)) {
                    CookieValue = val.split("=", -1)[1];
                    break;
                }
            }
        }
        return CookieValue;
    }

    private void startWebView(String url) {

        //Set WebView Settings
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);

        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // A wide viewport with overview mode fits the page to the screen width.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        // Downloads are handed to another app through ACTION_VIEW; a toast tells when no app can
        // take the URL.
        webView.setDownloadListener((url1, userAgent, contentDisposition, mimetype, contentLength) -> {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url1));
            try {
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(MainActivity.this, "Cannot Open Download", Toast.LENGTH_LONG).show();
            }
        });


        //open site links in this webview and other links externally
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Both branches return true: external URLs go to another app, and site URLs are
                // loaded in this view by the explicit loadUrl.
                if (isExternalUrl(url)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(MainActivity.this, "Cannot Open Link", Toast.LENGTH_LONG).show();
                    }
                    return true;
                } else {
                    view.loadUrl(url);
                    return true;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressbar.setVisibility(View.GONE);
                // A failed load keeps the no-internet layout that onReceivedError showed.
                if (!isPageFailed) {
                    mLayoutNoInternet.setVisibility(View.GONE);
                }
                // Reset so the next load starts without the failure mark.
                isPageFailed = false;
                String myCookie = getCookie(url, "logged_user");
                SharedPreferences sh = getSharedPreferences("UserInfo", MODE_PRIVATE);
                String userId = sh.getString("USERID", "");
                // Topics are subscribed only when the logged_user cookie differs from the stored
                // USERID, whose topic is then dropped. Storing the new value makes later page loads
                // skip this step.
                if (!userId.equals(myCookie)) {
                    if (!userId.isEmpty()) {
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("user_" + userId);
                    }
                    FirebaseMessaging.getInstance().subscribeToTopic("user_" + myCookie);
                    SharedPreferences.Editor editor = sh.edit();
                    editor.putString("USERID", myCookie);
                    editor.apply();

                    FirebaseMessaging.getInstance().subscribeToTopic("ferchapp");
                }

                // The key is all text after the first "key="; for "...open_qrcode_scanner?key=abc"
                // the extra is "abc". Setting isShowedQrcode makes the return open the survey
                // dashboard.
                if (url.contains("open_qrcode_scanner?") && !isShow) {
                    Intent intent = new Intent(MainActivity.this, ScanBarCodeActivity.class);
                    String key = url.substring(url.indexOf("key="));
                    key = key.replace("key=", "");
                    intent.putExtra("key", key);
                    startActivity(intent);
                    isShow = true;
                    isShowedQrcode = true;
                } else if (url.contains("open_map_for_user?") && !isShow) {
                    // The key must come before "&id=": for "...open_map_for_user?key=k1&id=7",
                    // strid is "&id=7", the key slice is "key=k1", and the extras are "k1" and
                    // "7".
                    String strid = url.substring(url.indexOf("&id="));
                    String key = url.substring(url.indexOf("key="), url.length() - strid.length());
                    Intent intent = new Intent(MainActivity.this, MapsActivity.class);
                    intent.putExtra("key", key.replace("key=", ""));
                    intent.putExtra("id", strid.replace("&id=", ""));
                    intent.putExtra("type", "user");
                    startActivity(intent);
                    isShow = true;
                    isShowedMap = true;
                } else if (url.contains("open_map_for_helper?") && !isShow) {
                    String strid = url.substring(url.indexOf("&id="));
                    String key = url.substring(url.indexOf("key="), url.length() - strid.length());
                    Intent intent = new Intent(MainActivity.this, MapsActivity.class);
                    intent.putExtra("key", key.replace("key=", ""));
                    intent.putExtra("id", strid.replace("&id=", ""));
                    intent.putExtra("type", "helper");
                    startActivity(intent);
                    isShow = true;
                    isShowedMap = true;
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                // The error layout is shown over the page, and onPageFinished keeps it shown
                // through isPageFailed.
                Toast.makeText(MainActivity.this, "Error: " + description, Toast.LENGTH_SHORT).show();

                isPageFailed = true;
                mLayoutNoInternet.setVisibility(View.VISIBLE);
                progressbar.setVisibility(View.GONE);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                }
                uploadMessage = filePathCallback;
                // createIntent builds the chooser intent from the page's request. If no app can
                // take it, the callback is dropped and false is returned without calling it.
                Intent intent = fileChooserParams.createIntent();
                try {
                    startActivityForResult(intent, REQUEST_SELECT_FILE);
                } catch (ActivityNotFoundException e) {
                    uploadMessage = null;
                    Toast.makeText(MainActivity.this, "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;
            }
        });


        webView.loadUrl(url);
    }

    private boolean isOnline() {

        // A network that is still connecting counts as online.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Also runs on first start, when both flags are false. On return from a map, recreate
        // reloads the start URL; on return from the scanner, onCreate loads the survey dashboard
        // instead.
        isShow = false;
        if (isShowedMap) {
            isShowedMap = false;
            recreate();
        } else if (isShowedQrcode) {
            recreate();
        }
    }

}
