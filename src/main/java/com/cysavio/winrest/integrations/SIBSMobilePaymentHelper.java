/*
 * Launches an installed mobile payment app for a given amount and reference, and keeps the answer
 * it returns. initService picks the app by scanning installed applications against one of two
 * package-name lists, chosen by the live flag. startPayment then starts that package's activity
 * for a result, so it depends on a successful initService. The answer arrives through onData,
 * which stores six strings in tpaAnswer and sets hasTpaAnswer. getTpaAnswer returns the array and
 * clears the flag, so hasData reports each answer once.
 */
package com.cysavio.winrest.integrations;

import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.cysavio.winrest.WinrestApplication;
import com.cysavio.winrest.WinrestNativeActivity;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

public class SIBSMobilePaymentHelper extends IntegrationHelperBase {
    /**
     * Keys of the request bundle, which travels inside the launch Intent under DATA_MPOS.
     */
    private static final String DATA_MPOS = "DATA_MPOS";
    private static final String PACKAGE_ID = "PACKAGE_ID";
    private static final String REQUEST_RESPONSE = "RETURN_VALUE_BOOLEAN";
    private static final String REQUEST_KEY = "REQUEST_KEY";
    private static final String BYPASS_INSERT_VALUE = "lockAmountValue";
    private static final String BASE64REFERENCE = "BASE64REFERENCE";

    /**
     * Extras keys read from the result Intent in onData.
     */
    private static final String CALLIN_ERROR_KEY = "CALL_IN_ERROR";
    private static final String CALLIN_STATUS_KEY = "CALL_IN_STATUS";
    private static final String CALLIN_DATE_KEY = "CALL_IN_DATE";
    private static final String CALLIN_AMOUNT_KEY = "CALL_IN_AMOUNT";
    private static final String CALLIN_REF = "CALL_IN_REF";


    /**
     * Slot indexes into tpaAnswer; SIBS_ANSWER_COUNT is the array length.
     */
    private final int SIBS_ACTIVITY_RESULT = 0;
    private final int SIBS_ANSWER_STATUS = 1;
    private final int SIBS_ANSWER_ERROR_CODE = 2;
    private final int SIBS_ANSWER_DATE = 3;
    private final int SIBS_ANSWER_REFERENCE = 4;
    private final int SIBS_ANSWER_AMOUNT = 5;
    private final int SIBS_ANSWER_COUNT = 6;

    /**
     * Package names searched when the live flag is false.
     */
    private final String[] SIBS_MPOS_QLY_PACKAGE_NAME = new String[]{
            "pt.sibs.android.mpos.sibsPagamentosQly.NexGo",
            "pt.sibs.android.mpos.bcpqly.NexGo",
            "pt.sibs.android.mpos.bstqly.NexGo",
            "pt.sibs.android.mpos.cgdqly.NexGo",
            "pt.sibs.android.mpos.montepioQLY.NexGo",
            "pt.sibs.android.mpos.redunicreQLY.NexGo",
            "pt.sibs.android.mpos.nbqly.NexGo",
            "pt.sibs.android.mpos.sibsPagamentosQly",
            "pt.sibs.android.mpos.bcpqly",
            "pt.sibs.android.mpos.bstqly",
            "pt.sibs.android.mpos.cgdqly",
            "pt.sibs.android.mpos.montepioQLY",
            "pt.sibs.android.mpos.redunicreQLY"
    };

