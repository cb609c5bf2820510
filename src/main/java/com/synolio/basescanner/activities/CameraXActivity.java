/*
 * Shows the back camera's preview through CameraX and, when the take button is tapped, saves one
 * photo into the app's files folder and returns it to the caller. onCreate wires the button and
 * asks for the process camera provider. Once that future completes on the main thread, bindCamera
 * binds a preview and an image capture to this activity's lifecycle. imageCapture is the shared
 * state: it stays null until binding succeeds, so a tap before then does nothing, and a failed
 * bind cancels the activity. Each result is set through finishWith, which also finishes the
 * activity.
 */
package com.synolio.basescanner.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.synolio.hotometerfree.R;

import java.io.File;

/**
 * The in-app camera of the instant app: a preview of the back camera and a button that takes the
 * photo into the app's own file. The photo's URI comes back as the result's data; no camera or a
 * failed capture gives RESULT_CANCELED.
 */
public class CameraXActivity extends AppCompatActivity {

    private ImageCapture imageCapture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_x);
        findViewById(R.id.btnTake).setOnClickListener(this::onTakeClicked);
        ListenableFuture<ProcessCameraProvider> providerFuture =
                ProcessCameraProvider.getInstance(this);
        // The listener runs on the main executor, so bindCamera touches views and binds to the
        // lifecycle on the UI thread; the get() inside it returns at once because the future has
        // already completed by then.
        providerFuture.addListener(() -> bindCamera(providerFuture),
                ContextCompat.getMainExecutor(this));
    }

    private void bindCamera(ListenableFuture<ProcessCameraProvider> providerFuture) {
        try {
            PreviewView previewView = findViewById(R.id.previewView);
            Preview preview = new Preview.Builder().build();
            preview.setSurfaceProvider(previewView.getSurfaceProvider());
            imageCapture = new ImageCapture.Builder().build();
            // get() throws if the provider failed to start, and bindToLifecycle throws when no
            // back camera can be used; both cases land in the catch below. Binding preview and
            // capture in one call ties both to the same camera and lifecycle.
            providerFuture.get().bindToLifecycle(
                    this, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageCapture);
        } catch (Exception e) {
            // No camera can be found, or none can be used.
            imageCapture = null;
            finishWith(RESULT_CANCELED, null);
        }
    }

    private void onTakeClicked(View view) {
        if (imageCapture == null) {
            return;
        }
        // The name is fixed, so each capture overwrites the previous photo in getFilesDir().
        File photo = new File(getFilesDir(), "camera_x.jpg");
        imageCapture.takePicture(
                new ImageCapture.OutputFileOptions.Builder(photo).build(),
                ContextCompat.getMainExecutor(this),
                new ImageCapture.OnImageSavedCallback() {
                    @Override
                    public void onImageSaved(@NonNull ImageCapture.OutputFileResults results) {
                        // Uri.fromFile gives a file: URI, which the caller reads from the result
                        // intent's data.
                        finishWith(RESULT_OK, Uri.fromFile(photo));
                    }

                    @Override
                    public void onError(@NonNull ImageCaptureException exception) {
                        finishWith(RESULT_CANCELED, null);
                    }
                });
    }

    private void finishWith(int resultCode, Uri photoUri) {
        // With no URI the result carries no intent at all, so a caller of a cancelled capture gets
        // null data.
        setResult(resultCode, photoUri == null ? null : new Intent().setData(photoUri));
        finish();
    }
}
