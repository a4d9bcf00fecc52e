package com.cysavio.winrest.integrations;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.cysavio.winrest.WinrestApplication;

import org.json.JSONObject;

import java.util.Locale;

/**
 * Talks to the ITOS interface service through Messengers. Request methods only report whether the
 * message was sent. The service's answers arrive in ITOSResponseHandler and go to the native
 * device itosDeviceCode.
 */
public class ItosHelper extends IntegrationHelperBase {
	
	/**
	 * These are the what values the service receives. They are not sequential, so keep each value
	 * as it is.
	 */
	private static final int ITOS_MSG_REGISTER 			= 0;	// Register the client with the service
	private static final int ITOS_MSG_UNREGISTER 		= 8;	// Unregister the client from the service
	private static final int ITOS_MSG_GET_PRINTER_STATE = 4;	// Get printer state
	private static final int ITOS_MSG_PRINT 			= 1;	// Print receipt
	private static final int ITOS_MSG_NFC_ID 			= 2;	// Acquire NFC ID
	private static final int ITOS_MSG_CANCEL_NFC 		= 10;	// Cancel NFC operation
	
	// ITOS Helper error codes
	private static final int ITOS_ERR_OK = 0;
	/**
	 * Non-zero results mean the request never left this helper.
	 */
	private static final int ITOS_ERR_NOT_REGISTERED = 1;
	private static final int ITOS_ERR_SEND_MESSAGE_FAIL = 2;
	
	// ITOS Interface constants
	private static final String SERVICE_PACKAGE = "com.cysavio.itosinterfaceservice";
	private static final String SERVICE_CLASS   = "com.cysavio.itosinterfaceservice.ITOSInterfaceService";

	// The context used to bind the service
	private Context context;
	
	// The native device that receives the service responses
	public int itosDeviceCode;
	
	// The messenger manager (if initialized)
	private Messenger itosSrvMessenger;
	// The svc responses handler
	private Messenger itosReplyMessenger;
	// Service state
	private boolean itosServiceActive;
	private boolean itosServiceBound;
	private boolean itosHelperRegistered;

	public ItosHelper(Context ctx, int deviceCode) {
		// Register the ITOS Helper
		Log.d("winrest", "Registering ITOS helper...");
		// A refused registration is only logged. The service is not bound until initService.
		itosHelperRegistered = IntegrationController.registerIntegrationHelper(this);
		if (!itosHelperRegistered) {
			Log.w("winrest", "ITOS helper already registered or another registered helper is using the same helper code.");
		}

		itosSrvMessenger = null;
		itosReplyMessenger = null;
		itosServiceActive = false;
		context = ctx;
		itosDeviceCode = deviceCode;
	}

	public boolean initService() {
		// Bind to the ITOS interface service
		Intent bindIntent = new Intent();
		Log.d("winrest", "Binding to ITOS Interface Service " + SERVICE_CLASS);
		bindIntent.setComponent(new ComponentName(SERVICE_PACKAGE, SERVICE_CLASS));
		// True only means the bind was accepted. Requests return ITOS_ERR_NOT_REGISTERED until
		// onServiceConnected has sent the register message.
		if (context.bindService(bindIntent, itosServiceConnection, Context.BIND_AUTO_CREATE)) {
			Log.i("winrest", "Bound with ITOS Interface Service");
			itosServiceBound = true;
			return true;
		}
		else {
			Log.e("winrest", "Bind to ITOS Interface Service failed");
			return false;
		}
	}
	
	public int requestPrinterState() {
		if (!itosServiceActive) {
			return ITOS_ERR_NOT_REGISTERED;
		}

		// Ask the service for printer state
		Message msg = Message.obtain(null, ITOS_MSG_GET_PRINTER_STATE);
		try {
			itosSrvMessenger.send(msg);
		}
		catch (Exception E) {
			Log.e("winrest", "Failed to send message to ITOS Interface Service");
			E.printStackTrace();
			return ITOS_ERR_SEND_MESSAGE_FAIL;
		}

		return ITOS_ERR_OK;
	}
	
	public int requestPrint(String printData, int printCommand) {
		if (!itosServiceActive) {
			return ITOS_ERR_NOT_REGISTERED;
		}
		
		// Send the print data asynchronously to the service and request result
		Message msg = Message.obtain(null, ITOS_MSG_PRINT, printCommand, 0);
		Bundle itosBundle = new Bundle();
		itosBundle.putString("itos_print_job", printData);
		msg.setData(itosBundle);

		// Send message
		try	{
			itosSrvMessenger.send(msg);
		}
		catch (Exception e)	{
			Log.e("winrest", "Failed to send message to ITOS Interface Service");
			e.printStackTrace();
			return ITOS_ERR_SEND_MESSAGE_FAIL;
		}

		return ITOS_ERR_OK;
	}

	public int requestNfcId(int nfcCommand) {
		if (!itosServiceActive) {
			return ITOS_ERR_NOT_REGISTERED;
		}
		
		// Request nfc ID
		Message msg = Message.obtain(null, ITOS_MSG_NFC_ID, nfcCommand, 0);

		// Send message
		try	{
			itosSrvMessenger.send(msg);
		}
		catch (Exception e)	{
			Log.e("winrest", "Failed to send message to ITOS Interface Service");
			e.printStackTrace();
			return ITOS_ERR_SEND_MESSAGE_FAIL;
		}

		return ITOS_ERR_OK;
	}
	
