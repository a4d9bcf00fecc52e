/*
 * Hands a payment or refund request to an external app through a deep-link URI, and turns the URI
 * that app sends back into a JSON string. callDeepLink builds the request from JSON parameters and
 * starts an ACTION_VIEW activity. The returned Intent arrives through onData, and getResultData
 * reads it once and then clears it. iLastResult is the only state these calls share, so each
 * result is read at most once per request.
 */
package com.cysavio.winrest.integrations;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

class BraveNoHelper extends IntegrationHelperBase {
    private final Context context;
    /**
     * Copy of the latest Intent passed to onData; null means no result is pending.
     */
    private Intent iLastResult;

    public BraveNoHelper(Context mContext) {
        Log.d("winrest", "Registering BraveNo helper...");
        if (!IntegrationController.registerIntegrationHelper(this)) {
            Log.w("winrest", "BraveNo helper already registered or another registered helper is using the same helper code.");
        }
        context = mContext;
    }

    @Override
    public int getIntegrationCode() {
        return IntegrationConstants.INTEGRATION_CODE_BRAVENO;
    }

    public boolean callDeepLink(String method, String params) {
        // Cleared first so a result left over from an earlier request cannot be read as the answer
        // to this one.
        iLastResult = null;
        Uri.Builder uriBuilder = new Uri.Builder();
        try {
            // If params is not JSON or lacks a required key, a JSONException is thrown and the
            // method returns false before any activity is started. Example: method "start" with
            // {"totalAmount":"10.00","currency":"EUR","posTransactionId":"42"} builds path
            // transaction/start with query amount=10.00, currency=EUR, posTransactionId=42 and the
            // callback URI.
            JSONObject jsonParams = new JSONObject(params);
            uriBuilder.scheme("pagaqui").authority("braveno.co")
                    .appendPath("transaction").appendPath(method);

            uriBuilder.appendQueryParameter("amount", jsonParams.getString("totalAmount"))
                    .appendQueryParameter("currency", jsonParams.getString("currency"));

            if ("start".equals(method)) {
                uriBuilder.appendQueryParameter("posTransactionId", jsonParams.getString("posTransactionId"));
            }
            else if ("refund".equals(method)) {
                uriBuilder.appendQueryParameter("originalTransactionId", jsonParams.getString("originalTransactionId"));
                // switchTransactionId is optional for refunds and is added only when present.
                if (jsonParams.has("switchTransactionId"))
                    uriBuilder.appendQueryParameter("switchTransactionId", jsonParams.getString("switchTransactionId"));
            }
            // The callback URI's last path segment is this helper's integration code.
            uriBuilder.appendQueryParameter("callbackUri", "winrestfo://cysavio.com/callback/" + getIntegrationCode());
        } catch (JSONException e) {
            Log.e("winrest", "JSON Exception on callDeepLink: " + e.getLocalizedMessage());
            return false;
        }

        Uri returnUri = uriBuilder.build();
        Log.d("winrest", "Send BraveNo the URI: " + returnUri);
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, returnUri);
            // Starting the activity throws, and the method returns false, when no installed app
            // handles the built URI.
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e("winrest", "callDeepLink Intent exception: " + e.getLocalizedMessage());
            return false;
        }
        return true;
    }

    @Override
    public void onData(int requestCode, int resultCode, Intent data) {
        iLastResult = (Intent)data.clone();
    }

    @Override
    public boolean hasData() {
        return iLastResult != null;
    }

    public String getResultData() {
        if (!hasData())
            return "";
        JSONObject jsonRet = new JSONObject();
        JSONObject jsonRetValues = new JSONObject();

        try {
            Uri uriParams = iLastResult.getData();
            Set<String> paramNames = uriParams.getQueryParameterNames();
            // Code 0 means the returned URI had no query parameters. Otherwise code is -1 and
            // every query parameter is copied as a string into transactionDetails.
            if (paramNames.isEmpty()) {
                Log.i("winrest", "BraveNo Android - No parameters received");
                jsonRet.put("code", 0);
            }
            else {
                jsonRet.put("code", -1);
                for (String param : paramNames)
                    jsonRetValues.put(param, uriParams.getQueryParameter(param));
                jsonRet.put("transactionDetails", jsonRetValues);
            }
        } catch (JSONException e) {
            Log.e("winrest", "BraveNo Android - JSON Exception: " + e.getLocalizedMessage());
            // The stored result is dropped on both the error and success paths, so a second call
            // returns the empty string.
            iLastResult = null;
            return "";
        }
        Log.d("winrest", "Sending JSON String: " + jsonRet.toString());
        iLastResult = null;
        return jsonRet.toString();
    }

    @Override
    public void dispose(Context context) {
        Log.d("winrest", "Unregistering BraveNo helper...");
        if (!IntegrationController.unregisterIntegrationHelper(this)) {
            Log.w("winrest", "BraveNo helper was not unregistered!");
        }
    }

}
