/*
 * Shows the how-to-play alert as soon as it is built; any dismissal, by OK, back or a touch
 * outside, tells the context through Listener.onIntroFinished.
 */
package dialogs;

import android.app.AlertDialog;
import android.content.Context;

/**
 * How to play; the context, a Listener, is told when it is closed.
 */
public class HowToPlayDialog {

    public interface Listener {
        void onIntroFinished();
    }

    public HowToPlayDialog(Context context) {
        // The cast happens only at dismissal, so a context that is not a Listener fails with a
        // ClassCastException then, not at construction.
        new AlertDialog.Builder(context)
                .setTitle("How to play")
                .setMessage("Press Start, then choose or take a photo and add a name. "
                        + "Press Scan: the scanner sweeps the photo and the needle swings "
                        + "to the result.")
                .setPositiveButton("OK", null)
                .setOnDismissListener(d -> ((Listener) context).onIntroFinished())
                .show();
    }
}
