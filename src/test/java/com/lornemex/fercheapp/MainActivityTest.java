/*
 * Robolectric tests for MainActivity, the WebView shell around the site at SITE, plus helpers that
 * the other screen tests reuse. launch starts the activity from the launcher intent, and webView,
 * client and loaded reach the WebView through its shadow. Each test plays page events through the
 * WebView client's callbacks, the chrome client or the download listener. It then checks loaded
 * URLs, started intents, toasts, view visibility and stored preferences. The file chooser shadow
 * is registered for the whole class, because Robolectric's FileChooserParams offers no
 * parseResult.
 */
package com.lornemex.fercheapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lornemex.fercheapp.Activity.MapsActivity;
import com.lornemex.fercheapp.Activity.ScanBarCodeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowFileChooserParams.class)
public class MainActivityTest {
    /**
     * Must match the website_url resource and the port TestSite binds, since the loaded URLs are
     * compared against it.
     */
    static final String SITE = "http://localhost:8080";

    /** The system WebView's parseResult, which Robolectric lacks: the picked Uri, or null on a cancel. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // RESULT_OK with data gives a one-element array holding data's Uri; anything else,
            // including a cancel or null data, gives null.
            return resultCode == Activity.RESULT_OK && data != null ? new Uri[]{data.getData()} : null;
        }
    }

    /** Starts MainActivity the way the launcher does, from the manifest's MAIN / LAUNCHER entry. */
    public static ActivityController<MainActivity> launch(Intent extras) {
        Context context = RuntimeEnvironment.getApplication();
        // Asserting the component below shows that the manifest really makes MainActivity the
        // launcher entry.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // Extras such as geturl are merged into the launcher intent, so a test can choose the
        // first page.
        if (extras != null) {
            intent.putExtras(extras);
        }
        // setup runs create, start, resume and makes the window visible, so the first load has
        // already happened when this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    public static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    public static WebViewClient client(Activity activity) {
        // The client MainActivity installed; tests call its callbacks directly to play page
        // events.
        return shadowOf(webView(activity)).getWebViewClient();
    }

