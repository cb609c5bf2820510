/*
 * Lets the user attach a photo, taken with the camera or chosen from the gallery, plus a typed
 * name, then hands both to the hosting activity through Listener.onPhotoReady. A photo-button tap
 * clears photoUri, and requestPermission then either launches the camera or picker straight away
 * or asks for the permission. Once the permission is granted, onRequestPermissionsResult repeats
 * that launch. onActivityResult stores the returned URI in photoUri, and showPhoto swaps the
 * buttons for the loaded image. The resumed flag, set in onResume and cleared in onPause, gates
 * every dialog, and instant apps get restricted gallery and name-field behaviour.
 */
package app.voicerecord;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.synolio.hotometerfree.R;

import java.io.File;
import java.io.IOException;

import com.bumptech.glide.request.RequestOptions;

import utils.DeviceUtils;

import dialogs.CancellableToast;
import dialogs.MessageDialog;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class PhotoPickerFragment extends Fragment {

    /**
     * Only constructs the fragment; the hosting activity becomes the listener later, in
     * onActivityCreated, if it implements Listener.
     */
    public static PhotoPickerFragment newInstance() {
        return new PhotoPickerFragment();
    }

    /**
     * Implemented by the hosting activity; photo is null when the user confirms after the no-photo
     * warning, and name is trimmed and possibly empty.
     */
    public interface Listener {
        void onPhotoReady(Uri photo, String name);
    }

    private View rootView;
    private ImageView polaroidView;
    private ImageView photoView;
    private ImageView photoAlbumButton;
    private ImageView takePhotoButton;
    private ImageView doneButton;
    private EditText nameEditText;

    /**
     * True only from onResume until onPause; isFragmentActive reads it so no dialog opens while
     * the fragment is paused.
     */
    private boolean resumed;

    /**
     * Set after the first Done tap without a photo and never cleared here, so every later Done tap
     * submits even when photoUri is null.
     */
    private boolean noPhotoWarningShown;

    /**
     * Photo to display and submit: the file URI set by createImageUri for the camera, or the URI
     * returned by the picker or the in-app camera; null while nothing is chosen.
     */
    private Uri photoUri;
    /**
     * Last toast created, kept so that the next one cancels it first.
     */
    private CancellableToast pendingToast;

    private Listener listener;

    /**
     * Request codes for requestPermissions; they share values with the FILE_RESULT codes without
     * clashing, because permission and activity results arrive in different callbacks.
     */
    private static final int PERMISSION_REQUEST_CAMERA = 0;
    private static final int PERMISSION_REQUEST_GALLERY = 1;

    private static final int FILE_RESULT_CAMERA = 0;
    private static final int FILE_RESULT_GALLERY = 1;
    private static final int FILE_RESULT_CAMERA_X = 2;

    /**
     * Must run after the view exists, since every lookup goes through rootView. In instant apps
     * the name field also gets a touch listener that takes over its touches.
     */
    private void bindViews() {
        polaroidView = rootView.findViewById(R.id.imgPolaroid);
        photoView = rootView.findViewById(R.id.imgPhoto);
        photoAlbumButton = rootView.findViewById(R.id.btnPhotoAlbum);
        takePhotoButton = rootView.findViewById(R.id.btnTakePhoto);
        doneButton = rootView.findViewById(R.id.btnDone);
        nameEditText = rootView.findViewById(R.id.edtAddName);

        takePhotoButton.setOnClickListener(this::onTakePhotoClicked);
        photoAlbumButton.setOnClickListener(this::onChoosePhotoClicked);
        doneButton.setOnClickListener(this::onDoneClicked);
        nameEditText.setHint(getString(R.string.player_name));
        nameEditText.setOnEditorActionListener(this::onNameEditorAction);
        if (DeviceUtils.isInstantApp(getActivity())) {
            nameEditText.setOnTouchListener(this::onNameTouched);
        }
    }

    /**
     * Creates or reuses the fixed image.jpg under the app's external Pictures directory, so each
     * camera shot overwrites the last one. photoUri keeps the plain file URI for display. The
     * returned URI, handed to the camera as EXTRA_OUTPUT, is a FileProvider content URI above API
     * 23 and the same file URI otherwise.
     */
    private Uri createImageUri() throws IOException {
        File photoDirectory = getActivity().getExternalFilesDir(
                Environment.DIRECTORY_PICTURES);
        photoDirectory.mkdir();

        File image = new File(photoDirectory, "image.jpg");
        image.createNewFile();
        photoUri = Uri.fromFile(image);

        return Build.VERSION.SDK_INT > Build.VERSION_CODES.M ? FileProvider.getUriForFile(getActivity(),
                getString(R.string.file_provider), image) : Uri.fromFile(image);
    }

    /**
     * A failed lookup counts as having a camera, leaving takePhoto's own catch to report a launch
     * that fails.
     */
    private boolean hasCamera() {
        try {
            return getActivity()
                    .getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_CAMERA);
        } catch (Exception e) {
            return true;
        }
    }

    private void hideKeyboard() {
        try {
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
            // Ignored; the focus is cleared below anyway.
        }

        // Runs even when hiding the keyboard threw or nothing had focus.
        nameEditText.clearFocus();
    }

    /**
     * Dialogs are shown only between onResume and onPause and while the activity is not finishing. Any
     * exception from getActivity() counts as inactive.
     */
    private boolean isFragmentActive() {
        try {
            return resumed && !getActivity().isFinishing();
        } catch (Exception e) {
            return false;
        }
    }

    private void onTakePhotoClicked(View view) {
        // Clears any earlier photo before the camera flow starts.
        photoUri = null;
        hideKeyboard();

        if (!hasCamera()) {
            showMessage("Unable to take a photo as no camera detected on this device.");
            return;
        }

        requestPermission(PERMISSION_REQUEST_CAMERA);
    }

    private void onChoosePhotoClicked(View view) {
        photoUri = null;
        hideKeyboard();

        // Instant apps cannot use the gallery, so a toast replaces the picker; any pending toast
        // is cancelled first.
        if (DeviceUtils.isInstantApp(getActivity())) {
            if (pendingToast != null) {
                pendingToast.cancel();
            }
            pendingToast = new CancellableToast(getActivity(),
                    "'Choose Photo' is only available if you download the game due to " +
                            "Android security restrictions. Either 'Take Photo' or install the " +
                            "game!");
            return;
        }

        requestPermission(PERMISSION_REQUEST_GALLERY);
    }

    private void onDoneClicked(View view) {
        hideKeyboard();

        String name = nameEditText.getText() != null ? nameEditText.getText()
                .toString().trim() : "";

        // The first tap with no photo only warns, picking the message by whether a name was typed.
        // noPhotoWarningShown then lets the next tap go through with a null photo.
        if (!noPhotoWarningShown && photoUri == null) {
            showMessage(getString(!name.isEmpty() ? R.string.no_photo_message :
                    R.string.no_photo_message_no_name));
            noPhotoWarningShown = true;
            return;
        }
        // With no listener the tap does nothing further, and Done stays enabled.
        if (listener != null) {
            // Disabled to block double submission. onResume enables it again.
            doneButton.setEnabled(false);
            listener.onPhotoReady(photoUri, name);
        }
    }

    /**
     * Returning false leaves the editor action to its default handling once the keyboard is
     * hidden.
     */
    private boolean onNameEditorAction(TextView v, int actionId, KeyEvent event) {
        hideKeyboard();
        return false;
    }

    /**
     * Returning true consumes the touch, so in instant apps the field never gets focus and only
     * the toast appears.
     */
    private boolean onNameTouched(View v, MotionEvent event) {
        if (pendingToast != null) {
            pendingToast.cancel();
        }
        pendingToast = new CancellableToast(getActivity(),
                "To add a player name please install the game!");
        return true;
    }

    /**
     * Asks for any openable image stored on the device; the result returns to onActivityResult
     * under FILE_RESULT_GALLERY.
     */
    private void openGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.setType("image/*");
        startActivityForResult(intent, FILE_RESULT_GALLERY);
    }

    private void showPhoto() {
        if (photoUri == null) {
            showPhotoError();
            return;
        } else {
            // Glide loads asynchronously, so this catch only covers errors thrown while building
            // the request. A load that fails later shows broken_image instead, and the views are
            // switched either way.
            try {
                // Caching is off so that a reused URI, such as the fixed image.jpg, is decoded
                // afresh instead of showing an older cached picture.
                RequestOptions options =
                        new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true);
                Glide
                        .with(this)
                        .load(photoUri)
                        .apply(options)
                        .error(R.drawable.broken_image)
                        .into(photoView);
            } catch (Exception e) {
                showPhotoError();
                return;
            }
        }

        // Hides both source buttons and reveals the frame and the photo; showPhotoError reverses
        // exactly these four views.
        takePhotoButton.setVisibility(View.INVISIBLE);
        photoAlbumButton.setVisibility(View.INVISIBLE);
        polaroidView.setVisibility(View.VISIBLE);
        photoView.setVisibility(View.VISIBLE);
    }

    /**
     * Sizes both image views from the full display size in pixels, passing factor 1.5 for width
     * and 2.1 for height to DeviceUtils. It runs from onActivityCreated, after bindViews has set
     * the views.
     */
    private void sizePhotoViews() {
        int widthPixels = Resources.getSystem().getDisplayMetrics().widthPixels;
        int heightPixels = Resources.getSystem().getDisplayMetrics().heightPixels;
        ViewGroup.LayoutParams params = polaroidView.getLayoutParams();
        double polaroidViewWidthScaleFactor = 1.5;
        double polaroidViewHeightScaleFactor = 2.1;
        params.width = DeviceUtils.polaroidSize(widthPixels,
                polaroidViewWidthScaleFactor);
        params.height = DeviceUtils.polaroidSize(heightPixels,
                polaroidViewHeightScaleFactor);
        polaroidView.setLayoutParams(params);

        double photoViewScaleFactor = 1.5;
        double photoViewHeightScaleFactor = 2.1;
        ViewGroup.LayoutParams photoParams = photoView.getLayoutParams();
        photoParams.width = DeviceUtils.photoSize(widthPixels,
                photoViewScaleFactor);
        photoParams.height = DeviceUtils.photoSize(heightPixels,
                photoViewHeightScaleFactor);
        photoView.setLayoutParams(photoParams);
    }

    private void showPhotoError() {
        polaroidView.setVisibility(View.INVISIBLE);
        photoView.setVisibility(View.INVISIBLE);
        takePhotoButton.setVisibility(View.VISIBLE);
        photoAlbumButton.setVisibility(View.VISIBLE);

        showMessage("There was a problem retrieving the photo. Please try again" +
                " or try to take a photo instead.");
    }

    private void showMessage(String message) {
        // Drops the message when the fragment is paused or the activity is finishing, rather than
        // opening a dialog on a window that may be going away.
        if (isFragmentActive()) {
            new MessageDialog(getActivity(), message);
        }
    }

    private void showTakePhotoError() {
        showMessage("There was a problem taking a photo. Please try again" +
                " or try to choose a photo instead.");
    }

    /**
     * Buttons are disabled before launching; onActivityResult, or a launch that fails, enables
     * them again. Without permission, onRequestPermissionsResult repeats the same launch once it
     * is granted.
     */
    private void requestPermission(final int permissionRequestType) {
        String permission = "";

        switch (permissionRequestType) {
            case PERMISSION_REQUEST_GALLERY:
                permission = Manifest.permission.READ_EXTERNAL_STORAGE;
                break;

            case PERMISSION_REQUEST_CAMERA:
                permission = Manifest.permission.CAMERA;
                break;
        }

        // Android 13 and up grant no READ_EXTERNAL_STORAGE, and the picker's result needs none.
        boolean hasPermission = ContextCompat.checkSelfPermission(getActivity(), permission)
                == PackageManager.PERMISSION_GRANTED
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && permissionRequestType == PERMISSION_REQUEST_GALLERY);

        // The request code is the PERMISSION_REQUEST_ value, so onRequestPermissionsResult can
        // start the same launch.
        if (!hasPermission) {
            requestPermissions(new String[]{permission},
                    permissionRequestType);
        } else {
            switch (permissionRequestType) {
                case PERMISSION_REQUEST_GALLERY:
                    setButtonsEnabled(false);
                    openGallery();
                    break;

                case PERMISSION_REQUEST_CAMERA:
                    setButtonsEnabled(false);
                    takePhoto();
                    break;
            }
        }
    }

    /**
     * Instant apps start an in-app camera activity by class name and read its URI from the result
     * data. Otherwise the system capture intent writes to createImageUri's file. If no app handles
     * that intent, the buttons come back without any message; a thrown exception also shows an
     * error.
     */
    private void takePhoto() {
        try {
            if (DeviceUtils.isInstantApp(getActivity())) {
                Intent intent = new Intent();
                intent.setClassName(getActivity(),
                        "com.synolio.basescanner.activities.CameraXActivity");
                startActivityForResult(intent, FILE_RESULT_CAMERA_X);
            } else {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, createImageUri());
                    startActivityForResult(intent, FILE_RESULT_CAMERA);
                } else {
                    setButtonsEnabled(true);
                }
            }
        } catch (Exception e) {
            setButtonsEnabled(true);
            showTakePhotoError();
        }
    }

    private void setButtonsEnabled(boolean enabled) {
        photoAlbumButton.setEnabled(enabled);
        takePhotoButton.setEnabled(enabled);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // rootView must be set before bindViews, which finds every view through it.
        rootView = view;
        bindViews();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The activity must implement Listener for Done to submit; otherwise listener stays null
        // and Done never submits.
        if (getActivity() instanceof Listener) {
            listener = (Listener) getActivity();
        }
        sizePhotoViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Enabling the buttons first means every return below, including cancels and errors,
        // leaves them usable.
        setButtonsEnabled(true);

        try {
            if (resultCode == Activity.RESULT_OK && requestCode == FILE_RESULT_GALLERY) {
                if (data != null && data.getData() != null) {
                    photoUri = data.getData();
                } else {
                    return;
                }
            } else if (resultCode == Activity.RESULT_OK && requestCode == FILE_RESULT_CAMERA) {
                // The camera wrote to the file whose URI createImageUri() stored in photoUri.
            } else if (resultCode == Activity.RESULT_OK && requestCode == FILE_RESULT_CAMERA_X) {
                if (data != null && data.getData() != null) {
                    photoUri = data.getData();
                } else {
                    return;
                }
            } else {
                // A cancelled or failed result clears photoUri, dropping the camera file URI from
                // createImageUri, so Done treats it as no photo.
                photoUri = null;
                return;
            }
        } catch (Exception e) {
            showPhotoError();
            return;
        }

        try {
            showPhoto();
        } catch (Exception e) {
            showPhotoError();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_photo_picker, container,
                false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // From here until onResume, showMessage drops its messages.
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // A denial or an empty result does nothing; the buttons were never disabled for this
        // request, so the user can tap again.
        if (grantResults.length > 0 && grantResults[0] ==
                PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case PERMISSION_REQUEST_CAMERA:
                    setButtonsEnabled(false);
                    takePhoto();
                    break;
                case PERMISSION_REQUEST_GALLERY:
                    setButtonsEnabled(false);
                    openGallery();
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // Re-enables Done after onDoneClicked disabled it, once the screen resumes.
        doneButton.setEnabled(true);
    }
}
