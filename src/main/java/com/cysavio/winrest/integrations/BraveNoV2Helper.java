/*
 * Drives card sales and refunds through an external pay app with EposRequestDispatcherApi and
 * reports the results as JSON strings. The constructor registers the helper, sets up the
 * dispatcher with one listener and sends a config request. The listener later stores the available
 * currencies and an init state. executeTransaction needs that currency list: it builds a sale or
 * refund from the caller's JSON, sends it and returns an error code at once. The outcome arrives
 * later in the listener, which fills a shared result that the caller polls with hasData and reads
 * once with getResultData. Most state is static, so every instance and the listener share it.
 */
package com.cysavio.winrest.integrations;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import co.braveno.epos.integrationlib.EposRequestDispatcherApi;
import co.braveno.epos.integrationlib.EposResponseListener;
import co.braveno.epos.integrationlib.common.FailureSendingRequest;
import co.braveno.epos.integrationlib.common.RequestSendingResult;
import co.braveno.epos.integrationlib.common.SentSuccessfully;
import co.braveno.epos.models.common.Currency;
import co.braveno.epos.models.request.PayAppConfigRequest;
import co.braveno.epos.models.request.RefundPayment;
import co.braveno.epos.models.request.RequestModel;
import co.braveno.epos.models.request.SalePayment;
import co.braveno.epos.models.response.EposDisabledResponse;
import co.braveno.epos.models.response.PayAppBusy;
import co.braveno.epos.models.response.PayAppConfigResponse;
import co.braveno.epos.models.response.RefundPaymentResponse;
import co.braveno.epos.models.response.ResponseModel;
import co.braveno.epos.models.response.SalePaymentResponse;