    /**
     * Package names searched when the live flag is true.
     */
    private final String[] SIBS_MPOS_PRD_PACKAGE_NAME = new String[]{
            "pt.sibs.android.mpos.sibsPagamentosPrd.NexGo",
            "pt.sibs.android.mpos.NexGo",
            "pt.sibs.android.mposBST.NexGo",
            "pt.sibs.android.mposCGD.NexGo",
            "pt.sibs.android.mpos.montepioPRD.NexGo",
            "pt.sibs.android.mpos.redunicrePRD.NexGo",
            "pt.sibs.android.mpos.nb.NexGo",
            "pt.sibs.android.mpos.sibsPagamentosPrd",
            "pt.sibs.android.mpos",
            "pt.sibs.android.mposBST",
            "pt.sibs.android.mposCGD",
            "pt.sibs.android.mpos.montepioPRD",
            "pt.sibs.android.mpos.redunicrePRD"
    };
    private Context context;
    private final String SIBS_MPOS_CLASS_NAME = "pt.sibs.android.mpos.activities.MainActivity";
    /**
     * Package chosen by searchMPOSPackage; the empty string when no match was found.
     */
    private String sibsMPOSPackageName;
    private boolean mLiveFlag;
    /**
     * Set by onData and cleared by initService and getTpaAnswer.
     */
    private boolean hasTpaAnswer;
    private final String[] tpaAnswer = new String[SIBS_ANSWER_COUNT];

    public SIBSMobilePaymentHelper() {
        Log.d("winrest", "Registering SIBS Mobile Payment helper...");
        if (!IntegrationController.registerIntegrationHelper(this)) {
            Log.w("winrest", "SIBS Mobile Payment helper already registered or another registered helper is using the same helper code.");
        }
    }

    public boolean initService(Context newContext, boolean newLiveFlag) {
        hasTpaAnswer = false;
        context = newContext;
        mLiveFlag = newLiveFlag;
        Log.d("winrest", "Searching for SIBS Mobile Payment packages...");
        if (searchMPOSPackage()) {
            Log.d("winrest", "Found package " + sibsMPOSPackageName);
            return true;
        } else {
            Log.e("winrest", "No SIBS mobile app packages found");
            return false;
        }
    }

    private boolean searchMPOSPackage() {
        String[] searchArray = (mLiveFlag ? SIBS_MPOS_PRD_PACKAGE_NAME : SIBS_MPOS_QLY_PACKAGE_NAME);

        final List<ApplicationInfo> pkgAppsList =
                context.getPackageManager().getInstalledApplications(0);
        // Reset first so a failed search leaves the empty string and returns false.
        sibsMPOSPackageName = "";
        // The first installed application that appears anywhere in the list wins. With several
        // matching apps installed, the choice follows the package manager's order, not this
        // array's order.
        for (ApplicationInfo applicationInfo : pkgAppsList) {
            String packageName = applicationInfo.packageName;
            for (String s : searchArray) {
                if (s.equals(packageName)) {
                    sibsMPOSPackageName = s;
                    break;
                }
            }
            if (!"".equals(sibsMPOSPackageName)) {
                break;
            }
        }
        return !"".equals(sibsMPOSPackageName);
    }

    /*
     * Stores the result returned by the SIBS payment activity
     * */
    @Override
    public void onData(int requestCode, int resultCode, Intent data) {
        Log.d("winrest", "SIBSMobilePaymentHelper - Receiving result from SIBS activity with result code " + resultCode);
        // Each field stays the empty string when the result Intent or its extras are null or when
        // the key is absent.
        String answerError = "";
        String answerStatus = "";
        String answerDate = "";
        String answerReference = "";
        String answerAmount = "";
        if (data != null && data.getExtras() != null) {
            if (data.getExtras().containsKey(CALLIN_ERROR_KEY)) {
                answerError = data.getExtras().getString(CALLIN_ERROR_KEY);
            }
            if (data.getExtras().containsKey(CALLIN_STATUS_KEY)) {
                answerStatus = data.getExtras().getString(CALLIN_STATUS_KEY);
            }
            if (data.getExtras().containsKey(CALLIN_DATE_KEY)) {
                answerDate = data.getExtras().getString(CALLIN_DATE_KEY);
            }
            if (data.getExtras().containsKey(CALLIN_AMOUNT_KEY)) {
                answerAmount = data.getExtras().getString(CALLIN_AMOUNT_KEY);
            }
            if (data.getExtras().containsKey(CALLIN_REF)) {
                answerReference = data.getExtras().getString(CALLIN_REF);
            }
        }
        // resultCode is stored as text, e.g. -1 becomes "-1". requestCode is not checked.
        tpaAnswer[SIBS_ACTIVITY_RESULT] = String.valueOf(resultCode);
        tpaAnswer[SIBS_ANSWER_STATUS] = answerStatus;
        tpaAnswer[SIBS_ANSWER_ERROR_CODE] = answerError;
        tpaAnswer[SIBS_ANSWER_DATE] = answerDate;
        tpaAnswer[SIBS_ANSWER_REFERENCE] = answerReference;
        tpaAnswer[SIBS_ANSWER_AMOUNT] = answerAmount;
        hasTpaAnswer = true;
    }

