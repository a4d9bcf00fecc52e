/*
 * Hands a payment request to an external app by deep link and turns the returned callback into
 * JSON. callDeepLink clears any earlier result and starts the link. onData stores a copy of the
 * returning Intent, and getResultData converts its query parameters once and then clears them.
 */
package com.cysavio.winrest.integrations;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class VivaWalletHelper extends IntegrationHelperBase {
    private final Context context;
    private Intent iLastResult;

    public VivaWalletHelper(Context ctx) {
        super();

        Log.d("winrest", "Registering VivaWallet helper...");
        if (!IntegrationController.registerIntegrationHelper(this))
            Log.w("winrest", "VivaWallet helper already registered or another registered helper is using the same helper code.");

        context = ctx;
    }

    @Override
    public int getIntegrationCode() {
        return IntegrationConstants.INTEGRATION_CODE_VIVA_WALLET;
    }

    public void callDeepLink(String uri) {
        iLastResult = null;

        // Appends a callback parameter ending in this helper's integration code; the leading &
        // means uri must already carry a query string.
        String callback = "&callback=winrestfo://pos-vendor.example/callback/" + getIntegrationCode();
        Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri + callback));
        // NEW_TASK is required because the stored context may not be an activity.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(launchIntent);
    }

    @Override
    public void onData(int requestCode, int resultCode, Intent data) {
        // Cloned so the stored result does not depend on later changes to the Intent passed in.
        iLastResult = (Intent) data.clone();
    }

    @Override
    public boolean hasData() {
        return (iLastResult != null);
    }

    public String getResultData() {
        if (!hasData())
            return "";

        JSONObject json = new JSONObject();
        try {
            Uri result = iLastResult.getData();
            Set<String> params = result.getQueryParameterNames();

            // Each query parameter becomes a string field beside ret_code -1, and a parameter
            // named ret_code would replace that value; with no parameters only ret_code 0 is
            // returned.
            if (!params.isEmpty()) {
                json.put("ret_code", -1);

                for (String param : params)
                    json.put(param, result.getQueryParameter(param));
            } else {
                Log.i("winrest", "VivaWallet Android - No parameters received");
                json.put("ret_code", 0);
            }

        } catch (JSONException e) {
            // Cleared on both paths, so each result is read only once.
            iLastResult = null;
            Log.e("winrest", "VivaWallet Android - JSON Exception: " + e.getLocalizedMessage());
            return "";
        }

        iLastResult = null;
        return json.toString();
    }

    @Override
    public void dispose(Context context) {
        Log.d("winrest", "Unregistering VivaWallet helper...");
        if (!IntegrationController.unregisterIntegrationHelper(this))
            Log.w("winrest", "VivaWallet helper was not unregistered!");
    }
}