import com.cysavio.winrest.WinrestApplication;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BraveNoV2Helper extends IntegrationHelperBase {
    private EposRequestDispatcherApi eposRequestDispatcherApi;
    private PayAppResponseListener payAppResponseListener;

    /**
     * Static so the static listener class can read and write them; every instance shares one
     * currency list, one chosen currency index and one config request ID.
     */
    private static boolean isDebugTerminal;
    private static List<Currency> currencyList;
    private static int currencyIndex;
    private static String configRequestId;

    // Android BraveNo init states
    private static final int ANDROID_BRAVENO_INIT_STATE_OK = 0;
    private static final int ANDROID_BRAVENO_INIT_STATE_UNSUPPORTED_APP = 1;
    private static final int ANDROID_BRAVENO_INIT_STATE_NO_CURRENCY = 2;
    private static final int ANDROID_BRAVENO_INIT_STATE_DISABLED_RESPONSE = 3;
    /**
     * Held from construction until a config or disabled response arrives; the listener maps a
     * disabled response to an init state only while this value is still set.
     */
    private static final int ANDROID_BRAVENO_INIT_STATE_NO_RESPONSE = -1;

    // Android BraveNo Service transaction request error codes
    private static final int ANDROID_TRANSACTION_ERROR_OK = 0;
    /**
     * Codes returned by executeTransaction, or put in a result's "error" field when the pay app
     * answers with a disabled, busy or unrecognised response.
     */
    private static final int ANDROID_TRANSACTION_ERROR_NO_CURRENCY = 1;
    private static final int ANDROID_TRANSACTION_ERROR_NO_AMOUNT = 2;
    private static final int ANDROID_TRANSACTION_ERROR_NO_OPERATION = 3;
    private static final int ANDROID_TRANSACTION_ERROR_UNSUPPORTED_APP = 4;
    private static final int ANDROID_TRANSACTION_ERROR_REQUEST_FAILED = 5;
    private static final int ANDROID_TRANSACTION_ERROR_JSON_EXCEPTION = 6;
    private static final int ANDROID_TRANSACTION_ERROR_DISABLED_RESPONSE = 7;
    private static final int ANDROID_TRANSACTION_ERROR_SERVICE_FAULT = 8;
    private static final int ANDROID_TRANSACTION_ERROR_APP_BUSY = 9;
    private static final int ANDROID_TRANSACTION_ERROR_UNKNOWN = 10;

    /**
     * Public and static, so it can be read without an instance; getBravenoInitState returns the
     * same value.
     */
    public static int bravenoInitState;
    /**
     * Result of the last pay-app response other than a config response; null means nothing is
     * waiting. It is cleared by executeTransaction before each request and by getResultData after
     * reading.
     */
    private static JSONObject jsonLastResult;


    public BraveNoV2Helper(boolean debugTerminal) {
        super();

        // Each new instance resets these shared fields, so a second helper forgets the currency
        // chosen by the first.
        isDebugTerminal = debugTerminal;
        currencyIndex = -1;

        Log.d("winrest", "Registering BraveNo V2 helper...");
        if (!IntegrationController.registerIntegrationHelper(this))
            Log.w("winrest", "BraveNo V2 helper already registered or another registered helper is using the same helper code.");

        // Set before the request is sent, so a failure detected below can overwrite it and a
        // successful send leaves it waiting for the listener.
        bravenoInitState = ANDROID_BRAVENO_INIT_STATE_NO_RESPONSE;

        payAppResponseListener = new PayAppResponseListener();
        // The application context must be an Application for this cast to succeed; responses to
        // every request go to the single listener created above.
        eposRequestDispatcherApi = EposRequestDispatcherApi.Companion.init((Application) WinrestApplication.getAppContext(), payAppResponseListener);
        // A fresh random ID lets the listener compare the config response against this request.
        configRequestId = UUID.randomUUID().toString();
        RequestSendingResult eposRequestDispatcherResult = eposRequestDispatcherApi.request(new PayAppConfigRequest(configRequestId, false));

        // Only send failures are handled here; on success the state stays NO_RESPONSE until the
        // listener sets it, and an Unknown failure is logged but also leaves it at NO_RESPONSE.
        if (eposRequestDispatcherResult instanceof FailureSendingRequest) {
            FailureSendingRequest reason = (FailureSendingRequest) eposRequestDispatcherResult;
            if (reason instanceof FailureSendingRequest.HandlerAppNotAvailable) {
                Log.e("winrest", "BraveNo V2: Install a supported pay app!");
                bravenoInitState = ANDROID_BRAVENO_INIT_STATE_UNSUPPORTED_APP;
            } else if (reason instanceof FailureSendingRequest.Unknown) {
                Log.e("winrest", "BraveNo V2: Error making request: " + ((FailureSendingRequest.Unknown) reason).getThrowable().getMessage());
                ((FailureSendingRequest.Unknown) reason).getThrowable().printStackTrace();
            }
        }
    }

    @Override
    public int getIntegrationCode() {
        return IntegrationConstants.INTEGRATION_CODE_BRAVENO_V2;
    }

    /**
     * Turns every dispatcher response into shared static state: config responses fill the currency
     * list and init state, and all others build the JSON read by getResultData.
     */
    static class PayAppResponseListener implements EposResponseListener {
        @Override
        public void onResponse(ResponseModel responseModel) {
            if (responseModel instanceof PayAppConfigResponse) {
                Log.i("winrest", "BraveNo V2 - Payment config response received");

                // A mismatched ID is only logged; the currencies are still taken from the
                // response.
                if (!responseModel.getRequestId().equals(configRequestId)) {
                    Log.w("winrest", "BraveNo V2 - Request ID does not match");
                }

                currencyList = ((PayAppConfigResponse) responseModel).getAvailableCurrencies();
                Log.i("winrest", "BraveNo V2 - Found " + currencyList.size() + " currencies available");

                for (Currency currency : currencyList) {
                    Log.i("winrest", String.format("BraveNo V2 - Currency code %s: %s", currency.getNumericCode(), currency.getAlphaCode()));
                }

                // An empty or null list gives NO_CURRENCY, which makes executeTransaction refuse
                // every request.
                if ((currencyList != null) && !currencyList.isEmpty()) {
                    bravenoInitState = ANDROID_BRAVENO_INIT_STATE_OK;
                } else {
                    bravenoInitState = ANDROID_BRAVENO_INIT_STATE_NO_CURRENCY;
                }

                return; // Exit
            }

            // Created before the disabled check, so a disabled response during startup leaves an
            // empty object; hasData then reports true and getResultData returns {"code": 0}.
            jsonLastResult = new JSONObject();

            if ((responseModel instanceof EposDisabledResponse) && (bravenoInitState == ANDROID_BRAVENO_INIT_STATE_NO_RESPONSE)) {
                Log.e("winrest", "BraveNo V2 - Option Enable ePOS Local is disabled on BraveNo app");
                bravenoInitState = ANDROID_BRAVENO_INIT_STATE_DISABLED_RESPONSE;
                return; // Exit
            }

            try {
                // -1 marks a sale or refund outcome; the error branches below overwrite it with 0
                // and add an "error" code, for example code 0 with error 9 for a busy app.
                jsonLastResult.put("code", -1);

                if (responseModel instanceof SalePaymentResponse.Approved) {
                    jsonLastResult.put("transaction_type", "SALE");
                    jsonLastResult.put("status", "SUCCESSFUL");
                    jsonLastResult.put("amount", ((SalePaymentResponse.Approved) responseModel).getAmount());
                    jsonLastResult.put("masked_pan", ((SalePaymentResponse.Approved) responseModel).getMaskedPan());
                    jsonLastResult.put("gateway_payment_id", ((SalePaymentResponse.Approved) responseModel).getSaleId());
                    jsonLastResult.put("source_reference_id", responseModel.getRequestId());
                    jsonLastResult.put("created_at", ((SalePaymentResponse.Approved) responseModel).getCreationDateEpochTimestamp());
                    Log.d("winrest", "BraveNo V2 Approved: " + ((SalePaymentResponse.Approved) responseModel).getCreationDateEpochTimestamp());
                } else if (responseModel instanceof SalePaymentResponse.Failed) {
                    jsonLastResult.put("transaction_type", "SALE");
                    // The failure reason's enum name becomes the status in place of SUCCESSFUL.
                    jsonLastResult.put("status", ((SalePaymentResponse.Failed) responseModel).getReason().name());
                    Log.d("winrest", "BraveNo V2 Failed: " + ((SalePaymentResponse.Failed) responseModel).getReason().toString());
                } else if (responseModel instanceof RefundPaymentResponse.Approved) {
                    jsonLastResult.put("transaction_type", "REFUND");
                    jsonLastResult.put("status", "SUCCESSFUL");
                    jsonLastResult.put("amount", ((RefundPaymentResponse.Approved) responseModel).getAmount());
                    jsonLastResult.put("masked_pan", ((RefundPaymentResponse.Approved) responseModel).getMaskedPan());
                    jsonLastResult.put("refund_request_id", ((RefundPaymentResponse.Approved) responseModel).getRefundId());
                    jsonLastResult.put("source_reference_id", responseModel.getRequestId());
                } else if (responseModel instanceof RefundPaymentResponse.Failed) {
                    jsonLastResult.put("transaction_type", "REFUND");
                    jsonLastResult.put("status", ((RefundPaymentResponse.Failed) responseModel).getReason().name());
                    Log.d("winrest", "BraveNo V2 Failed: " + ((RefundPaymentResponse.Failed) responseModel).getReason().toString());
                } else if (responseModel instanceof EposDisabledResponse) {
                    jsonLastResult.put("code", 0);
                    jsonLastResult.put("error", ANDROID_TRANSACTION_ERROR_DISABLED_RESPONSE);
                } else if (responseModel instanceof PayAppBusy) {
                    jsonLastResult.put("code", 0);
                    jsonLastResult.put("error", ANDROID_TRANSACTION_ERROR_APP_BUSY);
                    Log.d("winrest", "BraveNo V2 Failed: " + responseModel);
                } else {
                    Log.d("winrest", responseModel.toString());
                    jsonLastResult.put("code", 0);
                    jsonLastResult.put("error", ANDROID_TRANSACTION_ERROR_SERVICE_FAULT);
                }
            } catch (JSONException e) {
                Log.e("winrest", "BraveNo V2 Android - JSON Exception: " + e.getLocalizedMessage());
            }
        }
    }

    public int getBravenoInitState() {
        return bravenoInitState;
    }

    /**
     * Joins the alpha codes of the available currencies with commas, upper-casing each code from
     * the second one on; codes eur and usd give "eur,USD". Call only after the config response has
     * filled the currency list.
     */
    public String getBravenoCurrencyList() {
        StringBuilder sb = new StringBuilder();
        boolean isFirst = true;

        for (Currency currency : currencyList) {
            if (isFirst) {
                // The first code replaces the builder instead of being appended, and it is not
                // upper-cased.
                sb = new StringBuilder(currency.getAlphaCode());
                isFirst = false;
            } else {
                sb.append(",");
                sb.append(currency.getAlphaCode().toUpperCase());
            }
        }

        return sb.toString();
    }

    /**
     * Expects jsonData such as
     * {"requested_amount":{"amount":"12.50","currency":"EUR"},"source_reference_id":"..."}, plus
     * "gateway_payment_id" for a refund; operation is "start" for a sale or "refund". The returned
     * code only reports the hand-off to the dispatcher, and the payment result comes later through
     * hasData and getResultData.
     */
    public int executeTransaction(String operation, String jsonData) {
        // Cleared first so a result left from an earlier transaction is not read as this one's.
        jsonLastResult = null;

        if ((currencyList == null) || currencyList.isEmpty()) {
            Log.e("winrest", "BraveNo V2: Critical error. Currency list is empty");
            return ANDROID_TRANSACTION_ERROR_NO_CURRENCY;
        }

        try {
            // A missing key or malformed text throws JSONException, which maps to error 6.
            JSONObject reqJson = new JSONObject(jsonData);
            JSONObject reqAmount = reqJson.getJSONObject("requested_amount");

            // An empty requested_amount object, {}, is rejected before any key lookup.
            if (reqAmount.length() == 0) {
                Log.e("winrest", "BraveNo V2: Requested amount is EMPTY");
                return ANDROID_TRANSACTION_ERROR_NO_AMOUNT;
            }

            String amount = reqAmount.getString("amount");

            // The currency is resolved only once: after the first match the index is kept, and
            // later calls reuse it without reading their own currency field.
            if (currencyIndex < 0) {
                if (isDebugTerminal) {
                    // A debug terminal always takes the first available currency.
                    currencyIndex = 0;
                } else {
                    String currency = reqAmount.getString("currency");

                    // Exact, case-sensitive match on the alpha code; setting i to the size ends
                    // the loop after the first hit. With [EUR, USD] and "USD" the index becomes 1.
                    for (int i = 0; i < currencyList.size(); i++) {
                        if (currencyList.get(i).getAlphaCode().equals(currency)) {
                            currencyIndex = i;
                            i = currencyList.size();
                        }
                    }

                    if (currencyIndex < 0) {
                        Log.e("winrest", String.format("BraveNo V2: Curency %s not supported on terminal", currency));
                        return ANDROID_TRANSACTION_ERROR_NO_CURRENCY;
                    }
                }
            }

            RequestModel requestModel = null;
            // The caller's source reference ID becomes the request ID, which the listener copies
            // back as source_reference_id.
            String sourceReferenceId = reqJson.getString("source_reference_id");
            if ("start".equals(operation)) {
                // The amount string is parsed as a BigDecimal, so "12.50" keeps both decimals.
                requestModel = new SalePayment(sourceReferenceId, new BigDecimal(amount), currencyList.get(currencyIndex));
            } else if ("refund".equals(operation)) {
                String gatewayPaymentId = reqJson.getString("gateway_payment_id");
                requestModel = new RefundPayment(sourceReferenceId, false, new BigDecimal(amount), currencyList.get(currencyIndex), gatewayPaymentId);
            } else {
                Log.e("winrest", "UNKNOWN OPERATION");
                return ANDROID_TRANSACTION_ERROR_NO_OPERATION;
            }

            RequestSendingResult eposRequestDispatcherResult = eposRequestDispatcherApi.request(requestModel);

            if (eposRequestDispatcherResult instanceof SentSuccessfully) {
                Log.i("winrest", "BraveNo V2 App request successful");
            } else {
                Log.e("winrest", "BraveNo V2 App request FAILED");

                // A missing handler app maps to 4, a failure carrying a throwable to 5, and any
                // other send failure to 10.
                if (eposRequestDispatcherResult instanceof FailureSendingRequest) {
                    FailureSendingRequest reason = (FailureSendingRequest) eposRequestDispatcherResult;
                    if (reason instanceof FailureSendingRequest.HandlerAppNotAvailable) {
                        Log.e("winrest", "BraveNo V2: Install a supported pay app!");
                        return ANDROID_TRANSACTION_ERROR_UNSUPPORTED_APP;
                    } else if (reason instanceof FailureSendingRequest.Unknown) {
                        Log.e("winrest", "BraveNo V2: Error making request: " + ((FailureSendingRequest.Unknown) reason).getThrowable().getMessage());
                        ((FailureSendingRequest.Unknown) reason).getThrowable().printStackTrace();
                        return ANDROID_TRANSACTION_ERROR_REQUEST_FAILED;
                    }
                    Log.e("winrest", "BraveNo V2: Fail reason UNKNOWN");
                    return ANDROID_TRANSACTION_ERROR_UNKNOWN;
                }
            }
        } catch (JSONException e) {
            Log.e("winrest", "BraveNo V2: JSON Exception executeTransaction: " + e.getLocalizedMessage());
            return ANDROID_TRANSACTION_ERROR_JSON_EXCEPTION;
        }

        // OK means the request was sent, not that the payment was approved.
        return ANDROID_TRANSACTION_ERROR_OK;
    }

    @Override
    public boolean hasData() {
        // True once the listener has stored any non-config response, including an empty object.
        return (jsonLastResult != null);
    }

    @Override
    public void onData(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Returns the stored result once as JSON and clears it, so a second call returns "" until
     * another response arrives; an empty object becomes {"code": 0}.
     */
    public String getResultData() {
        if (!hasData())
            return "";

        String result = (jsonLastResult.length() == 0) ? "{\"code\": 0}" : jsonLastResult.toString();
        jsonLastResult = null;
        return result;
    }

    @Override
    public void dispose(Context context) {
        Log.d("winrest", "Unregistering BraveNo V2 helper...");
        if (!IntegrationController.unregisterIntegrationHelper(this))
            Log.w("winrest", "BraveNo V2 helper was not unregistered!");
    }
}
