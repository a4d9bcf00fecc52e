/*
 * Stand-in for the SIBS mPOS payment app that NexGoPOSHelper and SIBSMobilePaymentHelper start
 * for a result: it installs a package with its MainActivity, and answer() takes the payment
 * request that the activity started, decodes its base64 JSON reference and returns, as the
 * activity's result, an approval for that amount and reference, dated when it answers.
 */
package com.cysavio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MposApp {
    public static final String ACTIVITY = "pt.sibs.android.mpos.activities.MainActivity";

    /** What the last request carried: its request code, bundle and decoded reference JSON. */
    public int requestCode;
    public Bundle request;
    public JSONObject reference;

    public static MposApp install(Application app, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.activities = new ActivityInfo[]{PaymentApp.component(new ComponentName(packageName, ACTIVITY), info)};
        shadowOf(app.getPackageManager()).installPackage(info);
        return new MposApp();
    }

    /** Takes the request started from the activity, and approves it; false when there is none. */
    public boolean answer(Activity from) throws Exception {
        ShadowActivity shadow = shadowOf(from);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        if (started == null || !ACTIVITY.equals(started.intent.getComponent().getClassName())) {
            return false;
        }
        requestCode = started.requestCode;
        request = started.intent.getBundleExtra("DATA_MPOS");
        reference = new JSONObject(new String(Base64.decode(request.getString("BASE64REFERENCE"), Base64.DEFAULT),
                StandardCharsets.UTF_8));
        Intent result = new Intent()
                .putExtra("CALL_IN_STATUS", "APPROVED")
                .putExtra("CALL_IN_ERROR", "0")
                .putExtra("CALL_IN_DATE", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()))
                .putExtra("CALL_IN_REF", reference.getString("reference"))
                .putExtra("CALL_IN_AMOUNT", reference.getString("ammount"));
        shadow.receiveResult(started.intent, Activity.RESULT_OK, result);
        return true;
    }
}
