/*
 * Robolectric tests that open MapsActivity the way the app does. MainActivity's client sees a map
 * URL, and the intent it starts builds the map screen, while TestSite answers the location request
 * on localhost:8080. The map calls are read back from ShadowLog entries tagged GoogleMap. waitFor
 * pumps the main looper until the worker thread's posted results have run.
 */
package com.lornemex.fercheapp.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lornemex.fercheapp.MainActivity;
import com.lornemex.fercheapp.MainActivityTest;
import com.lornemex.fercheapp.TestSite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

    /** MainActivity's page asks for the map; the screen is built from the intent it started. */
    private static MapsActivity openMap(String page) {
        MainActivity main = MainActivityTest.launch(null).get();
        MainActivityTest.client(main).onPageFinished(MainActivityTest.webView(main), page);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
    }

    /**
     * Collects the messages logged under GoogleMap, in order, so each map call can be compared.
     */
    private static List<String> mapLog() {
        List<String> log = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleMap")) {
            log.add(item.msg);
        }
        return log;
    }

    @Test
    public void theHelperIsMarkedWhereTheSiteSaysAndTheCameraMovesThere() throws Exception {
        try (TestSite site = new TestSite(200, "{\"lat\": 19.43, \"lng\": -99.13}")) {
            openMap("http://localhost:8080/open_map_for_helper?key=K9&id=7");
            // Two entries mean both the marker and the camera move have run on the UI thread.
            TestSite.waitFor(() -> mapLog().size() == 2);
            // The type comes from the page path (open_map_for_helper gives helper), while key and
            // id come from its query.
            assertEquals("/get_location?key=K9&id=7&type=helper", site.requests.get(0));
            assertEquals("addMarker helper at (19.43,-99.13)", mapLog().get(0));
            assertEquals("moveCamera to (19.43,-99.13) zoom 15.0", mapLog().get(1));
        }
    }

    @Test
    public void aBadAnswerToasts() throws Exception {
        // A 200 answer that is not JSON makes the JSONObject parse throw; the screen catches it
        // and shows a toast, and nothing reaches the map.
        try (TestSite site = new TestSite(200, "<html>maintenance</html>")) {
            openMap("http://localhost:8080/open_map_for_user?key=K9&id=7");
            TestSite.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));
            assertTrue(mapLog().isEmpty());
        }
    }
}
