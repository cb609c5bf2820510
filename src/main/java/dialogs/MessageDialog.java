package dialogs;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Shows the message with an OK button as soon as it is made.
 */
public class MessageDialog {

    public MessageDialog(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }
}