	public int requestNfcCancel() {
		if (!itosServiceActive) {
			return ITOS_ERR_NOT_REGISTERED;
		}
		
		// Cancel the NFC operation
		Message msg = Message.obtain(null, ITOS_MSG_CANCEL_NFC);

		// Send message
		try	{
			itosSrvMessenger.send(msg);
		}
		catch (Exception e)	{
			Log.e("winrest", "Failed to send message to ITOS Interface Service");
			e.printStackTrace();
			return ITOS_ERR_SEND_MESSAGE_FAIL;
		}

		return ITOS_ERR_OK;
	}

	private ServiceConnection itosServiceConnection = new ServiceConnection()	{
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Keep comm mechanism
			itosSrvMessenger = new Messenger(binder);
			// Create interception messenger to get the response from ITOS interface
			itosReplyMessenger = new Messenger(new ITOSResponseHandler());
			// Message to register
			Message msg = Message.obtain(null, ITOS_MSG_REGISTER);
			// replyTo is how the service answers this client. itosServiceActive is set only after
			// the register message was sent.
			msg.replyTo = itosReplyMessenger;
			try	{
				// Process registration on ITOS interface
				itosSrvMessenger.send(msg);
				// Update service activity
				itosServiceActive = true;
			}
			catch (Exception E)	{
				Log.e("winrest", "Failed to register with ITOS Interface Service messenger");
				E.printStackTrace();
				itosServiceActive = false;
			}
		}

		/*
		 * Handles the responses from the ITOS Interface Service
		 */
		class ITOSResponseHandler extends Handler {
			/**
			 * The packet sent on holds message.what in bytes 0-3 and the JSON byte length in bytes
			 * 4-7, both little-endian, then the JSON. E.g. {"reply":1,"status":0} with an empty
			 * bundle is 22 bytes, giving a 30-byte packet. The length comes from getBytes(), so it
			 * counts bytes, not characters.
			 */
			@Override
			public void handleMessage(Message message) {
				// Create the JSON response, to send to ItosDevice properly
				StringBuilder jsonBuilder = new StringBuilder();
				// Builds {"reply":arg1,"status":arg2,...} with every bundle entry added as a
				// quoted string.
				jsonBuilder.append(String.format(Locale.US, "{\"reply\":%d,\"status\":%d", message.arg1, message.arg2));
				// Append the JSON with all data fields, with results
				Bundle bundleData = message.getData();
				if (bundleData != null) {
					for (String key : bundleData.keySet()) {
						// Keys and values are escaped; a value that is not a string is written
						// as its text.
						jsonBuilder.append(String.format(",%s:%s", JSONObject.quote(key), JSONObject.quote(String.valueOf(bundleData.get(key)))));
					}
				}
				jsonBuilder.append("}");
				// Convert to byte[]
				byte[] binJson = jsonBuilder.toString().getBytes();
				// Create the wrapper packet: message ID, JSON size and JSON data
				byte[] binData = new byte[8 + binJson.length];
				// Set ITOS message ID
				WinrestApplication.writeInt32LE(binData, 0, message.what);
				// Save the JSON size
				WinrestApplication.writeInt32LE(binData, 4, binJson.length);
				// Check arrays
				if (binJson.length > 0) {
					// Copy and store json data
					System.arraycopy(binJson, 0, binData, 8, binJson.length);
				}

				// Send the final message (to the device linked on the helper)
				WinrestApplication.sendNativeDeviceMessage(itosDeviceCode, binData);
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			// The reply messenger is kept. Requests return ITOS_ERR_NOT_REGISTERED until a new
			// onServiceConnected registers again.
			itosSrvMessenger = null;
			itosServiceActive = false;
		}
	};
	
	/*
	 * ITOS Helper, with no need for the callback event
	 */
	@Override
	public boolean hasData() {
		return false;
	}

	@Override
	public void onData(int requestCode, int resultCode, Intent data) {}
	
	// -------------------------------------------------------------------------------------------------
	// -------------------------------------------------------------------------------------------------
	// -------------------------------------------------------------------------------------------------
	
	@Override
	public void dispose(Context context) {
		// Unregister from the service (only if connected)
		if (itosSrvMessenger != null) {
			// Unregister goes out before the messenger is dropped, as no message can reach the
			// service afterwards.
			Message msg = Message.obtain(null, ITOS_MSG_UNREGISTER);
			try {
				// Send message to unregister
				itosSrvMessenger.send(msg);
			}
			catch (Exception e) {
				Log.e("winrest", "Failed to unregister ITOS Interface Service");
				e.printStackTrace();
			}
			itosSrvMessenger = null;
		}
		// This is the dispose parameter, which shadows the field that initService bound with.
		if (context != null) {
			// Close service bind if required
			if (itosServiceBound) {
				context.unbindService(itosServiceConnection);
				itosServiceBound = false;
			}
		}

		// Unregister the ITOS helper
		Log.d("winrest", "Unregistering Itos helper...");
		// A helper whose registration was refused leaves the registered one with its code alone.
		if (itosHelperRegistered && !IntegrationController.unregisterIntegrationHelper(this)) {
			Log.w("winrest", "Itos helper was not unregistered!");
		}
	}

	@Override
	public int getIntegrationCode() {
		return IntegrationConstants.INTEGRATION_CODE_ITOS;
	}
}
