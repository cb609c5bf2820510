/*
 * Robolectric tests that drive MainActivity through its screens as a user would: launch, the photo
 * picker, scans steered by menu items or volume keys, saving, sharing, rating, billing, voice
 * recording and the instant-app path. The helpers wrap the main looper: idle runs posted work, and
 * advance moves the fake clock so that timed animations and delayed hand-overs finish. State
 * shared across tests lives in the "MyPreferences" SharedPreferences, in DeviceUtils' static mode
 * flags and in SpecialDates.dates; tests set it before launching and reset or restore it
 * afterwards. field reads private members by reflection so tests can check ad, billing and sound
 * objects.
 */
package com.synolio.basescanner.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdView;
import com.synolio.hotometerfree.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;

import app.flags.FeatureFlag;
import utils.DeviceUtils;
import utils.SpecialDates;

/** The app's jobs, run from MainActivity's start as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tests seed the activity's flags, such as the intro already seen, and read back the flags it
     * writes through this file name.
     */
    private final SharedPreferences preferences = app.getSharedPreferences("MyPreferences", 0);
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Every raw resource is registered with ShadowMediaPlayer with a 100 ms duration, so
        // MediaPlayer can prepare any sound the activity picks; playing() then tells which one it
        // was.
        for (Field raw : R.raw.class.getFields()) {
            ShadowMediaPlayer.addMediaInfo(sound(raw.getInt(null)),
                    new ShadowMediaPlayer.MediaInfo(100, 0));
        }
        // Android 13 and up grant an app that targets them no legacy storage permission.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // FileProvider keeps the roots it found, and each test has its own files folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void resetModes() {
        // The mode flags are public statics that outlive a test, so any test that switches a mode
        // on is undone here.
        DeviceUtils.extendedMode = new FeatureFlag(false);
        DeviceUtils.dateMode = new FeatureFlag(false);
    }

    // ---- helpers

    private DataSource sound(int res) {
        // Builds an android.resource URI from the resource id, the same form registered in setUp,
        // so the data sources compare equal.
        return DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + res);
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's own class, not its superclasses, so the field
        // must be declared on that exact class.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        // The unchecked cast lets callers assign the value to any type; a wrong type fails at the
        // caller's assignment with a ClassCastException.
        return (T) field.get(owner);
    }

    private DataSource playing() throws Exception {
        // Reads the data source of the activity's current mediaPlayer, which shows which sound
        // resource was set last.
        return shadowOf((MediaPlayer) field(activity, "mediaPlayer")).getDataSource();
    }

    /** Starts the app past its first-launch intro and scan tip. */
    private void launchKnownUser() {
        // commit, not apply, writes synchronously, so the flags are on disk before the activity
        // reads them at launch.
        preferences.edit().putBoolean("HOW_TO_PLAY_CHECKED_2", true)
                .putBoolean("isPressScanShown", true).commit();
        launch();
    }

    private void launch() {
        // setup runs create, start, post-create, resume and visible in that order.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    static void idle() {
        // Runs every task already due on the main looper without moving the clock.
        shadowOf(getMainLooper()).idle();
    }

    static void advance(long millis) {
        // Moves the clock and runs the tasks that fall due in that span, which lets delayed posts
        // and animations finish.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    private void menu(int id) {
        ((Toolbar) view(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    static String dialogMessage() {
        // Reads the most recent AlertDialog shown by anyone, so it also sees dialogs built from
        // the activity's listeners.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void pressDialog(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    private Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private View picker(int id) {
        // The picker fragment is found by its tag, and its views are looked up inside its own
        // view.
        return fragment("fragPhotoPicker").requireView().findViewById(id);
    }

    private Uri photoFile() throws Exception {
        File file = new File(app.getCacheDir(), "photo.jpg");
        // The file is left empty; the asserts that follow only check which views show.
        new FileOutputStream(file).close();
        return Uri.fromFile(file);
    }

    /** Start, Choose Photo from the gallery, a name, Done, and the 2 s hand-over. */
    private void pickPhoto(String name) throws Exception {
        click(R.id.btnStart);
        picker(R.id.btnPhotoAlbum).performClick();
        // getNextStartedActivityForResult takes the intent off the queue, and receiveResult feeds
        // the picked URI back through onActivityResult.
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().setData(photoFile()));
        ((EditText) picker(R.id.edtAddName)).setText(name);
        picker(R.id.btnDone).performClick();
        // 2000 ms covers the delay before the picker fragment is removed.
        advance(2000);
    }

    /** Start with a photo, volume keys during the arm sweep, and the scan to its end. */
    private void scan(int... keys) {
        view(R.id.btnStart).performClick();
        for (int key : keys) {
            // Keys go straight to onKeyDown while the arm sweep runs, before the clock moves.
            activity.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        // 13.2 s runs the scan to its end: at 13 s the result shows, and 200 ms later the start
        // button comes back, as the swing test traces.
        advance(13_200);
    }

    private String message() {
        return ((TextView) view(R.id.txtMessage)).getText().toString();
    }

    private void setOnline(boolean online) {
        // A null active network makes NetworkUtils.isConnected false, and the CONNECTED Wi-Fi info
        // makes it true.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void makeInstantApp(Context context) throws Exception {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), 0);
        // The instant flag on the installed package is what PackageManager.isInstantApp reports,
        // so DeviceUtils.isInstantApp holds on Android O and up.
        info.applicationInfo.privateFlags |= ApplicationInfo.PRIVATE_FLAG_INSTANT;
        shadowOf(packageManager).installPackage(info);
    }

    // ---- jobs

    @Test
    public void launchShowsIntroThenOverflowMenuLoadsBannerAndStaysUnpaid() throws Exception {
        launch();
        // On a first launch the intro sound plays and the how-to-play dialog is the latest alert.
        assertEquals(sound(R.raw.intro_1), playing());
        AlertDialog intro = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("How to play", shadowOf(intro).getTitle().toString());
        // Pressing OK dismisses it, and through HowToPlayDialog's listener this opens the overflow
        // menu and stores IsFirstGo.
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(((Toolbar) view(R.id.toolbar)).isOverflowMenuShowing());
        assertTrue(preferences.getBoolean("IsFirstGo", false));

        // After the intro, the banner ad is the container's only child and no purchase is
        // recorded.
        assertTrue(preferences.getBoolean("non_personalized", false));
        ViewGroup banner = (ViewGroup) view(R.id.adContainerView);
        assertEquals(1, banner.getChildCount());
        assertTrue(banner.getChildAt(0) instanceof AdView);
        assertEquals(View.VISIBLE, view(R.id.adContainerView).getVisibility());
        assertFalse(preferences.getBoolean("isPurchaseMade", false));

        // A second launch shows no new intro: the latest dialog is still the same object.
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertSame(intro, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void pickPhotoHandsPhotoAndNameToMainScreenThenShowsScanTipOnce() throws Exception {
        // Only the intro flag is set, so the scan tip still shows after the first pick.
        preferences.edit().putBoolean("HOW_TO_PLAY_CHECKED_2", true).commit();
        launch();
        click(R.id.btnStart);
        assertNotNull(fragment("fragPhotoPicker"));
        assertEquals(sound(R.raw.photo_picker_start_1), playing());

        picker(R.id.btnPhotoAlbum).performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().setData(photoFile()));
        assertEquals(View.VISIBLE, picker(R.id.imgPhoto).getVisibility());
        assertEquals(View.INVISIBLE, picker(R.id.btnPhotoAlbum).getVisibility());
        ((EditText) picker(R.id.edtAddName)).setText("Ann");
        picker(R.id.btnDone).performClick();
        idle();
        // Done loads the interstitial at once, while the picker stays until the 2 s hand-over
        // below.
        assertNotNull(field(activity, "interstitialAd"));
        assertNotNull(fragment("fragPhotoPicker"));

        advance(2000);
        assertNull(fragment("fragPhotoPicker"));
        assertEquals(View.VISIBLE, view(R.id.groupPhoto).getVisibility());
        assertEquals(sound(R.raw.photo_picker_done_1), playing());
        assertEquals(activity.getString(R.string.scan_msg), dialogMessage());

        // The tip's scan is right; the next tip is not shown again.
        scan();
        // With a name, the message is the name followed by the with-name string.
        assertEquals("Ann" + activity.getString(R.string.right_message_with_name), message());
        pickPhoto("Ann");
        assertFalse(dialogMessage().equals(activity.getString(R.string.scan_msg)));
    }

    @Test
    public void takePhotoCapturesIntoImageJpgThroughFileProviderOrSaysNoCamera() throws Exception {
        launchKnownUser();
        click(R.id.btnStart);
        // With no camera feature, the tap gives the no-camera message before any permission
        // request or intent.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        picker(R.id.btnTakePhoto).performClick();
        idle();
        assertTrue(dialogMessage().contains("no camera detected"));

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // With no camera app, the buttons stay usable.
        picker(R.id.btnTakePhoto).performClick();
        assertTrue(picker(R.id.btnPhotoAlbum).isEnabled());
        android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
        camera.isDefault = true;
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // With a camera app resolvable but the permission denied, the tap requests CAMERA first;
        // granting it through the fragment's callback then starts the capture intent.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        picker(R.id.btnTakePhoto).performClick();
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        fragment("fragPhotoPicker").onRequestPermissionsResult(0,
                new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The output URI comes from FileProvider under the app's authority, and image.jpg is
        // created in external Pictures before the camera app runs.
        Uri output = capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        assertEquals(activity.getString(R.string.file_provider), output.getAuthority());
        assertTrue(new File(activity.getExternalFilesDir("Pictures"), "image.jpg").exists());
        // RESULT_OK with null data is the camera's usual reply, since the photo is already in the
        // file named by EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        idle();
        assertEquals(View.VISIBLE, picker(R.id.imgPolaroid).getVisibility());
        assertEquals(View.VISIBLE, picker(R.id.imgPhoto).getVisibility());
    }

    @Test
    public void doneWithoutPhotoWarnsOnceThenGoesOn() {
        launchKnownUser();
        click(R.id.btnStart);
        // The first Done without a photo or name only warns; the second goes on, closes the picker
        // and leaves the photo group hidden.
        picker(R.id.btnDone).performClick();
        idle();
        assertEquals(activity.getString(R.string.no_photo_message_no_name), dialogMessage());
        picker(R.id.btnDone).performClick();
        advance(2000);
        assertNull(fragment("fragPhotoPicker"));
        assertEquals(View.INVISIBLE, view(R.id.groupPhoto).getVisibility());
    }

    @Test
    public void scanSwingsToTheChosenSideWithItsMessageColourAndSoundThenOffersShare() throws Exception {
        launchKnownUser();
        pickPhoto("");
        // go_left picks the side before the scan starts, and btnSave stays disabled while the scan
        // runs.
        menu(R.id.go_left);
        view(R.id.btnStart).performClick();
        assertFalse(view(R.id.btnSave).isEnabled());
        advance(13_000);
        // At 13 s the needle rests at -25 degrees for left, and the message colour and sound match
        // that side.
        assertEquals(-25f, view(R.id.imgNeedle).getRotation(), 0);
        assertEquals(activity.getString(R.string.left_message), message());
        assertEquals(ContextCompat.getColor(activity, R.color.colorLeft),
                ((TextView) view(R.id.txtMessage)).getCurrentTextColor());
        assertEquals(sound(R.raw.left_1), playing());
        // 200 ms later the start button returns and the share offer appears.
        advance(200);
        assertTrue(view(R.id.btnStart).isEnabled());
        assertTrue(dialogMessage().startsWith("Share"));
    }

    @Test
    public void volumeKeysChooseTheSideDuringAScanAndGoFarOnlyInExtendedMode() throws Exception {
        launchKnownUser();
        pickPhoto("Ann");
        // Two volume-down presses stop at left outside extended mode, but reach far left at -35
        // degrees inside it.
        scan(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals("Ann" + activity.getString(R.string.left_message_with_name), message());

        DeviceUtils.extendedMode = new FeatureFlag(true);
        pickPhoto("Ann");
        scan(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(-35f, view(R.id.imgNeedle).getRotation(), 0);
        assertEquals("Ann" + activity.getString(R.string.far_left_message_with_name), message());
        assertEquals(ContextCompat.getColor(activity, R.color.colorFarLeft),
                ((TextView) view(R.id.txtMessage)).getCurrentTextColor());
        assertTrue(view(R.id.btnStart).isEnabled());

        // The opposite key first clears the tilt: down, up, up is far right, down, up is right.
        pickPhoto("");
        scan(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(activity.getString(R.string.far_right_message), message());
        pickPhoto("");
        scan(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        // Right rests at 10 degrees, against -25 for left.
        assertEquals(10f, view(R.id.imgNeedle).getRotation(), 0);
        assertEquals(activity.getString(R.string.right_message), message());

        // A side from the menu is kept against the keys.
        pickPhoto("");
        menu(R.id.go_far_right);
        scan(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(activity.getString(R.string.far_right_message), message());
    }

    @Test
    public void extendedModeShowsFarSidesAndRecorderInTheMenu() {
        launchKnownUser();
        Toolbar toolbar = (Toolbar) view(R.id.toolbar);
        // Outside extended mode the far sides and the recorder are hidden; invalidateOptionsMenu
        // rebuilds the menu, so the new flag shows them.
        assertFalse(toolbar.getMenu().findItem(R.id.go_far_left).isVisible());
        assertFalse(toolbar.getMenu().findItem(R.id.record_your_voice).isVisible());
        DeviceUtils.extendedMode = new FeatureFlag(true);
        activity.invalidateOptionsMenu();
        idle();
        assertTrue(toolbar.getMenu().findItem(R.id.go_far_right).isVisible());
        assertTrue(toolbar.getMenu().findItem(R.id.record_your_voice).isVisible());
    }

    @Test
    public void dateModeOnASpecialDateAlwaysScansRight() throws Exception {
        long[] dates = SpecialDates.dates;
        try {
            DeviceUtils.dateMode = new FeatureFlag(true);
            // A date one hour ago is within its day, so every one of the four rounds must end on
            // right.
            SpecialDates.dates = new long[]{System.currentTimeMillis() - 3_600_000L};
            launchKnownUser();
            for (int i = 0; i < 4; i++) {
                pickPhoto("");
                scan();
                assertEquals(activity.getString(R.string.right_message), message());
            }
        } finally {
            // Restored in finally because dates is a public static that every later test reads.
            SpecialDates.dates = dates;
        }
    }

    @Test
    public void isDateReachedForOneDayFromASpecialDate() {
        long[] dates = SpecialDates.dates;
        long now = System.currentTimeMillis();
        long hour = 3_600_000L;
        // A bare instance is enough here; no lifecycle is run.
        MainActivity screen = new MainActivity();
        try {
            // An hour ago is within the day, an hour ahead is not reached yet, and 30 hours ago is
            // past the 24-hour window.
            SpecialDates.dates = new long[]{now - hour};
            assertTrue(screen.isDateReached());
            SpecialDates.dates = new long[]{now + hour};
            assertFalse(screen.isDateReached());
            SpecialDates.dates = new long[]{now - 30 * hour};
            assertFalse(screen.isDateReached());
            // Past dates are passed over up to the first within a day.
            SpecialDates.dates = new long[]{now - 60 * hour, now - 30 * hour, now - hour, now + hour};
            assertTrue(screen.isDateReached());
            SpecialDates.dates = new long[]{now - 60 * hour, now - 30 * hour};
            assertFalse(screen.isDateReached());
        } finally {
            SpecialDates.dates = dates;
        }
        // 90,061,500 ms is 86,400,000 + 3,600,000 + 60,000 + 1,000 + 500, so 1 day, 1 hour, 1
        // minute and 1 second; the extra 500 ms keeps the seconds at 1 although the clock has
        // moved on since now was read.
        MainActivity.TimeLeft ahead = MainActivity.timeUntil(new Date(now + 90_061_500L));
        assertEquals(1, ahead.getDays());
        assertEquals(1, ahead.getHours());
        assertEquals(1, ahead.getMinutes());
        assertEquals(1, ahead.getSeconds());
        MainActivity.TimeLeft past = MainActivity.timeUntil(new Date(now - 90_061_500L));
        assertEquals(-1, past.getDays());
        // For a past date only the day count is checked exactly; the other parts need only be zero
        // or negative.
        assertTrue(past.getHours() <= 0 && past.getMinutes() <= 0 && past.getSeconds() <= 0);
    }

    @Test
    public void saveWritesTheScreenshotToPicturesWithNoStoragePermissionFromAndroid10() throws Exception {
        launchKnownUser();
        // The provider is registered under MediaStore's authority, so the activity's insert lands
        // in it; the output stream is registered for the URI that insert returns, with id 1.
        MediaStoreStandIn mediaStore =
                Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), saved);
        click(R.id.btnSave);
        assertEquals(sound(R.raw.save), playing());
        // Saving asks for no permission at all on this SDK.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // One idle does not bring the toast, so the loop polls up to 50 times, 100 ms apart (about
        // 5 s in all), idling the looper each time.
        for (int i = 0; i < 50 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals("Saved To Pictures", ShadowToast.getTextOfLatestToast());
        assertTrue(saved.size() > 0);
        // The inserted row names the file after the app and places it in Pictures.
        assertTrue(mediaStore.inserted.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)
                .startsWith(activity.getString(R.string.app_name)));
        assertEquals("Pictures",
                mediaStore.inserted.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    }

    /** The device's media store: Robolectric's own refuses the app's "image/jpg". */
    public static class MediaStoreStandIn extends android.content.ContentProvider {
        /**
         * Holds the values of the last insert for the asserts.
         */
        ContentValues inserted;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            // Returns the table URI with id 1, matching the output stream the test registered.
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection,
                                             String[] args, String order) {
            // The save needs no query, type, delete or update, so these return null or 0.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void resetClearsMessageHidesPhotoAndPutsNeedleBack() throws Exception {
        launchKnownUser();
        pickPhoto("");
        scan();
        click(R.id.btnReset);
        assertEquals(sound(R.raw.reset), playing());
        assertEquals("", message());
        assertEquals(View.INVISIBLE, view(R.id.groupPhoto).getVisibility());
        // 0 degrees is the rest position between left at -25 and right at 10.
        assertEquals(0f, view(R.id.imgNeedle).getRotation(), 0);
    }

    @Test
    public void shareResultSavesScreenshotAndSharesItsContentUri() throws Exception {
        launchKnownUser();
        pickPhoto("");
        scan();
        // The share offer's positive button saves screenshot.png in external Pictures and wraps an
        // ACTION_SEND, whose stream URI comes from FileProvider, in a chooser.
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(activity.getString(R.string.file_provider), stream.getAuthority());
        assertTrue(new File(activity.getExternalFilesDir("Pictures"), "screenshot.png").exists());
    }

    /** Two resets and the photo pick's own: every third round ends in a rating offer. */
    private void thirdRoundScan() throws Exception {
        click(R.id.btnReset);
        click(R.id.btnReset);
        pickPhoto("");
        scan();
    }

    @Test
    public void ratingComesOnEveryThirdResetWhenOnlineAndNotYetRated() throws Exception {
        launchKnownUser();
        // Offline, the third round still gives the share offer; online, it gives the rating offer.
        setOnline(false);
        thirdRoundScan();
        assertTrue(dialogMessage().startsWith("Share"));

        setOnline(true);
        thirdRoundScan();
        assertTrue(dialogMessage().contains("rate"));
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        // Rate stores isRated and opens the rate address, so the next third round falls back to
        // share.
        assertTrue(preferences.getBoolean("isRated", false));
        assertEquals(Uri.parse(activity.getString(R.string.rate_address)), nextStarted().getData());

        thirdRoundScan();
        assertTrue(dialogMessage().startsWith("Share"));
    }

    @Test
    public void removeAdvertsNeedsNetworkThenAReadyStore() throws Exception {
        launchKnownUser();
        setOnline(false);
        menu(R.id.remove_adverts);
        // Offline, remove_adverts only shows the no-internet message.
        assertEquals(activity.getString(R.string.no_internet_msg), dialogMessage());
        setOnline(true);
        Object billingClient = field(activity, "billingClient");
        menu(R.id.remove_adverts);
        assertEquals(activity.getString(R.string.unable_to_perfom_action_please_try_again),
                dialogMessage());
        // Online but with no ready store, the retry message shows and a new billing client object
        // replaces the old one.
        assertNotSame(billingClient, field(activity, "billingClient"));
    }

    @Test
    public void purchaseCodesHideTheBannerOrSayWhatWentWrong() throws Exception {
        launchKnownUser();
        // The JSON carries just a product id and a token, and the signature is empty.
        Purchase purchase = new Purchase(
                "{\"productId\":\"remove_adverts\",\"purchaseToken\":\"token\"}", "");
        // Code 1 changes nothing and shows no dialog.
        activity.onPurchasesUpdated(result(1), null);
        assertEquals(View.VISIBLE, view(R.id.adContainerView).getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Code 6 shows the retry error and keeps the banner.
        activity.onPurchasesUpdated(result(6), null);
        assertEquals(activity.getString(R.string.error_please_try_again), dialogMessage());
        assertEquals(View.VISIBLE, view(R.id.adContainerView).getVisibility());

        // Code 7 reports the item as already owned and hides the banner.
        activity.onPurchasesUpdated(result(7), null);
        assertEquals(activity.getString(R.string.already_purchased), dialogMessage());
        assertEquals(View.GONE, view(R.id.adContainerView).getVisibility());

        // The flag is cleared first, so the assert below proves that code 0 with the purchase
        // wrote it again.
        preferences.edit().putBoolean("isPurchaseMade", false).commit();
        activity.onPurchasesUpdated(result(0), Collections.singletonList(purchase));
        assertEquals(View.GONE, view(R.id.adContainerView).getVisibility());
        assertTrue(preferences.getBoolean("isPurchaseMade", false));
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    @Test
    public void privacyPolicyAndShareThisAppNeedNetwork() {
        launchKnownUser();
        menu(R.id.privacy_policy);
        // No network is set here and both items go ahead, so Robolectric's default network counts
        // as connected.
        assertEquals(Uri.parse(activity.getString(R.string.privacy_policy_url)),
                nextStarted().getData());
        menu(R.id.share_this_app);
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)
                .startsWith(activity.getString(R.string.store_address)));

        setOnline(false);
        menu(R.id.share_this_app);
        // Offline, share_this_app starts nothing and shows the no-internet message.
        assertNull(nextStarted());
        assertEquals(activity.getString(R.string.no_internet_msg), dialogMessage());
    }

    @Test
    public void closingShareOrRatingShowsTheLoadedInterstitialButNotAfterAPurchase()
            throws Exception {
        launchKnownUser();
        pickPhoto("");
        scan();
        assertNotNull(field(activity, "interstitialAd"));
        // Closing the share offer calls showInterstitial, which uses the loaded ad and clears the
        // field.
        pressDialog(DialogInterface.BUTTON_NEGATIVE);
        assertNull(field(activity, "interstitialAd"));

        pickPhoto("");
        scan();
        // With isPurchaseMade set, closing the offer again leaves the ad unused.
        preferences.edit().putBoolean("isPurchaseMade", true).commit();
        pressDialog(DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(field(activity, "interstitialAd"));
    }

    @Test
    public void photoPickerResultsShowKeepOrClearThePhoto() throws Exception {
        launchKnownUser();
        click(R.id.btnStart);
        Fragment picker = fragment("fragPhotoPicker");
        picker(R.id.btnPhotoAlbum).performClick();
        // Choosing from the album disables the camera button until a result arrives.
        assertFalse(picker(R.id.btnTakePhoto).isEnabled());
        // A result with no data shows no photo but gives the buttons back.
        picker.onActivityResult(1, Activity.RESULT_OK, new Intent());
        assertTrue(picker(R.id.btnTakePhoto).isEnabled());
        assertEquals(View.INVISIBLE, picker(R.id.imgPhoto).getVisibility());

        // A result with a URI shows the photo.
        picker.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(photoFile()));
        assertEquals(View.VISIBLE, picker(R.id.imgPhoto).getVisibility());

        // A cancel clears the photo shown before, so Done warns as if none was picked.
        picker.onActivityResult(1, Activity.RESULT_CANCELED, null);
        picker(R.id.btnDone).performClick();
        idle();
        assertEquals(activity.getString(R.string.no_photo_message_no_name), dialogMessage());

        // A camera result with no file to show gives the photo error and the buttons back.
        picker.onActivityResult(0, Activity.RESULT_OK, null);
        idle();
        assertTrue(dialogMessage().startsWith("There was a problem retrieving the photo"));
        assertEquals(View.INVISIBLE, picker(R.id.imgPhoto).getVisibility());
        assertEquals(View.VISIBLE, picker(R.id.btnTakePhoto).getVisibility());
    }

    @Test
    public void recordYourVoiceRecordsPlaysTogglesAndVoicesTheScan() throws Exception {
        // The recorder menu item exists only in extended mode, and RECORD_AUDIO is denied so that
        // the first record tap must ask for it.
        DeviceUtils.extendedMode = new FeatureFlag(true);
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        launchKnownUser();
        menu(R.id.record_your_voice);
        Fragment recorder = fragment("fragRecordYourVoice");
        View left = recorder.requireView().findViewById(R.id.layout_left);
        SwitchCompat leftToggle = left.findViewById(R.id.toggleSwitch);
        TextView countdown = recorder.requireView().findViewById(R.id.txtCountdown);

        // A row with no recording can't be turned on.
        leftToggle.setChecked(true);
        idle();
        // Checking a row that has no recording is undone at once, with a message.
        assertFalse(leftToggle.isChecked());
        assertTrue(dialogMessage().startsWith("Record your voice first"));

        left.findViewById(R.id.btnStopRecord).performClick();
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        recorder.onRequestPermissionsResult(0, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Granting starts a 10 s countdown and hides the right row while recording.
        assertEquals("Recording\n10", countdown.getText().toString());
        assertEquals(View.GONE,
                recorder.requireView().findViewById(R.id.layout_right).getVisibility());
        advance(3500);
        // After 3.5 s the count shows 7: 10 minus the 3 whole seconds that have passed.
        assertEquals("Recording\n7", countdown.getText().toString());
        left.findViewById(R.id.btnStopRecord).performClick();
        assertEquals(View.GONE, countdown.getVisibility());
        // Stopping early still marks the left row as recorded.
        assertTrue(preferences.getBoolean("recordingLefthasRecorded", false));

        // Recording again runs out at 0.
        left.findViewById(R.id.btnStopRecord).performClick();
        // 12 s passes the 10 s limit, so recording stops by itself and the right row returns.
        advance(12_000);
        assertEquals(View.GONE, countdown.getVisibility());
        assertEquals(View.VISIBLE,
                recorder.requireView().findViewById(R.id.layout_right).getVisibility());

        // The left row's file sits in getFilesDir as recordingLeft.3gp.
        String voice = activity.getFilesDir() + "/recordingLeft.3gp";
        left.findViewById(R.id.btnStopPlay).performClick();
        SoundPool pool = field(recorder, "soundPool");
        // notifyPathLoaded fires the SoundPool load callback, and the play check passes only after
        // it.
        shadowOf(pool).notifyPathLoaded(voice, true);
        assertTrue(shadowOf(pool).wasPathPlayed(voice));

        leftToggle.setChecked(true);
        // With a recording in place, the toggle stays on and stores recordingLeft as true.
        assertTrue(preferences.getBoolean("recordingLeft", false));
        recorder.requireView().findViewById(R.id.btnDone).performClick();
        advance(2000);
        assertNull(fragment("fragRecordYourVoice"));

        pickPhoto("");
        menu(R.id.go_left);
        scan();
        // With the left voice on, the left scan plays the recording through the activity's own
        // SoundPool, and the start button is still disabled after the scan until the 5 s advance.
        pool = field(activity, "soundPool");
        shadowOf(pool).notifyPathLoaded(voice, true);
        assertTrue(shadowOf(pool).wasPathPlayed(voice));
        assertFalse(view(R.id.btnStart).isEnabled());
        advance(5000);
        assertTrue(view(R.id.btnStart).isEnabled());
        assertTrue(dialogMessage().startsWith("Share"));
    }

    /** A microphone that another app holds. */
    @Implements(MediaRecorder.class)
    public static class BusyMicrophone extends ShadowMediaRecorder {
        @Implementation
        protected void start() {
            // Throwing from start makes the recording fail before it ever runs.
            throw new IllegalStateException("busy");
        }
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void aRecordingThatNeverRanMarksNoRow() {
        DeviceUtils.extendedMode = new FeatureFlag(true);
        launchKnownUser();
        menu(R.id.record_your_voice);
        View recorder = fragment("fragRecordYourVoice").requireView();
        View record = recorder.findViewById(R.id.layout_left).findViewById(R.id.btnStopRecord);
        record.performClick();
        // The failed start leaves no countdown and shows the right row again.
        assertEquals(View.GONE, recorder.findViewById(R.id.txtCountdown).getVisibility());
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.layout_right).getVisibility());

        // A denied permission also records nothing, so after Done the left row is still unmarked.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        record.performClick();
        fragment("fragRecordYourVoice").onRequestPermissionsResult(0,
                new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        recorder.findViewById(R.id.btnDone).performClick();
        assertFalse(preferences.getBoolean("recordingLefthasRecorded", false));
    }

    @Test
    public void instantAppOffersInstallInsteadOfSaveShareChoosePhotoAndName() throws Exception {
        // Set before launch, so the activity starts as an instant app.
        makeInstantApp(app);
        launchKnownUser();
        click(R.id.btnInstall);
        ShadowActivity.IntentForResult install =
                shadowOf(activity).getNextStartedActivityForResult();
        // Install starts the default URL for a result, with request code 7.
        assertEquals(7, install.requestCode);
        assertEquals(Uri.parse(activity.getString(R.string.default_url)), install.intent.getData());

        click(R.id.btnSave);
        // Save, share, Choose Photo and the name field each bring an install prompt; the save
        // prompt's Install button, added by CancellableToast because the activity is its Listener,
        // starts the same install request.
        assertEquals("To save your result please install the game!", dialogMessage());
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(7, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        activity.onShareResult();
        idle();
        assertEquals("To share your results please install the game!", dialogMessage());

        click(R.id.btnStart);
        picker(R.id.btnPhotoAlbum).performClick();
        idle();
        assertTrue(dialogMessage().startsWith("'Choose Photo' is only available"));
        // A touch, not a click, on the name field brings its prompt.
        picker(R.id.edtAddName).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idle();
        assertEquals("To add a player name please install the game!", dialogMessage());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        picker(R.id.btnTakePhoto).performClick();
        // In the instant app, Take Photo opens CameraXActivity rather than the system camera
        // intent.
        assertEquals(CameraXActivity.class.getName(), shadowOf(activity)
                .getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
