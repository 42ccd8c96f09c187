package com.telnotra.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class AppUpdatesTest {
    private static final String RESULT_PREFIX = "com.telnotra.client.INSTALL_UPDATE_RESULT.";

    /** The install-result action that the running updater registered, or null. */
    private static String resultAction() {
        for (ShadowApplication.Wrapper wrapper
            : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            IntentFilter filter = wrapper.getIntentFilter();
            for (int i = 0; i < filter.countActions(); i++) {
                if (filter.getAction(i).startsWith(RESULT_PREFIX)) return filter.getAction(i);
            }
        }
        return null;
    }

    @Test
    public void mainActivityDrivesUpdaterThroughItsLifecycle() {
        ActivityController<MainActivity> controller =
            Robolectric.buildActivity(MainActivity.class).create();
        String action = resultAction();
        assertTrue(action != null && action.length() > RESULT_PREFIX.length());
        assertEquals(1, AppUpdates.installedVersion(controller.get()));
        controller.start().resume().pause().resume().pause().stop();
        assertEquals(action, resultAction());
        controller.destroy();
        assertEquals(null, resultAction());
    }
}
