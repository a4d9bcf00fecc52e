package com.cysavio.winrest.integrations;

import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Static registry holding at most one helper per integration code, shared by every helper
 * instance.
 */
public class IntegrationController {

	// Registered helpers
    private static List<IntegrationHelperBase> helpersList = new ArrayList<IntegrationHelperBase>();
    
    // -------------------------------------------------------------------------------------------------
	// Register/Unregister integration interfaces
	// -------------------------------------------------------------------------------------------------
	
    protected static boolean registerIntegrationHelper(IntegrationHelperBase helper) {
		// Validate integration helper
		if (helper == null) {
			Log.e("winrest", "Trying to register a NULL instance of IntegrationHelperBase");
			return false;
		}

		// Get integration code from helper
		int helperCode = helper.getIntegrationCode();
		
		// Make sure registered helpers don't have the same integration code
		boolean found = false;
		// A duplicate code is refused, and the helper registered first stays. Helpers call this
		// from their constructors, so getIntegrationCode must not depend on fields they set later.
		if (!helpersList.isEmpty()) {
			for (IntegrationHelperBase cmp : helpersList) {
				if (cmp.getIntegrationCode() == helperCode) {
					// Flag error
					found = true;
					break;
				}
			}
		}

		// Return error if helper code already registered
		if (found) {
			return false;
		}

		// Register helper
		Log.i("winrest", "Registering helper with code " + helperCode);
		helpersList.add(helper);
		
		// OK
		return true;
	}
	
	protected static boolean unregisterIntegrationHelper(IntegrationHelperBase helper) {
		// Validate integration helper
		if (helper == null) {
			Log.e("winrest", "Trying to unregister a NULL instance of IntegrationHelperBase");
			return false;
		}

		// Get integration code from helper
		int helperCode = helper.getIntegrationCode();

		// Search for the registered helper with the same integration code
		boolean found = false;
		IntegrationHelperBase foundHelper = null;
		// Matching is by code, not by instance, so any helper with the same code removes the
		// registered one. A code that is not registered counts as success.
		if (!helpersList.isEmpty()) {
			for (IntegrationHelperBase cmp : helpersList) {
				if (cmp.getIntegrationCode() == helperCode) {
					// Keep the match
					found = true;
					foundHelper = cmp;
					break;
				}
			}
		}

		// Nothing to unregister if the helper was not previously registered
		if (!found)
			return true;
		
		// Unregister helper
		Log.i("winrest", "Unregistering helper with code " + helperCode);
		if (!helpersList.remove(foundHelper)) {
			Log.e("winrest", "Failed to unregister helper");
			return false;
		}
		
		// OK
		return true;
	}
	
	public static void sendDataToHelper(int helperCode, int resultCode, Intent data) {
		// Search helper in base list to check if it's registered
		boolean helperFound = false;
		
		// Every entry with the code gets the data, and null entries are skipped.
		if (!helpersList.isEmpty()) {
			for (IntegrationHelperBase cmp : helpersList) {
				// Check if helper has valid code and match the requested one
				if ((cmp != null) && (cmp.getIntegrationCode() == helperCode)) {
					// Validated
					helperFound = true;
					// Call the interface
					cmp.onData(helperCode, resultCode, data);
				}
			}
		}
		
		// Log error
		if (!helperFound) {
			Log.w("winrest", "No registered helpers found for request code " + helperCode);
		}
	}
}
