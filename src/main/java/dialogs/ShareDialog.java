package dialogs;

import android.content.Context;

/**
 * Offers the user, the context being a Listener, to share the result.
 */
public class ShareDialog {

    public interface Listener {
        void onShareResult();

        void showInterstitial();
    }

    public ShareDialog(Context context) {
        Listener listener = (Listener) context;
        OfferDialog.show(context, "Share your result with your friends!", "Share",
                listener::onShareResult, listener::showInterstitial);
    }
}
