/*
 * Checks one launcher start against a StubServer: the store activity is built, then the main
 * looper is run until start-up has set a member and taken the file server URL from the app info.
 * The test then checks that the member is the guest (type 2), the app info fields and the server
 * requests made.
 */
package com.bravano.vvportal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * App start-up through the launcher against the replacement server: identity, app info (with the
 * server settings it carries) and a guest member.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // A new server for each test, stopped in tearDown.
        server = StubServer.start();
        VVPApplication app = (VVPApplication) RuntimeEnvironment.getApplication();
        // Set before any activity is built, since start-up sends its requests to this URL.
        app.serverConfig.apiServerUrl = server.baseUrl();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void launcherStartUpEndsWithAGuestMember() throws Exception {
        Robolectric.buildActivity(BookStoreActivity.class).setup();
        VVPApplication app = VVPApplication.instance;
        // Up to 1000 rounds of 10 ms, about 10 s, until both a member and the server's file URL
        // are in place.
        for (int i = 0; i < 1000 && (app.user == null || !app.serverConfig.fileServerUrl.startsWith(server.baseUrl())); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertNotNull("a guest member is set", app.user);
        assertEquals(2, app.user.type);
        assertSame(app.user, app.guestMember);
        assertEquals(server.baseUrl() + "/files", app.serverConfig.fileServerUrl);
        assertEquals("localpress", app.appInfo.companyIdentifier);
        // The whole list of calls is the failure message, so a missing request shows what was
        // called instead.
        assertTrue(server.calls.toString(), server.calls.contains("getAppInfo") && server.calls.contains("getGuestUserId"));
    }
}
