/*
 * Checks how WinrestNativeActivity hands results back to integration helpers through
 * IntegrationController, by numeric code. Deep-link callbacks arrive as new VIEW intents whose
 * last path segment is the code. Activity results arrive by request code, and broadcasts of the
 * integration action carry the code in INTEGRATION_CODE. The BraveNoHelper built before each test
 * holds code 65542, so later helpers for that code are refused. Unregistering by code removes
 * whichever helper holds it.
 */
package com.cysavio.winrest.integrations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.cysavio.winrest.WinrestNativeActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class IntegrationRoutingTest {
    private ActivityController<WinrestNativeActivity> controller;
    private WinrestNativeActivity activity;
    private BraveNoHelper braveNo;

    @Before
    public void startActivity() {
        controller = Robolectric.buildActivity(WinrestNativeActivity.class).setup();
        activity = controller.get();
        // Building the helper registers it with the controller; it is disposed after each test so
        // the code is free again.
        braveNo = new BraveNoHelper(activity);
    }

    @After
    public void dispose() {
        braveNo.dispose(activity);
    }

    /**
     * newIntent delivers the URI to the running activity, as the payment app's callback would.
     */
    private void callback(String uri) {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    @Test
    public void braveNoPaymentDeepLinkAndItsCallback() throws Exception {
        assertTrue(braveNo.callDeepLink("start",
                "{\"totalAmount\":\"12.50\",\"currency\":\"EUR\",\"posTransactionId\":\"P1\"}"));

        Uri link = shadowOf(activity).getNextStartedActivity().getData();
        // The query is cleared so the base link can be compared apart from its parameters.
        assertEquals("pagaqui://braveno.co/transaction/start", link.buildUpon().clearQuery().toString());
        assertEquals("12.50", link.getQueryParameter("amount"));
        assertEquals("EUR", link.getQueryParameter("currency"));
        assertEquals("P1", link.getQueryParameter("posTransactionId"));
        // The callback URI ends in the helper's code, so the answer is routed back to it.
        assertEquals("winrestfo://cysavio.com/callback/65542", link.getQueryParameter("callbackUri"));

        callback("winrestfo://cysavio.com/callback/65542?status=APPROVED&transactionId=T1");
        // Callback query parameters end up under transactionDetails, with code -1 when the
        // callback carries them.
        JSONObject result = new JSONObject(braveNo.getResultData());
        assertEquals(-1, result.getInt("code"));
        assertEquals("APPROVED", result.getJSONObject("transactionDetails").getString("status"));
        assertEquals("T1", result.getJSONObject("transactionDetails").getString("transactionId"));
        // The result is handed out only once.
        assertEquals("", braveNo.getResultData());
    }

    @Test
    public void braveNoRefundParametersAndAMissingAmount() throws Exception {
        assertTrue(braveNo.callDeepLink("refund",
                "{\"totalAmount\":\"5\",\"currency\":\"EUR\",\"originalTransactionId\":\"T1\"}"));
        Uri refund = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("T1", refund.getQueryParameter("originalTransactionId"));
        // switchTransactionId is added only when the input has it.
        assertNull(refund.getQueryParameter("switchTransactionId"));

        braveNo.callDeepLink("refund", "{\"totalAmount\":\"5\",\"currency\":\"EUR\","
                + "\"originalTransactionId\":\"T1\",\"switchTransactionId\":\"S1\"}");
        assertEquals("S1", shadowOf(activity).getNextStartedActivity().getData().getQueryParameter("switchTransactionId"));

        // Without totalAmount the call fails and starts no activity.
        assertFalse(braveNo.callDeepLink("start", "{\"currency\":\"EUR\",\"posTransactionId\":\"P1\"}"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A callback with no query parameters gives code 0.
        callback("winrestfo://cysavio.com/callback/65542");
        assertEquals(0, new JSONObject(braveNo.getResultData()).getInt("code"));
    }

    @Test
    public void vivaWalletDeepLinkAndItsCallback() throws Exception {
        VivaWalletHelper viva = new VivaWalletHelper(activity);
        try {
            viva.callDeepLink("vivapayclient://pay/v1?merchantKey=K&amount=1250");
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals("vivapayclient://pay/v1?merchantKey=K&amount=1250"
                    + "&callback=winrestfo://pos-vendor.example/callback/65548", started.getDataString());
            assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

            callback("winrestfo://pos-vendor.example/callback/65548?status=success&amount=1250");
            JSONObject result = new JSONObject(viva.getResultData());
            assertEquals(-1, result.getInt("ret_code"));
            assertEquals("success", result.getString("status"));

            callback("winrestfo://pos-vendor.example/callback/65548");
            // As with the other helper, ret_code is -1 with parameters and 0 without.
            assertEquals(0, new JSONObject(viva.getResultData()).getInt("ret_code"));
        } finally {
            viva.dispose(activity);
        }
    }

    @Test
    public void newIntentsThatAreNotCallbacksAreIgnored() {
        // In order, these have the wrong scheme, a code that is not a number, a code no helper
        // holds, and a URI with no path, so none of them may reach the helper.
        callback("https://cysavio.com/callback/65542?status=x");
        callback("winrestfo://cysavio.com/callback/braveno?status=x");
        callback("winrestfo://cysavio.com/callback/100?status=x");
        callback("winrestfo:65542");
        assertFalse(braveNo.hasData());
    }

    @Test
    public void activityResultsAndBroadcastsReachTheHelperWithTheirCode() {
        // The helper is built here and holds code 65550, which both routes below use.
        SIBSMobilePaymentHelper sibs = new SIBSMobilePaymentHelper();
        try {
            Intent request = new Intent("pay");
            activity.startActivityForResult(request, 65550);
            // A result for request code 65550 reaches the helper, and RESULT_OK becomes "-1" in
            // its answer.
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent());
            assertEquals("-1", sibs.getTpaAnswer()[0]);

            Intent broadcast = new Intent("com.cysavio.INTEGRATION_BROADCAST").putExtra("RESULT_CODE", 7);
            // Broadcasts are delivered on the main looper, so it must idle before checking. Code
            // 100 reaches no one, while 65550 passes RESULT_CODE 7 through.
            activity.sendBroadcast(new Intent(broadcast).putExtra("INTEGRATION_CODE", 100));
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(sibs.hasData());
            activity.sendBroadcast(new Intent(broadcast).putExtra("INTEGRATION_CODE", 65550));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("7", sibs.getTpaAnswer()[0]);
        } finally {
            sibs.dispose(activity);
        }
    }

    @Test
    public void controllerKeepsOneHelperACodeAndUnregistersByCode() {
        BraveNoHelper second = new BraveNoHelper(activity);
        // The code is already held, so the second helper is refused and the callback goes only to
        // the first.
        assertFalse(IntegrationController.registerIntegrationHelper(second));

        callback("winrestfo://cysavio.com/callback/65542?status=x");
        assertTrue(braveNo.hasData());
        assertFalse(second.hasData());

        // Unregistering the second helper succeeds and frees the code, so the first helper no
        // longer gets callbacks.
        assertTrue(IntegrationController.unregisterIntegrationHelper(second));
        braveNo.getResultData();
        callback("winrestfo://cysavio.com/callback/65542?status=x");
        assertFalse(braveNo.hasData());
    }
}
