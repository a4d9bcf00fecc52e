/*
 * Checks BraveNoV2Helper against a PaymentApp from the test stubs. The stub answers queued
 * requests only when serve() is called, and it records them in requests and internalRequests.
 * Building the helper sends a config request, and the serve() that follows answers it. That fixes
 * the init state and the currency list. A transaction then returns a code at once, a second
 * serve() delivers its answer, and getResultData hands the JSON result out one time.
 * PaymentApp.mode chooses how later requests are answered.
 */
package com.cysavio.winrest.integrations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import co.braveno.epos.models.common.Currency;
import co.braveno.epos.models.internal.InternalRequestModel;
import co.braveno.epos.models.mappers.HandlerApp;
import co.braveno.epos.models.request.RefundPayment;
import co.braveno.epos.models.request.SalePayment;

import com.cysavio.stubs.PaymentApp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BraveNoV2HelperTest {
    /**
     * The amount is a decimal string inside requested_amount; tests below edit this text to change
     * the currency or remove fields.
     */
    private static final String SALE = "{\"requested_amount\":{\"amount\":\"12.50\",\"currency\":\"EUR\"},"
            + "\"source_reference_id\":\"ref-1\"}";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The two currencies, in this order, are what init is expected to report back.
     */
    private final PaymentApp payApp = new PaymentApp(app, HandlerApp.PAY_APP_V3,
            List.of(new Currency("EUR", "978", 2), new Currency("USD", "840", 2)));
    private BraveNoV2Helper helper;

    @After
    public void dispose() {
        // Tests that never start the helper leave it null, so there is nothing to dispose.
        if (helper != null) {
            helper.dispose(app);
        }
    }

    private void startHelper() {
        helper = new BraveNoV2Helper(false);
        // This first serve answers the config request, so requests[0] is always the config and a
        // transaction lands at index 1.
        payApp.serve();
    }

    @Test
    public void initGetsThePaymentAppsCurrencies() {
        payApp.install();
        startHelper();

        // Init state 0 with both currency codes, joined by a comma in the app's order.
        assertEquals(0, helper.getBravenoInitState());
        assertEquals("EUR,USD", helper.getBravenoCurrencyList());
        // The helper's log lines reach the app as internal requests, which logged() searches.
        assertTrue(logged("init called!"));
        assertTrue(logged("got response PayAppConfigResponse"));
    }

    @Test
    public void saleGivesItsResult() throws Exception {
        payApp.install();
        startHelper();

        assertEquals(0, helper.executeTransaction("start", SALE));
        payApp.serve();

        SalePayment sent = (SalePayment) payApp.requests.get(1);
        // The amount string arrives as a BigDecimal that keeps its scale, so it equals 12.50 and
        // not 12.5.
        assertEquals(new BigDecimal("12.50"), sent.getAmount());
        JSONObject result = new JSONObject(helper.getResultData());
        assertEquals("SALE", result.getString("transaction_type"));
        assertEquals("SUCCESSFUL", result.getString("status"));
        assertEquals(12.5, result.getDouble("amount"), 0);
        assertEquals("************4242", result.getString("masked_pan"));
        assertEquals("T1", result.getString("gateway_payment_id"));
        assertEquals("ref-1", result.getString("source_reference_id"));
        // The result was read once already, so a second read gives an empty string.
        assertEquals("", helper.getResultData());
    }

    @Test
    public void refundGivesItsResult() throws Exception {
        payApp.install();
        startHelper();

        // The currency becomes USD and gateway_payment_id T7 is added, which is expected to become
        // the refund's original sale ID.
        String refund = SALE.replace("EUR", "USD").replace("\"ref-1\"", "\"ref-1\",\"gateway_payment_id\":\"T7\"");
        assertEquals(0, helper.executeTransaction("refund", refund));
        payApp.serve();

        RefundPayment sent = (RefundPayment) payApp.requests.get(1);
        assertEquals("T7", sent.getOriginalSaleId());
        assertEquals("USD", sent.getCurrency().getAlphaCode());
        JSONObject result = new JSONObject(helper.getResultData());
        assertEquals("REFUND", result.getString("transaction_type"));
        assertEquals("SUCCESSFUL", result.getString("status"));
        assertEquals("ref-1", result.getString("source_reference_id"));
    }

    @Test
    public void withoutAPaymentAppInitReportsIt() {
        startHelper();

        // No app was installed, so init reports state 1.
        assertEquals(1, helper.getBravenoInitState());
    }

    @Test
    public void paymentAppGoneAfterItsConfigAnswer() {
        payApp.install();
        startHelper();
        // The app is removed after its config answer, so the transaction fails at once with 4.
        payApp.uninstall();

        assertEquals(4, helper.executeTransaction("start", SALE));
    }

    @Test
    public void transactionRequestsThatAreRefused() {
        payApp.install();
        startHelper();

        // These codes mean GBP is not in the app's list (1), an empty requested_amount (2) and the
        // unknown type void (3). Only the config request reached the app, so all three were
        // refused before sending.
        assertEquals(1, helper.executeTransaction("start", SALE.replace("EUR", "GBP")));
        assertEquals(2, helper.executeTransaction("start", "{\"requested_amount\":{},\"source_reference_id\":\"r\"}"));
        assertEquals(3, helper.executeTransaction("void", SALE));
        assertEquals(1, payApp.requests.size());
    }

    @Test
    public void declinedAndCancelledSalesGiveTheirReason() throws Exception {
        payApp.install();
        startHelper();

        payApp.mode = PaymentApp.Mode.DECLINE;
        helper.executeTransaction("start", SALE);
        payApp.serve();
        assertEquals("DECLINED", new JSONObject(helper.getResultData()).getString("status"));

        payApp.mode = PaymentApp.Mode.CANCEL;
        helper.executeTransaction("start", SALE);
        payApp.serve();
        assertEquals("CANCELLED", new JSONObject(helper.getResultData()).getString("status"));
    }

    @Test
    public void disabledAndBusyPaymentApp() throws Exception {
        payApp.install();
        // A disabled app at init gives state 3. The helper is then disposed and started again, so
        // the next part begins from a working init.
        payApp.mode = PaymentApp.Mode.DISABLED;
        startHelper();
        assertEquals(3, helper.getBravenoInitState());
        helper.dispose(app);

        payApp.mode = PaymentApp.Mode.APPROVE;
        startHelper();
        payApp.mode = PaymentApp.Mode.DISABLED;
        helper.executeTransaction("start", SALE);
        payApp.serve();
        // Disabled during a transaction, the result carries error 7; busy gives error 9.
        assertEquals(7, new JSONObject(helper.getResultData()).getInt("error"));

        payApp.mode = PaymentApp.Mode.BUSY;
        helper.executeTransaction("start", SALE);
        payApp.serve();
        assertEquals(9, new JSONObject(helper.getResultData()).getInt("error"));
    }

    private boolean logged(String text) {
        // Every internal request is cast to Log, so any internal request of another kind would
        // throw ClassCastException here.
        for (InternalRequestModel log : payApp.internalRequests) {
            if (((InternalRequestModel.Log) log).getMessage().contains(text)) {
                return true;
            }
        }
        return false;
    }
}
