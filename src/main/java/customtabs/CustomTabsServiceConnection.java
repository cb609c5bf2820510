/*
 * Turns a raw ServiceConnection into a Custom Tabs callback. On connect, the binder is wrapped as
 * an ICustomTabsService proxy inside a CustomTabsClient and passed to
 * onCustomTabsServiceConnected. attachContext must run before the service connects, and subclasses
 * still implement onServiceDisconnected.
 */
package customtabs;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.customtabs.ICustomTabsService;

public abstract class CustomTabsServiceConnection implements ServiceConnection {

    private Context context;

    void attachContext(Context context) {
        this.context = context;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName,
                                         IBinder iBinder) {
        // Without a context the client cannot be built, so a connection that arrives too early
        // fails loudly.
        if (context == null) {
            throw new IllegalStateException("Custom Tabs Service connected before an application" +
                    "context has been provided.");
        }
        onCustomTabsServiceConnected(componentName,
                new CustomTabsClient(ICustomTabsService.Stub.asInterface(iBinder), componentName, context) {});
    }

    public abstract void onCustomTabsServiceConnected(ComponentName componentName,
                                                      CustomTabsClient client);

}
