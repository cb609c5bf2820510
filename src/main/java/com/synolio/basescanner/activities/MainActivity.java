/*
 * Runs a scan game on one screen. The player picks a photo through a fragment and presses scan. A
 * scanner arm sweeps, and then a needle swings to one of up to four results: left, right, far left
 * or far right. The result comes from the volume keys, the options menu, a first-run preset, a
 * date rule or a random draw, and is followed by a built-in clip or a user recording and then a
 * rating or share dialog. Shared fields such as scanDirection, scanning, photoSelected and
 * transitionPending carry the state between the button handlers, animation listeners, delayed
 * runnables and key events. SharedPreferences keep the one-time flags, the consent choice and the
 * in-app purchase state, which hides banner and interstitial ads. Results can also be saved to the
 * gallery or shared as a PNG of the background view.
 */
package com.synolio.basescanner.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.synolio.hotometerfree.R;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.instantapps.InstantApps;
import com.google.firebase.analytics.FirebaseAnalytics;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import utils.DeviceUtils;
import utils.NetworkUtils;
import utils.SpecialDates;

import dialogs.CancellableToast;
import dialogs.HowToPlayDialog;
import dialogs.MessageDialog;
import dialogs.RatingDialog;
import dialogs.ShareDialog;

import app.voicerecord.PhotoPickerFragment;
import app.voicerecord.RecordVoiceFragment;

/**
 * Acts as the listener for the photo picker, rating, share, toast, how-to-play and voice-recording
 * components, so each of them calls back into the methods below.
 */
