/*
 * Saves app info, message times and the theme through the preference classes and checks that the
 * values come back. For app info and the theme, the fields on the app object are cleared first and
 * then synced back, so every value checked must have come from the saved preferences.
 */
package com.bravano.vvportal.filecache;

import static org.junit.Assert.assertEquals;

import com.bravano.vvportal.VVPApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings saved to the preference files and read back into the app object. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    public void savedAppInfoComesBackIntoTheApp() {
        AppPreferences.saveAppInfo(4, 0, 1, 2, 2, "2.0.0", "1.9.0", 1, "http://127.0.0.1/update", 0, "hint", 0);
        VVPApplication app = VVPApplication.instance;
        // Clearing the fields first means a passing assertion cannot come from values left over
        // from the save.
        app.setAppInfo(0, 0, 0, 0, 0, null, null, 0, null, 0, null, 0);

        AppPreferences.syncAppInfoToApp();
        assertEquals(4, app.appInfo.type);
        assertEquals(2, app.appInfo.categoryType);
        assertEquals("2.0.0", app.appInfo.forceUpdateVersion);
        assertEquals("http://127.0.0.1/update", app.appInfo.updateUrl);
        assertEquals("hint", app.appInfo.searchText);
    }

    @Test
    public void messageTimesAreKeptPerType() {
        AppPreferences.setMsgTime(1, 100L);
        AppPreferences.setMsgTime(2, 200L);
        assertEquals(100L, AppPreferences.getMsgTime(1));
        assertEquals(200L, AppPreferences.getMsgTime(2));
        // A type that was never set reads as 0.
        assertEquals(0L, AppPreferences.getMsgTime(3));
    }

    @Test
    public void savedThemeSyncsBackIntoTheApp() {
        VVPApplication app = VVPApplication.instance;
        ThemePreferences.saveTheme(0xFF123456, "http://127.0.0.1/login.jpg");
        // This clears the theme on the app so that syncThemeToApp has to restore both values.
        app.setThemeInfo(0, null);
        ThemePreferences.syncThemeToApp();
        assertEquals(0xFF123456, app.theme.backgroundColor);
        assertEquals("http://127.0.0.1/login.jpg", app.theme.loginCoverUrl);
    }
}
