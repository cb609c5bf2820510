package utils;

import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import app.flags.FeatureFlag;

public class DeviceUtils {

    /**
     * The build's switches for extended mode (far left and far right, recorded voices) and date
     * mode, both off in this build. A build that turns a mode on assigns a new FeatureFlag.
     */
    public static FeatureFlag extendedMode = new FeatureFlag(false);
    public static FeatureFlag dateMode = new FeatureFlag(false);

    /**
     * The photo is this much of its frame, so that it sits inside the polaroid.
     */
    private static final double PHOTO_FRACTION = 0.8;

    public static boolean isInstantApp(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && context.getPackageManager().isInstantApp();
    }

    /**
     * The polaroid frame's side for a display side in pixels: 1080 px with 1.5 gives 720.
     */
    public static int polaroidSize(int size, double scaleFactor) {
        return (int) (size / scaleFactor);
    }

    /**
     * The photo's side inside the polaroid frame of the same arguments.
     */
    public static int photoSize(int size, double scaleFactor) {
        return (int) (size / scaleFactor * PHOTO_FRACTION);
    }

    public static boolean isExtendedMode() {
        return extendedMode.enabled;
    }

    public static boolean isDateModeEnabled() {
        return dateMode.enabled;
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
