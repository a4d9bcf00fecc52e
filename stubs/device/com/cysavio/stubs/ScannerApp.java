/*
 * Stand-in for a barcode scanner app that answers ZXing's SCAN intent: install() puts its capture
 * activity in Robolectric's package manager, and scan() answers the scan request that an activity
 * started for a result with the code it read, in the format that the request's SCAN_MODE asks for.
 */
package com.cysavio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

public class ScannerApp {
    public static final String SCAN = "com.google.zxing.client.android.SCAN";

    public static ScannerApp install(Application app) {
        ComponentName capture = new ComponentName("com.google.zxing.client.android",
                "com.google.zxing.client.android.CaptureActivity");
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.addActivityIfNotPresent(capture);
        IntentFilter filter = new IntentFilter(SCAN);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packageManager.addIntentFilterForActivity(capture, filter);
        return new ScannerApp();
    }

    /** Answers the scan request started from the activity; false when there is none. */
    public boolean scan(Activity from, String code) {
        ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        if (request == null || !SCAN.equals(request.intent.getAction())) {
            return false;
        }
        String format = "QR_CODE_MODE".equals(request.intent.getStringExtra("SCAN_MODE")) ? "QR_CODE" : "EAN_13";
        shadowOf(from).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", format));
        return true;
    }
}
