/*
 * Robolectric tests for the scanner: asking for the camera permission, decoding a real QR code
 * from a built frame, saving it through TestSite, and the return to MainActivity. The scanner is
 * either opened from MainActivity's page, as the app does, or built directly with a key extra.
 * Robolectric creates no surface, so the tests call surfaceCreated by hand and then feed frames
 * through the shadow camera's preview callback.
 */
package com.lornemex.fercheapp.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lornemex.fercheapp.MainActivity;
import com.lornemex.fercheapp.MainActivityTest;
import com.lornemex.fercheapp.R;
import com.lornemex.fercheapp.TestSite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScanBarCodeActivityTest {
    /**
     * Holds a space and a slash, so the saved request also shows how the code was URL-encoded.
     */
    private static final String CODE = "ORDER 17/b";

    /** MainActivity's page asks for the scanner; the screen is built from the intent it started. */
    private static ActivityController<ScanBarCodeActivity> openScanner(ActivityController<MainActivity> main) {
        MainActivity activity = main.get();
        MainActivityTest.client(activity).onPageFinished(MainActivityTest.webView(activity), "http://localhost:8080/open_qrcode_scanner?key=k1");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // MainActivity is paused as it would be when the scanner opens, so its later resume is
        // what starts the survey load.
        main.pause();
        return Robolectric.buildActivity(ScanBarCodeActivity.class, intent).setup();
    }

    /** The window creates the preview surface; returns the camera that the screen opened on it. */
    private static Camera surfaceCreated(ScanBarCodeActivity scanner) {
        SurfaceView surfaceView = scanner.findViewById(R.id.surfaceView);
        SurfaceHolder holder = surfaceView.getHolder();
        // Calls every registered callback, the scanner among them, because the fake holder never
        // creates a surface by itself.
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Read from the private field because startCamera opened the camera itself through
        // Camera.open.
        return ReflectionHelpers.getField(scanner, "camera");
    }

    /** An NV21 preview frame of the camera's preview size holding a QR code of text. */
    private static byte[] frameWithQrCode(Camera camera, String text) throws Exception {
        // Uses the same preview size the scanner read, so the frame matches the dimensions
        // onPreviewFrame passes to ZXing.
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        // NV21 length is width*height luminance bytes plus half as many chroma bytes; a 640x480
        // preview gives 307200 + 153600 = 460800. The chroma bytes stay zero, since only the
        // luminance plane is decoded.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Dark modules become luminance 0 and light ones 255; (byte) 255 is stored as -1
                // but read back unsigned as 255.
                frame[y * size.width + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        return frame;
    }

    @Test
    public void aScannedCodeIsShownSavedWithTheKeyAndTheSurveyLoads() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<MainActivity> main = MainActivityTest.launch(null);
        try (TestSite site = new TestSite(200, "ok")) {
            ScanBarCodeActivity scanner = openScanner(main).get();
            Camera camera = surfaceCreated(scanner);
            assertTrue(shadowOf(camera).isPreviewing());

            shadowOf(camera).invokePreviewCallback(frameWithQrCode(camera, CODE));
            // The value is shown at once, in the same UI-thread call, before the site answers.
            assertEquals(CODE, ((TextView) scanner.findViewById(R.id.txtBarcodeValue)).getText().toString());
            // finish is posted from the worker thread, so waiting pumps the looper until it runs.
            TestSite.waitFor(scanner::isFinishing);
            // The key comes from the page URL, and the code is form-encoded: the space becomes +
            // and the slash becomes %2F.
            assertEquals("/save_qrcode?key=k1&code=ORDER+17%2Fb", site.requests.get(0));
        }
        // Resuming MainActivity after the scanner has closed makes it load the survey page.
        main.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://localhost:8080/dashboard?open_popup_for_survey=true", MainActivityTest.loaded(main.get()));
    }

    @Test
    public void aRefusedCodeToastsAndScanningGoesOn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Status 500 makes SiteRequest throw, so the screen shows a toast and stays open.
        try (TestSite site = new TestSite(500, "refused")) {
            ActivityController<ScanBarCodeActivity> controller = Robolectric.buildActivity(
                    ScanBarCodeActivity.class, new Intent().putExtra("key", "k1")).setup();
            ScanBarCodeActivity scanner = controller.get();
            Camera camera = surfaceCreated(scanner);
            byte[] frame = frameWithQrCode(camera, CODE);
            shadowOf(camera).invokePreviewCallback(frame);
            // The toast carries SiteRequest's message: HTTP, then the status and its reason
            // phrase.
            TestSite.waitFor(() -> "Error: HTTP 500 Internal Server Error".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(scanner.isFinishing());

            // The same frame is taken again only because the failure cleared saving, and a second
            // request shows that scanning went on.
            shadowOf(camera).invokePreviewCallback(frame);
            TestSite.waitFor(() -> site.requests.size() == 2);
            controller.pause();
            // onPause releases the camera.
            assertTrue(shadowOf(camera).isReleased());
        }
    }

    @Test
    public void theCameraPermissionIsAskedForAndARefusalCloses() {
        // No permission is granted in this test, so onCreate asks for it.
        ScanBarCodeActivity scanner = Robolectric.buildActivity(ScanBarCodeActivity.class,
                new Intent().putExtra("key", "k1")).setup().get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(scanner).getLastRequestedPermission().requestedPermissions[0]);
        // Answering with the screen's own request code and a denial must close it.
        scanner.onRequestPermissionsResult(shadowOf(scanner).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(scanner.isFinishing());
    }
}