    public static String loaded(Activity activity) {
        // Null when nothing has been loaded, as in the offline test.
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    @Test
    public void startLoadsTheSiteAndShowsProgressUntilThePageFinishes() {
        MainActivity activity = launch(null).get();
        // The start URL carries ?version=3, and the progress bar stays visible until
        // onPageFinished.
        assertEquals(SITE + "?version=3", loaded(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressbar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutnointernet).getVisibility());

        client(activity).onPageFinished(webView(activity), SITE + "?version=3");
        assertEquals(View.GONE, activity.findViewById(R.id.progressbar).getVisibility());
    }

    @Test
    public void geturlIsLoadedOnlyUnderWebsiteUrl() {
        String inside = SITE + "/orders?id=4";
        assertEquals(inside, loaded(launch(new Intent().putExtra("geturl", inside)).get()));
        for (String outside : new String[]{"http://other.example/x", SITE + "0/x"}) {
            assertEquals(SITE + "?version=3", loaded(launch(new Intent().putExtra("geturl", outside)).get()));
        }
    }

    @Test
    public void offlineShowsNoInternetWithRefreshAndCancel() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // With no active network, MainActivity shows the no-internet layout and loads nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<MainActivity> controller = launch(null);
        MainActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutnointernet).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progressbar).getVisibility());
        assertNull(loaded(activity));

        // Refresh recreates the activity; idling the looper lets the recreation run, so
        // controller.get() then returns a new instance.
        activity.findViewById(R.id.btnrefresh).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity retried = controller.get();
        assertTrue(retried != activity);
        assertFalse(retried.isFinishing());

        // Cancel closes the app.
        retried.findViewById(R.id.btncancel).performClick();
        assertTrue(retried.isFinishing());
    }

    @Test
    public void internalLinksLoadInTheWebViewAndExternalOnesGoOut() {
        MainActivity activity = launch(null).get();
        WebView webView = webView(activity);
        // true means the client handled the link itself; a link under SITE loads in the same
        // WebView.
        assertTrue(client(activity).shouldOverrideUrlLoading(webView, SITE + "/profile"));
        assertEquals(SITE + "/profile", loaded(activity));
        // A link outside SITE goes out as ACTION_VIEW, and the WebView stays on its last page.
        assertTrue(client(activity).shouldOverrideUrlLoading(webView, "https://maps.example/route"));
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://maps.example/route", out.getDataString());
        assertEquals(SITE + "/profile", loaded(activity));

        // checkActivities(true) makes startActivity throw when no activity resolves the intent, as
        // with the unknown: scheme. The client answers that failure with a toast instead of
        // loading anything.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client(activity).shouldOverrideUrlLoading(webView, "unknown:route"));
        assertEquals("Cannot Open Link", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNewLoggedUserCookieSubscribesTopicsOnceAndDropsThePreviousUser() {
        MainActivity activity = launch(null).get();
        // An unrelated cookie is set first, so logged_user must be picked out of a cookie string
        // with several entries.
        CookieManager.getInstance().setCookie(SITE, "theme=dark");
        CookieManager.getInstance().setCookie(SITE, "logged_user=42");
        client(activity).onPageFinished(webView(activity), SITE + "/home");
        // A second load by the same user subscribes nothing new; only the first two log entries
        // are subscriptions.
        client(activity).onPageFinished(webView(activity), SITE + "/home");
        // An empty logged_user means logout: the user_42 topic is dropped and USERID is stored as
        // an empty string.
        CookieManager.getInstance().setCookie(SITE, "logged_user=");
        client(activity).onPageFinished(webView(activity), SITE + "/logout");

        List<String> topics = new ArrayList<>();
        // FirebaseMessaging calls are observed through ShadowLog entries with that tag, in call
        // order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseMessaging")) {
            topics.add(item.msg);
        }
        assertEquals(Arrays.asList("subscribeToTopic user_42", "subscribeToTopic ferchapp"), topics.subList(0, 2));
        assertEquals("unsubscribeFromTopic user_42", topics.get(2));
        assertEquals("", activity.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getString("USERID", null));
    }

    @Test
    public void scannerOpensOnceWithTheKeyAndTheSurveyLoadsOnReturn() {
        ActivityController<MainActivity> controller = launch(null);
        MainActivity activity = controller.get();
        client(activity).onPageFinished(webView(activity), SITE + "/open_qrcode_scanner?key=abc");
        // The same URL finishing twice must still start only one scanner, which the null below
        // confirms.
        client(activity).onPageFinished(webView(activity), SITE + "/open_qrcode_scanner?key=abc");
        Intent scanner = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScanBarCodeActivity.class.getName(), scanner.getComponent().getClassName());
        assertEquals("abc", scanner.getStringExtra("key"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Coming back from the scanner (pause, then resume) loads the dashboard with the survey
        // popup.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SITE + "/dashboard?open_popup_for_survey=true", loaded(controller.get()));
    }

    @Test
    public void mapOpensForUserAndHelperAndThePageReloadsOnReturn() {
        ActivityController<MainActivity> controller = launch(null);
        // Each path gives its own type extra, while key and id come from the query.
        String[][] cases = {{"open_map_for_user", "user"}, {"open_map_for_helper", "helper"}};
        for (String[] c : cases) {
            MainActivity activity = controller.get();
            client(activity).onPageFinished(webView(activity), SITE + "/" + c[0] + "?key=K9&id=7");
            Intent map = shadowOf(activity).getNextStartedActivity();
            assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());
            assertEquals("K9", map.getStringExtra("key"));
            assertEquals("7", map.getStringExtra("id"));
            assertEquals(c[1], map.getStringExtra("type"));

            // Unlike the scanner case, returning from the map recreates the activity, and the new
            // one loads the start page.
            controller.pause().resume();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(controller.get() != activity);
            assertEquals(SITE + "?version=3", loaded(controller.get()));
        }
    }

    @Test
    public void aLoadErrorToastsAndShowsNoInternet() {
        MainActivity activity = launch(null).get();
        // A load error shows its description in a toast and swaps the progress bar for the
        // no-internet layout; a later onPageFinished leaves that layout shown.
        client(activity).onReceivedError(webView(activity), WebViewClient.ERROR_HOST_LOOKUP,
                "net::ERR_NAME_NOT_RESOLVED", SITE);
        assertEquals("Error: net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutnointernet).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progressbar).getVisibility());
        client(activity).onPageFinished(webView(activity), SITE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutnointernet).getVisibility());
    }

    /**
     * Records every value the page would receive, so a test can check that exactly one arrived.
     */
    static class Picks implements ValueCallback<Uri[]> {
        final List<Uri[]> values = new ArrayList<>();

        @Override
        public void onReceiveValue(Uri[] value) {
            values.add(value);
        }
    }

    /**
     * Parameters for a single image pick; the chooser checked below has createIntent's action.
     */
    static class Params extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    }

    @Test
    public void fileChooserHandsThePickedUriOrNullToThePage() {
        MainActivity activity = launch(null).get();
        WebChromeClient chrome = shadowOf(webView(activity)).getWebChromeClient();
        Uri photo = Uri.parse("content://media/photo/1");

        Picks picked = new Picks();
        // true tells the WebView that the callback will be answered later.
        assertTrue(chrome.onShowFileChooser(webView(activity), picked, new Params()));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        // The result goes through the shadow parseResult, so the page gets the photo's Uri.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(1, picked.values.size());
        assertArrayEquals(new Uri[]{photo}, picked.values.get(0));

        Picks cancelled = new Picks();
        chrome.onShowFileChooser(webView(activity), cancelled, new Params());
        // A cancel still answers the callback, with null, exactly once.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(1, cancelled.values.size());
        assertNull(cancelled.values.get(0));

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Picks nowhere = new Picks();
        // With no app to pick a file, the call returns false and shows a toast, and a late result
        // reaches no callback.
        assertFalse(chrome.onShowFileChooser(webView(activity), nowhere, new Params()));
        assertEquals("Cannot Open File Chooser", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        assertTrue(nowhere.values.isEmpty());
    }

    @Test
    public void downloadsGoOutAsActionView() {
        MainActivity activity = launch(null).get();
        // A download goes out as ACTION_VIEW with the file URL as its data.
        shadowOf(webView(activity)).getDownloadListener().onDownloadStart(
                SITE + "/files/receipt.pdf", "agent", "attachment", "application/pdf", 1024);
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(SITE + "/files/receipt.pdf", out.getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(webView(activity)).getDownloadListener().onDownloadStart(
                SITE + "/files/receipt.pdf", "agent", "attachment", "application/pdf", 1024);
        // Without an app to open the file, starting it fails and a toast shows instead.
        assertEquals("Cannot Open Download", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backStepsThroughWebHistoryThenCloses() {
        MainActivity activity = launch(null).get();
        // Back steps through WebView history while it can go back, and only then closes the
        // activity.
        shadowOf(webView(activity)).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView(activity)).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