public class MainActivity extends AppCompatActivity
        implements
        PhotoPickerFragment.Listener,
        RatingDialog.Listener,
        ShareDialog.Listener,
        CancellableToast.Listener,
        HowToPlayDialog.Listener,
        RecordVoiceFragment.RecordingListener {

    /**
     * menuSelected makes onKeyDown pass keys through once a direction came from the menu, and
     * showResultMessage clears it. resumed is true between onStart or onResume and onPause, and
     * isActive uses it to gate UI work. consentRequested keeps onStart from asking for consent
     * again. scanning runs from the scan press until a result flow ends. transitionPending stops a
     * second delayed fragment close from being scheduled.
     */
    private boolean menuSelected, photoSelected, resumed, consentRequested,
            scanning, interstitialLoading, transitionPending;

    /**
     * scanDirection uses 0 for not chosen, 1 for left, 2 for right, 3 for far left and 4 for far
     * right. tiltOffset is the signed run of volume presses in extended mode. The four clip
     * indexes each cycle 0, 1, 2 so the matching result clips rotate.
     */
    private int scanDirection, tiltOffset, resetCount, photoStartIndex,
            photoDoneIndex, farLeftIndex, farRightIndex, leftIndex, rightIndex;

    private Toolbar toolbar;
    private SoundPool soundPool;
    private MediaPlayer mediaPlayer;
    private BillingClient billingClient;
    private InterstitialAd interstitialAd;
    private SharedPreferences preferences;
    /**
     * Holds the save, reset and start buttons, which setButtonsEnabled turns on and off together
     * while a scan runs.
     */
    private List<ImageView> actionButtons = new ArrayList<>();
    /**
     * Becomes true once the billing connection reports setup, and purchase queries wait until
     * then.
     */
    private boolean billingReady = false;
    /**
     * Built while the activity is constructed on the main thread, so runnables posted to it from
     * the save worker thread run on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Kept as fields so the worker thread posts fixed instances that only touch the UI once they
     * are back on the main thread.
     */
    private final Runnable saveFailedAction = this::onSaveFailed;
    private final Runnable saveSucceededAction = this::onSaveSucceeded;

    private TextView messageText;
    private View backgroundView, photoGroup;
    private String userName;
    private ImageView rootImage, needle, scannerArm, photoImage, startButton;
    private FrameLayout adContainer;
    private CancellableToast dialog;

    private void releaseSoundPool() {
        try {
            // Nulling the field lets playRecording and onDestroy both call this without releasing
            // the same pool twice.
            if (soundPool != null) {
                soundPool.release();
                soundPool = null;
            }
        } catch (Exception ignored) {
        }
    }

    private AdSize getAdSize() {
        // The adaptive banner API takes a width in dp, so the pixel width is divided by density.
        // For example, 1080 px at density 2.75 gives 392 dp after the cast truncates 392.7.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private int getResourceId(String resourceName, String resourceType) {
        // Looks up a resource by name at run time and returns 0 when no resource has that name and
        // type. Callers use it for the far-left and far-right strings and clips.
        return getResources().getIdentifier(resourceName, resourceType, getPackageName());
    }

    private Uri createScreenshotUri() {
        try {
            // Points at the same screenshot.png in the app's own Pictures folder that
            // saveScreenshotFile writes. createNewFile leaves an existing file in place.
            File screenshotPath =
                    new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString());
            screenshotPath.mkdir();

            File file = new File(screenshotPath, "screenshot.png");
            file.createNewFile();
            String authority = getString(R.string.file_provider);
            // getUriForFile throws when no provider matches the authority, and that ends in the
            // catch below as a null return, which onShareResult reports with a toast.
            return FileProvider.getUriForFile(this, authority, file);
        } catch (Exception e) {
            return null;
        }
    }

    private boolean hasUserName() {
        return userName != null && !userName.isEmpty();
    }

    /**
     * Looks up the views, sizes the polaroid frame and the photo from the screen dimensions and
     * wires the buttons. It must run after setContentView, because every findViewById here depends
     * on the inflated layout.
     */
    private void bindViews() {
        backgroundView = findViewById(R.id.background);
        rootImage = findViewById(R.id.rootLayout);
        adContainer = findViewById(R.id.adContainerView);
        messageText = findViewById(R.id.txtMessage);
        photoGroup = findViewById(R.id.groupPhoto);
        needle = findViewById(R.id.imgNeedle);
        // Keeps the screen on while this view is shown, so it doesn't time out during a scan.
        needle.setKeepScreenOn(true);
        // Posting waits until the needle has been laid out, because before that its width and
        // height are 0 and the pivot would sit at the corner.
        needle.post(this::centerNeedlePivot);
        scannerArm = findViewById(R.id.imgScannerArm);
        // These are the full display sizes from the system resources, not the size of the
        // activity's window.
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        int height = Resources.getSystem().getDisplayMetrics().heightPixels;
        ImageView polaroid = findViewById(R.id.imgPolaroid);
        ViewGroup.LayoutParams polaroidParams = polaroid.getLayoutParams();
        // The frame and the photo each get their width from the screen width with factor 1.5 and
        // their height from the screen height with factor 2.1, through the two DeviceUtils
        // helpers.
        polaroidParams.width = DeviceUtils.polaroidSize(width, 1.5);
        polaroidParams.height = DeviceUtils.polaroidSize(height, 2.1);
        polaroid.setLayoutParams(polaroidParams);
        photoImage = findViewById(R.id.imgPhoto);
        ViewGroup.LayoutParams photoParams = photoImage.getLayoutParams();
        photoParams.width = DeviceUtils.photoSize(width, 1.5);
        photoParams.height = DeviceUtils.photoSize(height, 2.1);
        photoImage.setLayoutParams(photoParams);
        ImageView saveButton = findViewById(R.id.btnSave);
        saveButton.setOnClickListener(this::onSaveClicked);
        ImageView resetButton = findViewById(R.id.btnReset);
        resetButton.setOnClickListener(this::onResetClicked);
        startButton = findViewById(R.id.btnStart);
        startButton.setOnClickListener(this::onStartClicked);
        actionButtons.add(saveButton);
        actionButtons.add(resetButton);
        actionButtons.add(startButton);
        // The install button starts hidden and is shown only when running as an instant app.
        if (DeviceUtils.isInstantApp(this)) {
            ImageView installButton = findViewById(R.id.btnInstall);
            installButton.setVisibility(View.VISIBLE);
            installButton.setOnClickListener(this::onInstallClicked);
        }
    }

    private boolean isActive() {
        // UI work is skipped after onPause or while finishing. This keeps late callbacks from
        // opening dialogs or committing fragments on a screen that is going away.
        return resumed && !isFinishing();
    }

    private void onBillingPurchases(
            BillingResult billingResult,
            List<Purchase> purchases) {
        // Adapts the BillingClient listener signature to the public handler.
        onPurchasesUpdated(billingResult, purchases);
    }

    /**
     * Runs 2 s after onPhotoReady. transitionPending is cleared before the active check, so a
     * later pick can go ahead even if this one arrived while paused.
     */
    private void onPhotoPicked(Uri imageUri) {
        transitionPending = false;
        if (!isActive()) {
            return;
        }
        // With a photo, the group is shown, the start button turns into a scan button and
        // photoSelected arms the next press to scan. A null uri only closes the picker.
        if (imageUri != null) {
            photoGroup.setVisibility(View.VISIBLE);
            startButton.setImageResource(R.drawable.btn_scan);
            playSound(2);
            photoSelected = true;
            showScanTip();
        }
        removeFragment("fragPhotoPicker");
    }

    private void closeVoiceRecorder() {
        // Cleared first, so onRecordingFinished can schedule again even when the fragment isn't
        // removed because the activity is inactive.
        transitionPending = false;
        if (isActive()) {
            removeFragment("fragRecordYourVoice");
        }
    }

    private void centerNeedlePivot() {
        // The pivot sits at the horizontal centre and at height divided by 1.3. For example, a 260
        // px tall needle pivots at y 200, so it swings about a point near its lower end.
        needle.setPivotX(needle.getWidth() / 2.0f);
        needle.setPivotY(needle.getHeight() / 1.3f);
    }

    private void onSaveClicked(View v) {
        // Instant apps can't save. Any earlier toast is cancelled first, so only one is shown at a
        // time.
        if (DeviceUtils.isInstantApp(this)) {
            if (dialog != null) {
                dialog.cancel();
            }
            dialog = new CancellableToast(this, "To save your result please install the game!");
            return;
        }
        // Request code 0 is the save path, which either saves now or waits for the permission
        // answer.
        requestStoragePermission(0);
        playSound(6);
    }

    private void onResetClicked(View v) {
        playSound(5);
        resetScan();
    }

    private void onStartClicked(View v) {
        onScanPressed();
    }

    private void onInstallClicked(View v) {
        onInstallGame();
    }

    private void onSkuDetailsLoaded(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        launchPurchaseFlow(billingResult, skuDetailsList);
    }

    private void onRecordingLoaded(
            int soundId,
            SoundPool soundPool,
            int sampleId,
            int status) {
        // Plays the loaded recording at full volume on both channels with no loop and a rate of
        // 1.6. soundId is the id that load returned, while sampleId and status are not read.
        soundPool.play(soundId, 1, 1, 0, 0, 1.6f);
        // SoundPool gives no callback when playback ends, so a fixed wait leads into the result
        // dialogs instead.
        startResultDelay();
    }

    private void onSoundCompleted(MediaPlayer player) {
        onResultSoundCompleted();
    }

    private void queryPurchases() {
        // Reads the cached in-app purchases synchronously.
        List<Purchase> purchases = billingClient.queryPurchases("inapp").getPurchasesList();
        if (purchases != null) {
            // An empty list means no purchase, so ads come back. A null list, or a first purchase
            // whose first SKU is a different item, leaves the stored state as it is.
            if (purchases.isEmpty()) {
                setPurchaseMade(false);
            } else if (getString(R.string.item_sku).equals(purchases.get(0).getSkus().get(0))) {
                setPurchaseMade(true);
                acknowledgePurchases(purchases);
            }
        }
    }

    /**
     * Runs on a worker thread from saveBitmapAsync and reports back through mainHandler.
     */
    private void saveImageToGallery(String fileName, Bitmap image) {
        try {
            OutputStream fos;
            // From Android 10 the image goes through a MediaStore row in Pictures. Earlier
            // versions write straight to the public Pictures folder, which needs the storage
            // permission that requestStoragePermission asks for.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver resolver = getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName + ".jpg");
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg");
                contentValues.put(
                        MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                Uri imageUri = resolver.insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                // If insert returns null, requireNonNull throws and the failure toast is posted.
                fos = resolver.openOutputStream(Objects.requireNonNull(imageUri));
            } else {
                String imagesDir = Environment.
                        getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
                File imageFile = new File(imagesDir, fileName + ".jpg");
                fos = new FileOutputStream(imageFile);
            }
            // Quality 100 is the highest JPEG quality.
            image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            Objects.requireNonNull(fos).close();
            mainHandler.post(saveSucceededAction);
        } catch (Exception e) {
            mainHandler.post(saveFailedAction);
        }
    }

    /**
     * Each call overwrites screenshot.png in the app's own Pictures folder, and errors are only
     * printed.
     */
    private void saveScreenshotFile(Bitmap bitmap) {
        try {
            File rootDirectory = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            rootDirectory.mkdirs();
            FileOutputStream out = new FileOutputStream(rootDirectory + "/screenshot.png");
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onResultDelayElapsed() {
        // Buttons are re-enabled before the active check, so a scan that ends while paused doesn't
        // leave them disabled.
        scanning = false;
        setButtonsEnabled(true);
        if (!isActive()) {
            return;
        }
        // Every third reset may bring the rating prompt, and otherwise the share dialog opens.
        if (shouldShowRating()) {
            new RatingDialog(this);
        } else {
            new ShareDialog(this);
        }
    }

    private void initAnalytics() {
        // getInstance starts Firebase Analytics for this app, and the returned object isn't kept.
        FirebaseAnalytics.getInstance(this);
    }

    /**
     * Called from the consent callback once the personalization choice is stored. It returns at
     * once after the ad-free purchase.
     */
    private void loadBannerAd() {
        if (preferences.getBoolean("isPurchaseMade", false)) {
            return;
        }
        BaseAdView adView = new AdView(this);
        adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        adContainer.addView(adView);
        AdRequest.Builder adRequestBuilder;
        // The npa extra with value 1 asks AdMob for non-personalized ads.
        if (preferences.getBoolean("non_personalized", false)) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequestBuilder = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras);
        } else {
            adRequestBuilder = new AdRequest.Builder();
        }
        AdRequest adRequest = adRequestBuilder.build();
        // The ad size is set before loadAd, which the ads SDK requires for a banner.
        adView.setAdSize(getAdSize());
        adView.loadAd(adRequest);
    }

    /**
     * interstitialLoading stays true while an ad is held. No second ad is requested until the load
     * fails or the onAdShowedFullScreenContent callback clears both fields.
     */
    private void loadInterstitialAd() {
        // interstitialLoading also stays true while a loaded ad is held, so no second request
        // starts.
        if (interstitialLoading || preferences.getBoolean("isPurchaseMade", false)) {
            return;
        }
        AdRequest.Builder adRequestBuilder;
        if (preferences.getBoolean("non_personalized", false)) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequestBuilder = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras);
        } else {
            adRequestBuilder = new AdRequest.Builder();
        }
        AdRequest adRequest = adRequestBuilder.build();
        // Set before the asynchronous load so that calls made during loading return early.
        interstitialLoading = true;
        InterstitialAd.load(
                this,
                "YOUR_INTERSTITIAL_AD_UNIT_ID",
                adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Clearing both fields lets the next photo pick try again.
                        interstitialAd = null;
                        interstitialLoading = false;
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        // The outer field is set explicitly, because the callback parameter
                        // shadows it.
                        MainActivity.this.interstitialAd = interstitialAd;
                        MainActivity.this.interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Once shown, the ad can't be reused, so it is dropped and the
                                // flag cleared so the next photo pick loads a new one.
                                MainActivity.this.interstitialAd = null;
                                interstitialLoading = false;
                            }
                        });
                    }
                });
    }

    private void startPurchaseFlow() {
        // Asks for the details of the single ad-removal SKU. launchPurchaseFlow opens the purchase
        // screen when the asynchronous answer arrives.
        if (billingClient.isReady()) {
            List<String> skuList = new ArrayList<>();
            skuList.add(getString(R.string.item_sku));
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType("inapp");
            billingClient.querySkuDetailsAsync(
                    params.build(),
                    this::onSkuDetailsLoaded);
        } else {
            // If the client isn't connected, the user is asked to retry and a new client is built
            // and connected.
            showMessage(getString(R.string.unable_to_perfom_action_please_try_again));
            initBillingClient();
        }
    }

    /**
     * Runs when the needle swing ends. It picks the text and colour for scanDirection and prefixes
     * the user's name when one was given. The far variants are found by resource name.
     */
    private void showResultMessage() {
        String message;
        int colorId;
        switch (scanDirection) {
            case 1:
                message =
                        hasUserName() ?
                                userName + getString(R.string.left_message_with_name) :
                                getString(R.string.left_message);
                colorId = R.color.colorLeft;
                break;
            case 2:
                message =
                        hasUserName() ?
                                userName + getString(R.string.right_message_with_name) :
                                getString(R.string.right_message);
                colorId = R.color.colorRight;
                break;
            case 3:
                message =
                        hasUserName() ?
                                userName + getString(getResourceId("far_left_message_with_name", "string")) :
                                getString(R.string.far_left_message);
                colorId = R.color.colorFarLeft;
                break;
            case 4:
                message =
                        hasUserName() ?
                                userName + getString(getResourceId("far_right_message_with_name", "string")) :
                                getString(R.string.far_right_message);
                colorId = R.color.colorFarRight;
                break;
            default:
                scanning = false;
                setButtonsEnabled(true);
                message = "";
                colorId = 0;
                break;
        }
        // playSound(4) reads scanDirection to choose the clip, so it has to run before
        // scanDirection is reset below.
        playSound(4);
        messageText.setText(message);
        messageText.setTextColor(ContextCompat.getColor(this, colorId));
        // Clearing scanDirection lets the next scan draw or set a fresh result, and clearing
        // menuSelected hands the volume keys back to onKeyDown.
        scanDirection = 0;
        menuSelected = false;
    }

    /**
     * Stops any current clip first, so at most one MediaPlayer is held. The types are 0 intro, 1
     * picker opened, 2 photo picked, 3 scan, 4 result, 5 reset and 6 save.
     */
    private void playSound(int type) {
        stopSound();
        int soundRes = 0;
        boolean onCompleteAdded = false;
        switch (type) {
            case 0:
                // The intro clip plays only until the scan tip has been shown once.
                if (!preferences.getBoolean("isPressScanShown", false)) {
                    soundRes = R.raw.intro_1;
                }
                break;
            case 1:
                // The default label shares case 0, so an index outside 0 to 2 plays the first
                // clip.
                switch (photoStartIndex) {
                    default:
                    case 0:
                        soundRes = R.raw.photo_picker_start_1;
                        break;
                    case 1:
                        soundRes = R.raw.photo_picker_start_2;
                        break;
                    case 2:
                        soundRes = R.raw.photo_picker_start_3;
                        break;
                }
                // Steps the index and wraps it at 3. For example, index 2 plays the third clip and
                // wraps back to 0.
                ++photoStartIndex;
                if (photoStartIndex == 3) {
                    photoStartIndex = 0;
                }
                break;
            case 2:
                switch (photoDoneIndex) {
                    default:
                    case 0:
                        soundRes = R.raw.photo_picker_done_1;
                        break;
                    case 1:
                        soundRes = R.raw.photo_picker_done_2;
                        break;
                    case 2:
                        soundRes = R.raw.photo_picker_done_3;
                        break;
                }
                ++photoDoneIndex;
                if (photoDoneIndex == 3) {
                    photoDoneIndex = 0;
                }
                break;
            case 3:
                soundRes = R.raw.scan_sound;
                break;
            case 4:
                // For each side, a stored flag chooses between the user's own recording and the
                // built-in clips. Only the built-in path sets onCompleteAdded, so only those clips
                // end in the result dialogs through onSoundCompleted.
                switch (scanDirection) {
                    case 1:
                        if (!preferences.getBoolean("recordingLeft", false)) {
                            onCompleteAdded = true;
                            switch (leftIndex) {
                                default:
                                case 0:
                                    soundRes = R.raw.left_1;
                                    break;
                                case 1:
                                    soundRes = R.raw.left_2;
                                    break;
                                case 2:
                                    soundRes = R.raw.left_3;
                                    break;
                            }
                            ++leftIndex;
                            if (leftIndex == 3) {
                                leftIndex = 0;
                            }
                        } else {
                            // The recording plays through SoundPool, and soundRes stays 0, so the
                            // MediaPlayer part below is skipped.
                            playRecording("/recordingLeft.3gp");
                        }
                        break;
                    case 2:
                        if (!preferences.getBoolean("recordingRight", false)) {
                            onCompleteAdded = true;
                            switch (rightIndex) {
                                default:
                                case 0:
                                    soundRes = R.raw.right_1;
                                    break;
                                case 1:
                                    soundRes = R.raw.right_2;
                                    break;
                                case 2:
                                    soundRes = R.raw.right_3;
                                    break;
                            }
                            ++rightIndex;
                            if (rightIndex == 3) {
                                rightIndex = 0;
                            }
                        } else {
                            playRecording("/recordingRight.3gp");
                        }
                        break;
                    case 3:
                        if (!preferences.getBoolean("recordingFarLeft", false)) {
                            onCompleteAdded = true;
                            String soundId = "far_left_";
                            switch (farLeftIndex) {
                                default:
                                case 0:
                                    soundId = soundId + "1";
                                    break;
                                case 1:
                                    soundId = soundId + "2";
                                    break;
                                case 2:
                                    soundId = soundId + "3";
                                    break;
                            }
                            ++farLeftIndex;
                            if (farLeftIndex == 3) {
                                farLeftIndex = 0;
                            }
                            // The far clips are looked up by name, such as far_left_2 for index 1,
                            // and a missing name gives 0 and no sound.
                            soundRes = getResourceId(soundId, "raw");
                        } else {
                            playRecording("/recordingFarLeft.3gp");
                        }
                        break;
                    case 4:
                        if (!preferences.getBoolean("recordingFarRight", false)) {
                            onCompleteAdded = true;
                            String soundId = "far_right_";
                            switch (farRightIndex) {
                                default:
                                case 0:
                                    soundId = soundId + "1";
                                    break;
                                case 1:
                                    soundId = soundId + "2";
                                    break;
                                case 2:
                                    soundId = soundId + "3";
                                    break;
                            }
                            ++farRightIndex;
                            if (farRightIndex == 3) {
                                farRightIndex = 0;
                            }
                            soundRes = getResourceId(soundId, "raw");
                        } else {
                            playRecording("/recordingFarRight.3gp");
                        }
                        break;
                }
                break;
            case 5:
                soundRes = R.raw.reset;
                break;
            case 6:
                soundRes = R.raw.save;
                break;
        }
        // A value of 0 means no clip, either because the type chose none or because a name lookup
        // failed.
        if (soundRes > 0) {
            // create returns null when the player can't be set up, and nothing plays then.
            mediaPlayer = MediaPlayer.create(this, soundRes);
            if (mediaPlayer != null) {
                if (onCompleteAdded) {
                    mediaPlayer.setOnCompletionListener(this::onSoundCompleted);
                }
                mediaPlayer.start();
            }
        }
    }

    private void launchPurchaseFlow(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        // Only an OK query goes further. Other codes and a null list return without a message.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            return;
        }
        if (skuDetailsList != null) {
            if (skuDetailsList.isEmpty()) {
                showMessage("Error - please try again.");
            } else {
                // The flow is launched for the first SKU, the only one that was requested.
                BillingFlowParams flowParams =
                        BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetailsList.get(0))
                                .build();
                billingClient.launchBillingFlow(this, flowParams);
            }
        }
    }

    private void queryPurchasesIfReady() {
        // Waits until the connection has reported setup, because querying earlier has no client to
        // ask.
        if (!billingReady) {
            return;
        }
        try {
            // Posting runs the query on a later pass of the current thread's looper. A thread
            // without a looper makes the Handler constructor throw, which is caught here.
            new Handler().post(this::queryPurchases);
        } catch (Exception ignored) {
        }
    }

    // Removes the fragment with the given tag, if it is attached
    private void removeFragment(String name) {
        // Skipped when not active, because a fragment commit after the state has been saved
        // throws.
        if (isActive()) {
            Fragment fragment = getSupportFragmentManager()
                            .findFragmentByTag(name);
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            }
        }
    }

    /**
     * Rotates the needle to an absolute angle over 3 s. resetScan sets it back to 0.
     * The result message appears only when the swing ends.
     */
    private void rotateNeedle(float degrees) {
        // With a single value, the animator starts from the needle's current rotation, which is 0
        // after resetScan.
        ObjectAnimator needleAnimation = ObjectAnimator
                .ofFloat(needle, "rotation", degrees)
                .setDuration(3000);
        needleAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                showResultMessage();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        needleAnimation.start();
    }

    private void saveBitmapAsync(Bitmap bitmap, String title) {
        // Each save gets a new thread, so the JPEG encoding stays off the UI thread.
        new Thread(() -> saveImageToGallery(title, bitmap)).start();
    }

    private void saveScreenshotAsync() {
        try {
            // The view is drawn on the calling thread, and only the PNG write moves to the new
            // thread.
            Bitmap bitmap = captureResultBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                new Thread(() -> saveScreenshotFile(bitmap)).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The name is the app name plus the localized date and time, with any '/' turned into '-' so
     * it stays one file name, and ".jpg" is added when writing.
     */
    private void saveResultImage() {
        try {
            // The bitmap is captured now, while the result is still on screen, and written in the
            // background.
            Bitmap bitmap = captureResultBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                DateFormat dateFormat = DateFormat.getDateTimeInstance();
                String time = dateFormat.format(new Date()).replace('/', '-');
                String fileName = getString(R.string.app_name) + " " + time;
                saveBitmapAsync(bitmap, fileName);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Hides or shows the banner area and stores the flag that the ad loaders read. When set to not
     * purchased, the acknowledgement flag is cleared, so a later purchase gets acknowledged again.
     */
    private void setPurchaseMade(boolean purchaseMade) {
        @SuppressLint("CommitPrefEdits") SharedPreferences.Editor editor = preferences.edit();
        if (purchaseMade) {
            adContainer.setVisibility(FrameLayout.GONE);
        } else {
            adContainer.setVisibility(FrameLayout.VISIBLE);
            editor.putBoolean("isPurchaseAcknowledged", false);
        }
        editor.putBoolean("isPurchaseMade", purchaseMade);
        editor.apply();
    }

    /**
     * resetCount grows on each resetScan and is kept only in memory. The rating prompt therefore
     * comes on every third reset (3, 6, 9 …) of this activity instance, provided the device is
     * online, the app isn't rated yet and it isn't an instant app.
     */
    private boolean shouldShowRating() {
        return NetworkUtils.isConnected(this) &&
                (resetCount != 0) &&
                (resetCount % 3 == 0) &&
                !preferences.getBoolean("isRated", false) &&
                !DeviceUtils.isInstantApp(this);
    }

    private void onResultSoundCompleted() {
        // The same end-of-result steps as onResultDelayElapsed, reached through the MediaPlayer
        // completion for built-in clips.
        scanning = false;
        setButtonsEnabled(true);
        if (!isActive()) {
            return;
        }
        if (shouldShowRating()) {
            new RatingDialog(this);
        } else {
            new ShareDialog(this);
        }
    }

    /**
     * Skipped once acknowledged or while offline. The flag is set only when acknowledgeListener
     * sees OK, so a failed attempt is retried on the next purchase query.
     */
    private void acknowledgePurchases(List<Purchase> purchases) {
        if (preferences.getBoolean("isPurchaseAcknowledged", false)
                || !NetworkUtils.isConnected(this)) {
            return;
        }
        // Each purchase token is acknowledged in its own call, and all answers go to the shared
        // acknowledgeListener.
        for (Purchase purchase : purchases) {
            String token = purchase.getPurchaseToken();
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(token)
                            .build();
            billingClient.acknowledgePurchase(
                    acknowledgePurchaseParams,
                    acknowledgeListener);
        }
    }

    private void startResultDelay() {
        try {
            // Waits 5 s after a recording starts, then runs the end-of-result steps. The Handler
            // is bound to the calling thread's looper.
            new Handler().postDelayed(this::onResultDelayElapsed, 5000);
        } catch (Exception ignored) {
        }
    }

    private void chooseScanResult() {
        // A direction already set by the keys, the menu or the first-run tip is kept. Only 0 leads
        // to a draw.
        if (scanDirection == 0) {
            Random random = new Random();
            if (DeviceUtils.isExtendedMode()) {
                // Extended mode draws 1 to 4 evenly. Otherwise, with date mode on and a special
                // date reached, the result is forced to right, and in all other cases it is left
                // or right at random.
                scanDirection = random.nextInt(4) + 1;
            } else if (DeviceUtils.isDateModeEnabled() && isDateReached()) {
                scanDirection = 2;
            } else {
                scanDirection = random.nextInt(2) + 1;
            }
        }
        // Turns the arm image back from the lit version set when the scan started.
        scannerArm.setImageResource(R.drawable.scanner_arm);
        float degrees = 0;
        switch (scanDirection) {
            case 1:
                // Normal mode swings 25 degrees to either side. Extended mode uses 10 degrees for
                // the near results and 35 for the far ones.
                degrees = DeviceUtils.isExtendedMode() ? -10 : -25;
                break;
            case 2:
                degrees = DeviceUtils.isExtendedMode() ? 10 : 25;
                break;
            case 3:
                degrees = -35;
                break;
            case 4:
                degrees = 35;
                break;
            default:
                scanning = false;
                setButtonsEnabled(true);
                return;
        }
        rotateNeedle(degrees);
    }

    private void onSaveFailed() {
        // Posted from the save thread, so the toast is shown only if the screen is still active
        // when the post runs.
        if (isActive()) {
            DeviceUtils.showToast(this, "Error! Not Saved");
        }
    }

    private void showScanTip() {
        // Runs only on the first photo pick, tracked by a stored flag.
        if (!preferences.getBoolean("isPressScanShown", false)) {
            showMessage(getString(R.string.scan_msg));
            @SuppressLint("CommitPrefEdits") SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("isPressScanShown", true);
            editor.apply();
            // On that first scan, an unset direction is preset to right, or to far right in
            // extended mode.
            if (scanDirection == 0) {
                scanDirection = DeviceUtils.isExtendedMode() ? 4 : 2;
            }
        }
    }

    private void showMessage(String message) {
        // The dialog is skipped while paused or finishing.
        if (isActive()) {
            new MessageDialog(this, message);
        }
    }

    private boolean checkInternet() {
        // Returns false and shows the no-internet message when offline, so menu actions that need
        // the network stop there.
        if (NetworkUtils.isConnected(this)) {
            return true;
        }
        showMessage(getString(R.string.no_internet_msg));
        return false;
    }

    private void onSaveSucceeded() {
        if (isActive()) {
            DeviceUtils.showToast(this, "Saved To Pictures");
        }
    }

    private void requestConsent() {
        // onStart calls this every time, and the flag limits it to one request per activity
        // instance. It is cleared on failure or while finishing, so the next onStart asks again.
        if (consentRequested) {
            return;
        }
        consentRequested = true;
        ConsentInformation consentInformation =
                ConsentInformation.getInstance(this);
        String[] publisherIds = {getString(R.string.gdpr_id)};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                if (isFinishing()) {
                    consentRequested = false;
                    return;
                }
                // When isRequestLocationInEeaOrUnknown() is true, ads are requested non-personalized and analytics isn't
                // started. Only the other branch calls initAnalytics.
                if (consentInformation.isRequestLocationInEeaOrUnknown()) {
                    @SuppressLint("CommitPrefEdits") SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("inEU", true);
                    editor.putBoolean("non_personalized", true);
                    editor.apply();
                    loadBannerAd();
                } else {
                    @SuppressLint("CommitPrefEdits") SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("inEU", false);
                    editor.putBoolean("non_personalized", false);
                    editor.apply();
                    loadBannerAd();
                    initAnalytics();
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                consentRequested = false;
            }
        });
    }

    private void startBillingConnection() {
        // billingReady is set on any setup result, and the purchase query then runs at once.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                billingReady = true;
                queryPurchasesIfReady();
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Only request code 0 (save) is mapped. If the permission is missing below Android 10, the
     * system dialog opens and onRequestPermissionsResult resumes the save. Otherwise the save
     * starts now.
     */
    private void requestStoragePermission(int requestCode) {
        // Request code 0 maps to the storage write permission.
        String permission = "";
        switch (requestCode) {
            case 0:
                permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                break;
        }
        // From Android 10 the save goes through MediaStore, which needs no permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && ContextCompat.checkSelfPermission(this, permission) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        } else {
            if (requestCode == 0) {
                saveResultImage();
            }
        }
    }

    private void showHowToPlay() {
        // Shown once per install, tracked by the HOW_TO_PLAY_CHECKED_2 flag, and only while
        // active.
        if (!preferences.getBoolean("HOW_TO_PLAY_CHECKED_2", false) && isActive()) {
            new HowToPlayDialog(this);
            playSound(0);
            @SuppressLint("CommitPrefEdits") SharedPreferences.Editor preferencesEditor = preferences.edit();
            preferencesEditor.putBoolean("HOW_TO_PLAY_CHECKED_2", true);
            preferencesEditor.apply();
        }
    }

    private void initBillingClient() {
        // Pending purchases are enabled when the client is built. Purchase updates reach
        // onPurchasesUpdated through onBillingPurchases.
        billingClient =
                BillingClient.newBuilder(this)
                        .enablePendingPurchases()
                        .setListener(this::onBillingPurchases)
                        .build();
        startBillingConnection();
    }

    private void animateScannerArm() {
        // Moves the arm down by the root image's height divided by 1.2 over 5 s. For example, a
        // height of 1200 px gives 1000 px.
        ObjectAnimator armAnimation = ObjectAnimator
                .ofFloat(scannerArm, "translationY", rootImage.getHeight() / 1.2f)
                .setDuration(5000);
        armAnimation.setRepeatMode(ObjectAnimator.REVERSE);
        // REVERSE with one repeat plays the move down and then back up, so the sweep takes 10 s,
        // and the volume keys can set the result during that time.
        armAnimation.setRepeatCount(1);
        armAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Showing the needle also ends volume-key input, because onKeyDown returns early
                // once it is visible.
                needle.setVisibility(View.VISIBLE);
                // Choose the scan result and swing the needle
                chooseScanResult();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        armAnimation.start();
    }

    private void setButtonsEnabled(boolean enabled) {
        for (ImageView button : actionButtons) {
            button.setEnabled(enabled);
        }
    }

    private void stopSound() {
        try {
            // Releasing frees the player's resources, and nulling lets the next playSound build a
            // new one.
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception ignored) {
        }
    }

    public Bitmap captureResultBitmap() {
        // Draws the background view into a new ARGB_8888 bitmap of the same size. A view that
        // isn't laid out yet has size 0, which makes createBitmap throw, and the callers catch
        // that.
        Bitmap b =
                Bitmap.createBitmap(
                        backgroundView.getWidth(),
                        backgroundView.getHeight(),
                        Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        backgroundView.draw(c);
        return b;
    }

    @Override
    public void onShareResult() {
        // The screenshot is written before the instant-app check, so instant apps also store the
        // file even though they don't share.
        saveScreenshotAsync();

        if (DeviceUtils.isInstantApp(this)) {
            if (dialog != null) dialog.cancel();
            dialog = new CancellableToast(this, "To share your results please install the game!");
            return;
        }

        // A null uri means the file or provider step failed, and the error toast is shown instead
        // of the chooser.
        Uri screenshotUri = createScreenshotUri();
        if (screenshotUri != null) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("image/png");
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "title");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            // The content uri goes out as the stream extra of an image/png send, and the system
            // chooser lets the user pick the target.
            sendIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
            startActivity(Intent.createChooser(sendIntent, "Share Image"));
        } else {
            if (isActive())
                DeviceUtils.showToast(this, "Error! Unable To Share Result");
        }
    }

    // Start button
    public void onScanPressed() {
        // A press does one of two things. With a photo picked it starts the scan. Without one it
        // resets the board and opens the photo picker.
        if (photoSelected) {
            setButtonsEnabled(false);
            // The tilt count starts at 0 for each scan, so volume presses from an earlier scan
            // don't carry over.
            tiltOffset = 0;
            photoSelected = false;
            scanning = true;
            startButton.setImageResource(R.drawable.btn_start);
            scannerArm.setImageResource(R.drawable.scanner_arm_lit);
            // The needle stays hidden until the arm finishes, which keeps the volume keys able to
            // steer the result.
            needle.setVisibility(View.INVISIBLE);

            animateScannerArm();
            playSound(3);
        } else {
            // At start reset values
            resetScan();
            playSound(1);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frag_container, PhotoPickerFragment.newInstance(), "fragPhotoPicker")
                    .commit();
        }
    }

    @Override
    public void onIntroFinished() {
        // The overflow menu is opened once, after the first intro, so the menu options can be
        // seen.
        if (!preferences.getBoolean("IsFirstGo", false)) {
            toolbar.showOverflowMenu();
            @SuppressLint("CommitPrefEdits") SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("IsFirstGo", true);
            editor.apply();
        }
    }

    /**
     * Plays a user recording from app-private storage. fileName must start with '/' because it is
     * appended to getFilesDir(). The previous pool is released first. load is asynchronous, so
     * playback starts in the load-complete listener.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void playRecording(String fileName) {
        // Releases any earlier pool, so only one recording's pool is held.
        releaseSoundPool();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            soundPool =
                    new SoundPool.Builder()
                            .setAudioAttributes(
                                    new AudioAttributes.Builder()
                                            .setUsage(AudioAttributes.USAGE_GAME)
                                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                            .build())
                            .build();
        } else {
            // Before Lollipop, the older constructor is used with up to 5 streams on the music
            // stream.
            soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        }
        // For example, "/recordingLeft.3gp" becomes that file inside getFilesDir().
        int soundId = soundPool.load(getFilesDir() + fileName, 0);
        soundPool.setOnLoadCompleteListener((SoundPool soundPool, int sampleId, int status) ->
                onRecordingLoaded(soundId, soundPool, sampleId, status));
    }

    @Override
    public void onRecordingFinished() {
        // Ignores repeat callbacks until the scheduled close has run and cleared the flag.
        if (transitionPending) {
            return;
        }
        transitionPending = true;
        try {
            // The recorder fragment is removed 2 s after recording ends.
            new Handler().postDelayed(this::closeVoiceRecorder, 2000);
        } catch (Exception ignored) {
        }
    }

    private final AcknowledgePurchaseResponseListener acknowledgeListener =
            billingResult -> {
                // Only an OK answer stores the acknowledged flag. Any other code leaves it false,
                // so the next purchase query tries again.
                int billingResponseCode = billingResult.getResponseCode();
                if (billingResponseCode == BillingClient.BillingResponseCode.OK) {
                    @SuppressLint("CommitPrefEdits")
                    SharedPreferences.Editor preferencesEditor = preferences.edit();
                    preferencesEditor.putBoolean("isPurchaseAcknowledged", true);
                    preferencesEditor.apply();
                }
            };

    public void onPurchasesUpdated(
            BillingResult billingResult,
            List<Purchase> purchases) {
        // An OK answer with a purchase list marks the purchase as made and acknowledges it. A user
        // cancel shows nothing.
        int billingResponseCode = billingResult.getResponseCode();
        if (billingResponseCode == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            setPurchaseMade(true);
            acknowledgePurchases(purchases);
        } else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
            int messageId;
            // An already-owned item is treated as purchased, and its purchases are acknowledged
            // when a list came with the answer.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                setPurchaseMade(true);
                if (purchases != null)
                    acknowledgePurchases(purchases);
                messageId = R.string.already_purchased;
            } else {
                messageId = R.string.error_please_try_again;
            }
            showMessage(getString(messageId));
        }
    }

    @Override
    public void onRateApp() {
        // The rated flag is stored before the store page opens, so the rating prompt stops even if
        // opening the page fails.
        @SuppressLint("CommitPrefEdits") SharedPreferences.Editor preferenceEditor = preferences.edit();
        preferenceEditor.putBoolean("isRated", true);
        preferenceEditor.apply();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getString(R.string.rate_address)));
            startActivity(intent);
        } catch (
                ActivityNotFoundException e) {
            if (isActive())
                DeviceUtils.showToast(this, "Error! Unable to open");
        }
    }

    public void resetScan() {
        // Clears the message, the photo and the needle angle and disarms the scan. scanDirection
        // and scanning are left unchanged.
        startButton.setImageResource(R.drawable.btn_start);
        messageText.setText("");
        photoGroup.setVisibility(View.INVISIBLE);
        photoImage.setImageBitmap(null);
        needle.setRotation(0);
        // Counted only in memory for shouldShowRating.
        resetCount++;
        photoSelected = false;
    }

    @Override
    public void onInstallGame() {
        if (!NetworkUtils.isConnected(this)) {
            showMessage(getString(R.string.no_internet_msg));
            return;
        }
        Intent intent =
                new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.default_url)))
                        .addCategory(Intent.CATEGORY_BROWSABLE);
        // Opens the instant-app install prompt with request code 7 and the given referrer string.
        // It needs a network connection, which is checked above.
        InstantApps.showInstallPrompt(this, intent, 7, "InstallApiActivity");
    }

    @Override
    public void onPhotoReady(Uri imageUri, String firstName) {
        // Ignores further callbacks until the delayed onPhotoPicked has cleared the flag.
        if (transitionPending) {
            return;
        }
        transitionPending = true;
        userName = firstName;
        try {
            // The board updates 2 s later in onPhotoPicked, which also receives a null uri.
            new Handler().postDelayed(() -> onPhotoPicked(imageUri), 2000);
            if (imageUri != null) {
                // Disk and memory caching are both skipped, so picking the same uri again loads
                // the image afresh.
                RequestOptions options = new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true);
                Glide.with(this)
                        .load(imageUri)
                        .apply(options)
                        .error(R.drawable.broken_image)
                        .into(photoImage);
                // An interstitial is preloaded for each picked photo, so one may be held by the
                // time showInterstitial is called.
                loadInterstitialAd();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // preferences is assigned before the billing connection starts, because the billing
        // callbacks read it.
        preferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        bindViews();
        initBillingClient();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * While a scan runs and no direction came from the menu, every key is consumed here. The
     * volume doesn't change and the back key does nothing. Volume down picks left and volume up
     * picks right, until the needle swings. In extended mode, a second press in the same
     * direction moves on to far left (3) or far right (4).
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Menu choices win over the keys, and outside a scan the keys keep their normal behaviour.
        if (!scanning || menuSelected) {
            return super.onKeyDown(keyCode, event);
        }
        // The needle shows once chooseScanResult has fixed its angle, so the side can't change.
        if (needle.getVisibility() == View.VISIBLE) {
            return true;
        }
        // In extended mode, a press in the other direction first zeroes the count. For example,
        // down then down gives -1 and then -2, which is left and then far left, and a following up
        // press gives +1, which is right.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (DeviceUtils.isExtendedMode()) {
                if (tiltOffset > 0) {
                    tiltOffset = 0;
                }
                tiltOffset -= 1;
                if (tiltOffset == 0) {
                    scanDirection = 0;
                } else {
                    scanDirection = tiltOffset < -1 ? 3 : 1;
                }
            } else {
                scanDirection = 1;
            }
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (DeviceUtils.isExtendedMode()) {
                if (tiltOffset < 0) {
                    tiltOffset = 0;
                }
                tiltOffset += 1;
                if (tiltOffset == 0) {
                    scanDirection = 0;
                } else {
                    scanDirection = tiltOffset > 1 ? 4 : 2;
                }
            } else {
                scanDirection = 2;
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The direction items can be used at any time, and they take effect the next time
        // chooseScanResult runs.
        switch (item.getItemId()) {
            case R.id.go_left:
                scanDirection = 1;
                menuSelected = true;
                break;
            case R.id.go_right:
                scanDirection = 2;
                menuSelected = true;
                break;
            case R.id.go_far_left:
                scanDirection = 3;
                menuSelected = true;
                break;
            case R.id.go_far_right:
                scanDirection = 4;
                menuSelected = true;
                break;
            case R.id.record_your_voice:
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.frag_container, RecordVoiceFragment.newInstance(), "fragRecordYourVoice")
                        .commit();
                break;
            case R.id.remove_adverts:
                // Buying and the links below check for a connection first and show a message when
                // offline.
                if (checkInternet()) {
                    startPurchaseFlow();
                }
                break;
            case R.id.privacy_policy:
                if (checkInternet()) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(getString(R.string.privacy_policy_url)));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        if (isActive())
                            DeviceUtils.showToast(this, "Error! Unable to show");
                    }
                }
                break;
            case R.id.share_this_app:
                if (checkInternet()) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    // This flag clears the chooser out of the task if the task is reset.
                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    shareIntent.putExtra(
                            Intent.EXTRA_SUBJECT,
                            "Try '" + getString(R.string.app_name) + "' Android app.");
                    shareIntent.putExtra(
                            Intent.EXTRA_TEXT,
                            getString(R.string.store_address) + " ");
                    startActivity(Intent.createChooser(shareIntent, "Share this app!"));
                }
                break;
        }
        // The superclass still gets every item, and its return value is passed back.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // From here on, isActive is false, so delayed callbacks skip their UI work.
        resumed = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Voice recording and the far directions are offered only in extended mode.
        menu.findItem(R.id.record_your_voice).setVisible(DeviceUtils.isExtendedMode());
        menu.findItem(R.id.go_far_left).setVisible(DeviceUtils.isExtendedMode());
        menu.findItem(R.id.go_far_right).setVisible(DeviceUtils.isExtendedMode());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults);
        // Only a granted answer to request code 0 resumes the save. A denial does nothing.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && requestCode == 0) {
            saveResultImage();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // Purchases are checked again on each resume once billing is ready, which picks up
        // purchases made away from this screen.
        queryPurchasesIfReady();
    }

    @Override
    public void onStart() {
        super.onStart();
        // resumed is already set here, so the how-to-play dialog passes isActive before onResume
        // runs.
        resumed = true;
        requestConsent();
        showHowToPlay();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops and releases the MediaPlayer. The SoundPool is kept until onDestroy.
        stopSound();
    }

    @Override
    protected void onDestroy() {
        releaseSoundPool();
        super.onDestroy();
    }

    @Override
    public void showInterstitial() {
        // Nothing is shown after the ad-free purchase, and nothing happens when no ad is held.
        if (preferences.getBoolean("isPurchaseMade", false)) {
            return;
        }
        if (interstitialAd != null) {
            interstitialAd.show(this);
        }
    }

    /**
     * Holds the parts of a signed time difference. Java's remainder keeps the sign of the
     * dividend, so every part shares the sign of the difference. For example, -90 minutes gives 0
     * days, -1 hour, -30 minutes and 0 seconds.
     */
    public static class TimeLeft {
        private long days;
        private long hours;
        private long minutes;
        private long seconds;

        TimeLeft(long days, long hours, long minutes, long seconds) {
            this.days = days;
            this.hours = hours;
            this.minutes = minutes;
            this.seconds = seconds;
        }

        public long getDays() {
            return days;
        }

        public long getHours() {
            return hours;
        }

        public long getMinutes() {
            return minutes;
        }

        public long getSeconds() {
            return seconds;
        }

    }

    public boolean isDateReached() {
        // SpecialDates.dates must have at least one entry, because index 0 is read first.
        TimeLeft timeUntil = timeUntil(new Date(SpecialDates.dates[0]));
        int n = 0;
        // Skip dates that have already passed
        while (timeUntil.days < 0L && n < SpecialDates.dates.length) {
            timeUntil = timeUntil(new Date(SpecialDates.dates[n]));
            n++;
        }
        // True when the date passed less than a day ago or is less than one second ahead. For
        // example, 3 h past gives 0 days and -3 hours, which is true, while 2 h ahead gives +2
        // hours, which is false.
        return timeUntil.days == 0 && timeUntil.hours <= 0 && timeUntil.minutes <= 0 && timeUntil.seconds <= 0;
    }

    /**
     * Splits the time from now until the given date into whole days, hours, minutes and seconds.
     * For a past date the difference is negative, and so is each part.
     */
    public static TimeLeft timeUntil(Date futureDate) {
        long now = new Date().getTime();
        long diff = futureDate.getTime() - now;
        long days = diff / DateUtils.DAY_IN_MILLIS;
        long hours = diff % DateUtils.DAY_IN_MILLIS / DateUtils.HOUR_IN_MILLIS;
        long minutes = diff % DateUtils.HOUR_IN_MILLIS / DateUtils.MINUTE_IN_MILLIS;
        long seconds = diff % DateUtils.MINUTE_IN_MILLIS / DateUtils.SECOND_IN_MILLIS;
        return new TimeLeft(days, hours, minutes, seconds);
    }
}
