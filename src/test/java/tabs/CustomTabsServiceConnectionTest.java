/*
 * Binds to a fake browser's Custom Tabs service through customtabs.CustomTabsClient. It checks
 * that the connection is handed a client, and that a connection called without ever being bound is
 * refused. The anonymous connection saves the client it receives in a field, and the test asserts
 * on that field.
 */
package tabs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;

import androidx.browser.customtabs.CustomTabsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import customtabs.CustomTabsClient;
import customtabs.CustomTabsServiceConnection;

/** A caller of package customtabs, as a browser's Custom Tabs service connects. */
@RunWith(RobolectricTestRunner.class)
public class CustomTabsServiceConnectionTest {

    private final ComponentName browser = new ComponentName("org.browser", "org.browser.Tabs");
    private CustomTabsClient client;
    private final CustomTabsServiceConnection connection = new CustomTabsServiceConnection() {
        @Override
        public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient tabsClient) {
            client = tabsClient;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Test
    public void bindingToABrowserHandsTheConnectionAClient() {
        Application app = RuntimeEnvironment.getApplication();
        // Makes binding an intent with the Custom Tabs action and the package org.browser connect
        // to this component with a bare Binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage("org.browser"),
                browser, new Binder());
        assertTrue(CustomTabsClient.bindCustomTabsService(app, "org.browser", connection));
        // Service connection callbacks come through the main looper, so client stays null until
        // the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(client);
    }

    @Test(expected = IllegalStateException.class)
    public void aServiceThatConnectsBeforeTheContextIsRefused() {
        // This connection was never passed to bindCustomTabsService, so calling onServiceConnected
        // directly is expected to throw IllegalStateException.
        connection.onServiceConnected(browser, new Binder());
    }
}
