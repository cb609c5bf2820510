package dialogs;

import android.app.AlertDialog;
import android.content.Context;

/**
 * What RatingDialog and ShareDialog share: an offer that runs onAccept, or onDecline when it is
 * closed without it.
 */
final class OfferDialog {

    static void show(Context context, String message, String accept, Runnable onAccept,
                     Runnable onDecline) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(accept, (d, which) -> onAccept.run())
                .setNegativeButton("Close", (d, which) -> onDecline.run())
                .setOnCancelListener(d -> onDecline.run())
                .show();
    }
}
