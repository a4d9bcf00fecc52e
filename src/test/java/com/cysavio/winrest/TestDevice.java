package com.cysavio.winrest;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** Sets up the device that Robolectric stands in for, as the tests need it. */
public final class TestDevice {
    private TestDevice() {
    }

    /**
     * Gives the device an NFC adapter, and creates the application again so that it finds it.
     * The application's context caches its NfcManager, which was made before the feature existed.
     */
    public static void giveNfcAdapter(WinrestApplication app) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.reset();
        Arrays.fill((Object[]) ReflectionHelpers.getField(app.getBaseContext(), "mServiceCache"), null);
        app.onCreate();
    }
}
