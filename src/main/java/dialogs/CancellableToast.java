package dialogs;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Shows its message at once, until cancel() takes it away. Every message asks the user to install
 * the game, so a context that is a Listener gets an Install button.
 */
public class CancellableToast {

    public interface Listener {
        void onInstallGame();
    }

    private final AlertDialog dialog;

    public CancellableToast(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message);
        if (context instanceof Listener) {
            builder.setPositiveButton("Install", (d, which) -> ((Listener) context).onInstallGame());
        }
        dialog = builder.show();
    }

    public void cancel() {
        dialog.dismiss();
    }
}
