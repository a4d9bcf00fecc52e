package com.cysavio.winrest.integrations;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/*
 *	Handles intents directed to integration helpers
 */
public class IntegrationBroadcastReceiver extends BroadcastReceiver {
	
	/**
	 * A missing INTEGRATION_CODE extra reads as 0 and is rejected as below
	 * INTEGRATION_CODE_HELPERS_BASE. A missing RESULT_CODE is passed on as 0.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Validate intent
		int helperCode = intent.getIntExtra("INTEGRATION_CODE", 0);
		
		// Validate code
		if (helperCode < IntegrationConstants.INTEGRATION_CODE_HELPERS_BASE) {
			Log.e("winrest", "Error in class IntegrationBroadcastReceiver. Received a message with an invalid integration code. Received code: " + helperCode);
			return;
		}
		
		// Redirect intent to the associated helper
		int resultCode = intent.getIntExtra("RESULT_CODE", 0);
		
		// Call the helper
		IntegrationController.sendDataToHelper(helperCode, resultCode, intent);
	}
}
