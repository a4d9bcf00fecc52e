/*
 * Checks how WinrestNativeActivity and WinrestApplication set themselves up while Robolectric
 * drives the activity lifecycle. The integration broadcast receiver is expected to be registered
 * from resume until destroy. Reader mode should run only while the activity is resumed and an
 * AndroidNFCHelper exists. The application's onCreate should reread the NFC adapter each time it
 * runs.
 */
package com.cysavio.winrest;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cysavio.winrest.integrations.AndroidNFCHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class WinrestStartTest {
    private final WinrestApplication app = (WinrestApplication) RuntimeEnvironment.getApplication();

    @Test
    public void activityRegistersTheIntegrationReceiverUntilDestroyed() {
        ShadowApplication shadowApp = shadowOf(app);
        Intent integration = new Intent("com.cysavio.INTEGRATION_BROADCAST");
        // No activity exists yet, so nothing listens for the integration action.
        assertFalse(shadowApp.hasReceiverForIntent(integration));

        ActivityController<WinrestNativeActivity> controller =
                Robolectric.buildActivity(WinrestNativeActivity.class).create().start().resume();
        assertTrue(shadowApp.hasReceiverForIntent(integration));

        controller.pause().stop().destroy();
        assertFalse(shadowApp.hasReceiverForIntent(integration));
    }

    @Test
    public void readerModeRunsWhileResumedOnceTheNfcDriverIsRegistered() {
        TestDevice.giveNfcAdapter(app);
        ShadowNfcAdapter adapter = shadowOf(WinrestApplication.getNfcAdapter());
        ActivityController<WinrestNativeActivity> controller =
                Robolectric.buildActivity(WinrestNativeActivity.class).create().start().resume();
        // No AndroidNFCHelper exists at the first resume, so reader mode must stay off even though
        // an adapter exists.
        assertFalse(adapter.isInReaderMode());
        controller.pause();

        // Creating the helper registers the NFC driver, so the next resume turns reader mode on.
        AndroidNFCHelper nfc = new AndroidNFCHelper();
        try {
            controller.resume();
            assertTrue(adapter.isInReaderMode());
            controller.pause();
            assertFalse(adapter.isInReaderMode());
        } finally {
            // These calls sit in finally, so the helper is disposed and the activity destroyed
            // even when an assertion fails.
            nfc.dispose(app);
            controller.stop().destroy();
        }
    }

    @Test
    public void applicationReadsTheNfcAdapterWhenCreated() {
        TestDevice.giveNfcAdapter(app);
        shadowOf(WinrestApplication.getNfcAdapter()).setEnabled(true);
        // onCreate reads the adapter's enabled state again, so the flag becomes true.
        app.onCreate();
        assertTrue(WinrestApplication.deviceNfcEnabled);

        // Once the hardware is gone, another onCreate must clear both the adapter and the flag,
        // not keep the old values.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        app.onCreate();
        assertNull(WinrestApplication.getNfcAdapter());
        assertFalse(WinrestApplication.deviceNfcEnabled);
    }
}