    @Override
    public boolean hasData() {
        return hasTpaAnswer;
    }

    /*
     * Starts the SIBS payment activity
     * */
    public boolean startPayment(String reference, int amount) {
        String jsonString;
        try {
            Log.d("winrest", "SIBSMobilePaymentHelper - Setting amount of " + amount);

            // Example: amount 1250 and reference "A1" give {"ammount":"1250","reference":"A1"}.
            // The integer amount is written as a quoted string.
            jsonString = String.format(Locale.US, "{\"ammount\":\"%d\",\"reference\":\"%s\"}", amount, reference);
            Log.d("winrest", "SIBSMobilePaymentHelper JSON message: " + jsonString);

            // Base64.DEFAULT wraps long output into lines and ends it with a newline.
            String reference64 = Base64.encodeToString(jsonString.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);

            Log.d("winrest", "SIBSMobilePaymentHelper - Creating bundle...");
            Bundle returnDataBundle = new Bundle();
            returnDataBundle.putString(PACKAGE_ID, WinrestApplication.ApplicationID);
            returnDataBundle.putBoolean(REQUEST_RESPONSE, true);
            returnDataBundle.putString(BASE64REFERENCE, reference64);
            // The same integration code is used below as the request code for
            // startActivityForResult.
            returnDataBundle.putInt(REQUEST_KEY, getIntegrationCode());
            returnDataBundle.putBoolean(BYPASS_INSERT_VALUE, true);

            Log.d("winrest", "Bundle data: " + returnDataBundle.toString());
            Log.d("winrest", "SIBSMobilePaymentHelper - Creating intent...");
            Intent i = new Intent();
            // Targets an explicit activity in the package found by initService, so that search
            // must have succeeded first.
            i.setClassName(sibsMPOSPackageName, SIBS_MPOS_CLASS_NAME);

            TaskStackBuilder.create(context)
                    .addNextIntent(i);
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.putExtra(DATA_MPOS, returnDataBundle);
            // The context from initService must be a WinrestNativeActivity; otherwise the cast
            // throws and the method returns false.
            Log.d("winrest", "SIBSMobilePaymentHelper - Calling SIBS payment activity...");
            ((WinrestNativeActivity) context).startActivityForResult(i, getIntegrationCode());
        } catch (Exception ex) {
            Log.e("winrest", "EXCEPTION ON STARTPAYMENT " + ex.getMessage());
            return false;
        }
        return true;
    }

    public String[] getTpaAnswer() {
        // Returns the array itself, not a copy, so the next onData overwrites the same slots the
        // caller holds.
        hasTpaAnswer = false;
        return tpaAnswer;
    }

    @Override
    public void dispose(Context context) {
        Log.d("winrest", "Unregistering SIBS Mobile Payment helper...");
        if (!IntegrationController.unregisterIntegrationHelper(this)) {
            Log.w("winrest", "SIBS Mobile Payment helper was not unregistered!");
        }
    }

    @Override
    public int getIntegrationCode() {
        return IntegrationConstants.INTEGRATION_CODE_SIBS_MOBILE_PAYMENT;
    }
}
