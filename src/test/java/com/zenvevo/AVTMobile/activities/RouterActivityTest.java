/*
 * Checks where the router screen sends the user, under Robolectric with StubServers started before
 * each test and stopped after it. On a fresh install the router starts nothing until its gate
 * button is pressed and the requested permissions are granted, and then it opens the phone-number
 * screen. A denied permission keeps the gate closed. A logged-in user who already holds the
 * permissions is sent to profile completion.
 */
package com.zenvevo.AVTMobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.AppTestSupport;
import com.zenvevo.AVTMobile.account.login.CreateAccountActivity;
import com.zenvevo.AVTMobile.authentication.PhoneNumberActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class RouterActivityTest {

    @Before
    public void startServers() {
        StubServers.start();
    }

    @After
    public void stopServers() {
        StubServers.stop();
    }

    @Test
    public void freshInstallWaitsAtThePermissionGateThenGoesToSignUp() throws Exception {
        RouterActivity router = Robolectric.buildActivity(RouterActivity.class).setup().get();
        ShadowActivity shadow = Shadows.shadowOf(router);
        // Before the gate's button is pressed, the router has started no other screen.
        assertNull(shadow.getNextStartedActivity());

        // AppTestSupport.findButton searches the content view for the gate's button, and clicking
        // it makes the router request its permissions.
        AppTestSupport.findButton(router.findViewById(android.R.id.content)).performClick();
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // Drops the intent that the permission request itself started, so the wait below returns
        // the next screen and not the prompt.
        shadow.getNextStartedActivity();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.READ_PHONE_STATE));
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));

        // The permissions are granted on the application's shadow as well as reported in the
        // callback, so later permission checks by the router also pass.
        Shadows.shadowOf(App.getInstance()).grantPermissions(request.requestedPermissions);
        router.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        Intent next = AppTestSupport.waitForStartedActivity(router);
        assertEquals(PhoneNumberActivity.class.getName(), next.getComponent().getClassName());
        // Passing the gate also stores a non-empty list of countries in the preferences.
        assertTrue(App.getInstance().getPreferences().getAvailableCountries().size() > 0);
    }

    @Test
    public void aDeniedRequiredPermissionKeepsTheGateClosed() throws Exception {
        RouterActivity router = Robolectric.buildActivity(RouterActivity.class).setup().get();
        // Reports the permission with -1, the platform's PERMISSION_DENIED value.
        router.onRequestPermissionsResult(10011, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {-1});
        // Nothing may be started even within the wait given as 5.
        assertNull(AppTestSupport.waitForStartedActivity(router, 5));
    }

    @Test
    public void loggedInUserWithoutProfileIsSentToCompleteIt() throws Exception {
        AppTestSupport.logIn("+4915112345678");
        // The permissions are granted before the router is built, so it routes straight away
        // without showing the gate.
        Shadows.shadowOf(App.getInstance()).grantPermissions(AppTestSupport.requestedPermissions());
        RouterActivity router = Robolectric.buildActivity(RouterActivity.class).setup().get();
        Intent next = AppTestSupport.waitForStartedActivity(router);
        assertEquals(CreateAccountActivity.class.getName(), next.getComponent().getClassName());
    }
}
