/*
 * Reads a barcode or QR code from the live camera preview with ZXing and saves it on the site. The
 * camera opens only when three things hold at once: the preview surface exists, the permission is
 * granted and no camera is open yet. startCamera is therefore called from the permission result,
 * onResume and surfaceCreated, and whichever of them comes last actually opens it. Frames are
 * decoded on the UI thread; the first hit is shown and then saved on a worker thread, while the
 * saving flag drops further frames until the site answers. The camera is released on pause and
 * when the surface goes away.
 */
package com.lornemex.fercheapp.Activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.lornemex.fercheapp.R;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * Scans a code with the camera and saves it on the site with the key that the page gave. Saved,
 * the screen closes and MainActivity loads the survey; refused, scanning goes on.
 */
public class ScanBarCodeActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Matched in onRequestPermissionsResult to tell this request from any other.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 201;

    private SurfaceView surfaceView;
    private TextView txtBarcodeValue;
    private Camera camera;
    /**
     * Read once when the camera opens; onPreviewFrame needs its width and height to interpret the
     * frame bytes.
     */
    private Camera.Size previewSize;
    /**
     * Follows surfaceCreated and surfaceDestroyed, because setPreviewDisplay needs a surface that
     * exists.
     */
    private boolean surfaceReady = false;
    // Set while a decoded code is being saved: frames are skipped until the site answers.
    private boolean saving = false;
    /**
     * One reader is reused for every frame, and it is only called from onPreviewFrame.
     */
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_bar_code);
        surfaceView = findViewById(R.id.surfaceView);
        txtBarcodeValue = findViewById(R.id.txtBarcodeValue);
        surfaceView.getHolder().addCallback(this);
        // When the permission is missing, onResume's startCamera returns early, and the camera
        // starts from onRequestPermissionsResult once the user grants it.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // An empty grantResults counts as a refusal and closes the screen.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startCamera();
    }

    @Override
    protected void onPause() {
        // Releasing here and reopening in onResume keeps the camera held only while this screen is
        // in front.
        releaseCamera();
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        releaseCamera();
    }

    /** Previews on surfaceView once the surface exists and the permission is granted. */
    private void startCamera() {
        // These guards make repeated calls harmless: an open camera is kept, and without a surface
        // or permission a later callback tries again.
        if (camera != null || !surfaceReady
                || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        camera = Camera.open();
        previewSize = camera.getParameters().getPreviewSize();
        try {
            camera.setPreviewDisplay(surfaceView.getHolder());
        } catch (IOException e) {
            Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            // Frees the camera that was just opened, so camera is null again and a later
            // startCamera can retry.
            releaseCamera();
            return;
        }
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is cleared before the preview stops, so no frame is delivered for a
            // released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames keep arriving while a save is under way; skipping them keeps one decoded code to
        // one request.
        if (saving) {
            return;
        }
        // Preview frames are NV21: the first width * height bytes are the luminance.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width,
                previewSize.height, 0, 0, previewSize.width, previewSize.height, false);
        String code;
        try {
            // NotFoundException means this frame holds no code, so the frame is dropped and the
            // next one tries again.
            code = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (NotFoundException e) {
            return;
        }
        txtBarcodeValue.setText(code);
        // The flag is set on the UI thread before the worker starts, so the very next frame is
        // already skipped.
        saving = true;
        String key = getIntent().getStringExtra("key");
        new Thread(() -> {
            try {
                // The code is URL-encoded because it can hold spaces or slashes; for example,
                // ORDER 17/b is sent as ORDER+17%2Fb. Any 2xx answer counts as saved, and its body
                // is ignored.
                SiteRequest.get(this, "/save_qrcode?key=" + key + "&code=" + URLEncoder.encode(code, "UTF-8"));
                // Closing the screen returns to MainActivity, which loads the survey when it
                // resumes.
                runOnUiThread(this::finish);
            } catch (IOException e) {
                runOnUiThread(() -> {
                    Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    // Cleared only on failure, so scanning resumes and the same code may be sent
                    // again.
                    saving = false;
                });
            }
        }).start();
    }
}
