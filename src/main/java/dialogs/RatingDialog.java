package dialogs;

import android.content.Context;

/**
 * Asks the user, the context being a Listener, to rate the app.
 */
public class RatingDialog {

    public interface Listener {
        void onRateApp();

        void showInterstitial();
    }

    public RatingDialog(Context context) {
        Listener listener = (Listener) context;
        OfferDialog.show(context, "Enjoying the scanner? Please rate it!", "Rate",
                listener::onRateApp, listener::showInterstitial);
    }
}
