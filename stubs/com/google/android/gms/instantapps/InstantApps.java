// Stand-in for Instant Apps, which is not served here: with no store to install from, the install
// prompt starts the post-install intent for a result, as the store does once the app is installed.
package com.google.android.gms.instantapps;

import android.app.Activity;
import android.content.Intent;

public final class InstantApps {

    private InstantApps() {
    }

    public static void showInstallPrompt(Activity activity, Intent postInstallIntent,
                                         int requestCode, String referrer) {
        activity.startActivityForResult(postInstallIntent, requestCode);
    }
}
