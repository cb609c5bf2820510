/*
 * Robolectric tests for CameraXActivity's two paths. With no registered camera the bind fails and
 * the activity cancels. With one faked back camera, preview and capture bind and a tap starts a
 * capture. startCamera drives CameraX's asynchronous start to the point where bindCamera has run.
 * The @After hook shuts the shared camera provider down, so the next test starts it afresh.
 */
package com.synolio.basescanner.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;

import androidx.camera.core.ImageCapture;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.synolio.hotometerfree.R;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/** The instant app's camera; Robolectric's camera returns no images, so no capture ends. */
@RunWith(RobolectricTestRunner.class)
public class CameraXActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void shutDownCameraProvider() throws Exception {
        // ProcessCameraProvider hands back one process-wide instance until it is shut down, so
        // without shutdownAsync the next test would reuse a provider set up with this test's
        // cameras.
        ProcessCameraProvider.getInstance(app).get(10, TimeUnit.SECONDS).shutdownAsync()
                .get(10, TimeUnit.SECONDS);
    }

    /** CameraX starts on its own threads, then binds on the main one. */
    private CameraXActivity startCamera() throws Exception {
        CameraXActivity camera = Robolectric.buildActivity(CameraXActivity.class).setup().get();
        // Blocking on the provider lets its background start finish; idling the main looper then
        // runs the listener that calls bindCamera.
        ProcessCameraProvider.getInstance(app).get(10, TimeUnit.SECONDS);
        MainActivityTest.idle();
        return camera;
    }

    @Test
    public void withNoCameraItReturnsCancelled() throws Exception {
        CameraXActivity camera = startCamera();
        // No camera was added to CameraManager, so binding throws and finishWith sets
        // RESULT_CANCELED.
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
    }

    @Test
    public void withABackCameraItBindsPreviewAndCaptureAndTakesThePhoto() throws Exception {
        // The characteristics give the faked camera a back-facing lens, a hardware level, a sensor
        // orientation and a stream map for CameraX to read.
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        shadowOf(back).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                // the HAL's formats: 0x21 JPEG blobs, 0x22 private; the preview fits the display
                StreamConfigurationMapBuilder.newBuilder()
                        .addOutputSize(0x21, new Size(1280, 960))
                        .addOutputSize(0x22, new Size(320, 240)).build());
        // The camera is registered before startCamera, so it is already listed when the provider
        // starts.
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", back);
        CameraXActivity camera = startCamera();
        assertFalse(camera.isFinishing());
        // field reads the private imageCapture by reflection.
        ImageCapture capture = MainActivityTest.field(camera, "imageCapture");
        assertNotNull(capture);
        assertTrue(ProcessCameraProvider.getInstance(app).get().isBound(capture));
        // The capture never calls back here, so the activity staying open shows that the tap
        // started a capture without crashing or cancelling.
        camera.findViewById(R.id.btnTake).performClick();
        MainActivityTest.idle();
        assertFalse(camera.isFinishing());
    }
}
