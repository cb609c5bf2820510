package customtabs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.customtabs.ICustomTabsService;

import androidx.browser.customtabs.CustomTabsService;

/**
 * The client that a CustomTabsServiceConnection is handed once a browser's Custom Tabs service
 * connects.
 */
public class CustomTabsClient {

    private final ICustomTabsService service;
    private final ComponentName serviceComponentName;
    private final Context applicationContext;

    CustomTabsClient(ICustomTabsService service, ComponentName componentName,
                     Context applicationContext) {
        this.service = service;
        this.serviceComponentName = componentName;
        this.applicationContext = applicationContext;
    }

    /**
     * Gives the connection the application context, then binds to the Custom Tabs service of the
     * given browser package.
     *
     * @return what bindService returns: whether the binding was made
     */
    public static boolean bindCustomTabsService(Context context, String packageName,
                                                CustomTabsServiceConnection connection) {
        connection.attachContext(context.getApplicationContext());
        Intent intent = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        intent.setPackage(packageName);
        return context.bindService(intent, connection,
                Context.BIND_AUTO_CREATE | Context.BIND_WAIVE_PRIORITY);
    }
}
