/*
 * Checks that a cold launch of MainActivity uses its packaged theme, that the app name resolves
 * from resources and heads the screen, and that the signed-out screen offers the login button.
 */
package com.ellavel.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppHarness {
    @Test public void launcherOpensWithPackagedResourcesAndTheme() throws Exception {
        MainActivity activity = open().get();
        assertEquals(R.style.Theme_Dola, activity.getPackageManager()
                .getActivityInfo(activity.getComponentName(), 0).getThemeResource());
        assertEquals("DOLA WiFi", activity.getString(R.string.app_name));
        assertTrue(screen(activity).startsWith("DOLA WiFi\n"));
        assertTrue(shows(activity, R.string.login_button));
    }
}
