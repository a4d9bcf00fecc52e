/*
 * Receives NFC tag intents routed by IntegrationController, classifies each tag from its
 * technology list and keeps an IsoDep or NfcA handle for raw exchanges. onData records the tag. A
 * caller then runs tagConnect, then one or more sendCommand calls whose reply bytes land in the
 * shared tagBuffer, then tagDisconnect or invalidateTag. When a tag offers both technologies,
 * IsoDep is used for connecting, exchanging and closing. Status methods return the negative codes
 * below, while sendCommand returns a byte count on success.
 */
package com.cysavio.winrest.integrations;

import android.content.Context;
import android.content.Intent;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcA;
import android.os.Build;
import android.util.Log;

import com.cysavio.winrest.WinrestApplication;

public class AndroidNFCHelper extends IntegrationHelperBase {
	
	// The registered integration code
	private static final int INTEGRATION_CODE = IntegrationConstants.INTEGRATION_CODE_ANDROID_NFC;
	
	// Error codes
	private static final int ANDROID_NFC_OPERATION_SUCCESS = 0;
	/**
	 * Failures are negative so sendCommand can return a non-negative reply length in the same int;
	 * success shares the value 0 with an empty reply.
	 */
	private static final int ANDROID_NFC_OPERATION_FAILED = -1;
	private static final int ANDROID_NFC_OPERATION_NOTAG = -2;
	private static final int ANDROID_NFC_OPERATION_INVALID_SIZE = -3;
	private static final int ANDROID_NFC_OPERATION_DISCONNECTED = -4;
	
	// Detected tag types
	private static final int TAG_TYPE_UNKNOWN             = 0;
	private static final int TAG_TYPE_MIFARE_ULTRALIGHT_C = 1;
	private static final int TAG_TYPE_MIFARE_ULTRALIGHT   = 2;
	private static final int TAG_TYPE_MIFARE_CLASSIC      = 3;
	/**
	 * Assigned to any tag exposing IsoDep, replacing a Mifare type set by an earlier entry in the
	 * technology list.
	 */
	private static final int TAG_TYPE_ANDROID_HCE         = 99;
	
	// Maximum buffer size for data exchange
	private static final int ANDROID_NFC_MAX_BUFFER_SIZE = 512;

	// NFC technology handlers
    private Tag     tagNfc;
    private NfcA    mNfca;
    private IsoDep  mIsoDep;
	
	// NFC availability
	private boolean nfcReady;

	// Data for managed tags
	private byte[] tagData;
	private int    tagType;
	
	// Local buffer for data exchange
	private byte[] tagBuffer;
	private int    tagBufferSize;
	
	/**
	 * Registration happens here, so the code from getIntegrationCode must be unique among
	 * registered helpers; a clash leaves nfcReady false and onData then drops every tag.
	 */
	public AndroidNFCHelper() {
		// Android NFC requires API 19 or later
		if (WinrestApplication.deviceAPIVersion < Build.VERSION_CODES.KITKAT) {
			Log.e("winrest", "Android NFC is not supported for this API");
			// Returning early leaves the helper unregistered with nfcReady at its default false,
			// so no tag is ever handled.
			return;
		}
		
		Log.d("winrest", "Registering Android NFC helper...");
		if (!IntegrationController.registerIntegrationHelper(this)) {
			Log.w("winrest", "Android NFC helper already registered or another registered helper is using the same integration code.");
			nfcReady = false;
		}
		else {
			WinrestApplication.androidNfcDriverRegistered = true;
			nfcReady = true;
		}
		
		// Initialize some variables
		tagType = TAG_TYPE_UNKNOWN;
		tagBufferSize = 0;
		tagNfc = null;
		mNfca = null;
	}
	
	// -------------------------------------------------------------------------------------------------
	// -------------------------------------------------------------------------------------------------
	// -------------------------------------------------------------------------------------------------
	
	@Override
	public void onData(int requestCode, int resultCode, Intent data) {
    	// Skip tags while the driver is not ready
    	if (!isNfcReady()) {
    		Log.v("winrest", "Skipping tag... Cause: Driver not ready yet");
    		return;
    	}
    	
    	// Validate code
		if (requestCode != getIntegrationCode()) {
			Log.e("winrest", "Android NFC helper error. Invalid helper code received on callback 'onResult'.");
			return;
		}
		
        Tag detectedTag = data.getParcelableExtra("tag");
        if (detectedTag == null) {
            // A missing "tag" extra leaves the previous tag's state untouched.
            return;
        }
        
        // Retrieve the tag serial number
        tagData = detectedTag.getId();
        
        // Assume unknown tag
        tagType = TAG_TYPE_UNKNOWN;
        
        // Reset tech pointers
        mNfca = null;
        // Both handles are cleared so a new tag never inherits a connection handle from the
        // previous one.
        mIsoDep = null;
		
        // Loop through the technologies
        String[] techs = detectedTag.getTechList();
        // Entries are checked in list order, so a later Mifare entry overwrites the type set by an
        // earlier one until IsoDep ends the loop.
        for (String tech : techs) {
	    	if (tech.equals(MifareUltralight.class.getName())) {
				MifareUltralight mifare = MifareUltralight.get(detectedTag);
				switch (mifare.getType()) {
					case MifareUltralight.TYPE_ULTRALIGHT:
						tagType = TAG_TYPE_MIFARE_ULTRALIGHT;
						break;
					case MifareUltralight.TYPE_ULTRALIGHT_C:
						tagType = TAG_TYPE_MIFARE_ULTRALIGHT_C;
						break;
					case MifareUltralight.TYPE_UNKNOWN:
						break;
				}
			}
			else if (tech.equals(MifareClassic.class.getName())) {
				tagType = TAG_TYPE_MIFARE_CLASSIC;
			}
			else if (tech.equalsIgnoreCase(IsoDep.class.getName())) {
				tagType = TAG_TYPE_ANDROID_HCE;
				// Save the IsoDep pointer
				mIsoDep = IsoDep.get(detectedTag);
				// Example: a reported maximum of 1000 is capped to 512, giving a 512-byte buffer.
				tagBufferSize = mIsoDep.getMaxTransceiveLength();
				if (tagBufferSize > ANDROID_NFC_MAX_BUFFER_SIZE) 
					tagBufferSize = ANDROID_NFC_MAX_BUFFER_SIZE;
				tagBuffer = new byte[tagBufferSize];
				// Because of this break, an NfcA entry listed after IsoDep never sets mNfca, while
				// one listed before it keeps its handle but has its buffer replaced by this one.
				break; // Stop looking once IsoDep is found
			}
	    	else if (tech.equals(NfcA.class.getName())) {
	    		// Obtain the NfcA pointer
    			mNfca = NfcA.get(detectedTag);
				tagBufferSize = mNfca.getMaxTransceiveLength();
				tagBuffer = new byte[tagBufferSize];
	    	}
        }

     	// Dump some debug info
     	logTagFound();
     	
     	// Keep track of current tag
     	tagNfc = detectedTag;
	}
	
	@Override
	public boolean hasData() {
		// True from a processed tag until invalidateTag clears it.
		return (tagNfc != null);
	}

	public boolean hasNfcAdapter() {
		return (WinrestApplication.getNfcAdapter() != null);
	}
	
	public boolean isNfcEnabled() {
		if (WinrestApplication.getNfcAdapter() == null)
			return false;
		else
			return WinrestApplication.getNfcAdapter().isEnabled();
	}
	
	/**
	 * invalidateTag does not clear this, nor the type or buffer, so the last tag's ID stays
	 * readable afterwards.
	 */
	public byte[] getTagId() {
		return tagData;
	}
	
	public boolean supportsNfcA() {
		return mNfca != null;
	}

	public boolean supportsIsoDep() {
		return mIsoDep != null;
	}

	public int getTagType() {
		return tagType;
	}
	
	public int getTagBufferSize() {
		return tagBufferSize;
	}

	public byte[] getTagBuffer() {
		return tagBuffer;
	}

	public int tagConnect() {
		// Both handles are null when no tag has been processed or after invalidateTag has run.
		if ((mNfca == null) && (mIsoDep == null)) {
			return ANDROID_NFC_OPERATION_NOTAG;
		}
		
		try {
			// IsoDep takes precedence when the tag exposes both.
			if (mIsoDep != null) {
				Log.d("winrest", "Android NFC: Connecting using IsoDep");
				mIsoDep.connect();
			}
			else {
				Log.d("winrest", "Android NFC: Connecting using Nfc-A");
				mNfca.connect();
			}
		}
		catch (Exception e) {
			Log.e("winrest", "Android NFC: Error sending command");
			e.printStackTrace();
			return ANDROID_NFC_OPERATION_FAILED;
		}
		
		return ANDROID_NFC_OPERATION_SUCCESS;
	}
	
	public int tagDisconnect() {
		if ((mNfca == null) && (mIsoDep == null)) {
			return ANDROID_NFC_OPERATION_NOTAG;
		}
		
		try {
			if (mIsoDep != null) {
				if (mIsoDep.isConnected()) {
					mIsoDep.close();
				}
			}
			else if (mNfca.isConnected()) {
				mNfca.close();
			}
		}
		catch (Exception e) {
			Log.e("winrest", "Android NFC: Error sending command");
			e.printStackTrace();
			return ANDROID_NFC_OPERATION_FAILED;
		}

		return ANDROID_NFC_OPERATION_SUCCESS;
	}
	
	public boolean isTagConnected() {
		if ((mNfca == null) && (mIsoDep == null)) {
			return false;
		}

		if (mIsoDep != null)
			return mIsoDep.isConnected();
		else    // Assume mNfca has a value
			return mNfca.isConnected();
	}
	
	public int sendCommand(byte[] data) {
		if ((mNfca == null) && (mIsoDep == null)) {
			return ANDROID_NFC_OPERATION_NOTAG;
		}
		
		// tagConnect must have succeeded first; an unopened handle yields -4 without any exchange.
		if (mIsoDep != null) {
			if (!mIsoDep.isConnected())
				return ANDROID_NFC_OPERATION_DISCONNECTED;
		}
		else {
			if (!mNfca.isConnected())
				return ANDROID_NFC_OPERATION_DISCONNECTED;
		}
		
		try	{
			// Declare data source and result handler
			byte[] resultData;

			// Retrieve result
			if (mIsoDep != null)
				resultData = mIsoDep.transceive(data);
			else    // Assume mNfca has a value
				resultData = mNfca.transceive(data);

			// result size
			int resultSize = resultData.length;
			// Example: with a 512-byte buffer, a 20-byte reply is copied and 20 is returned, while
			// a 600-byte reply returns -3 and leaves the buffer unchanged.
			if (resultSize > tagBufferSize)
				return ANDROID_NFC_OPERATION_INVALID_SIZE;
			
			// Copy data
			System.arraycopy(resultData, 0, tagBuffer, 0, resultSize);
			
			// Return copied/transceived data size
			return resultSize;
		}	
		catch (Exception e)	
		{
			Log.e("winrest", "Android NFC: Error sending command");
			e.printStackTrace();
			return ANDROID_NFC_OPERATION_FAILED;
		}
	}
	
	/**
	 * Close failures are ignored so both handles and tagNfc are always cleared.
	 */
	public void invalidateTag() {
		// Disconnect and invalidate the NfcA/IsoDep tag
		if (mIsoDep != null) {
			if (mIsoDep.isConnected()) {
				try	{
					mIsoDep.close();
				}
				catch (Exception e) {}
			}
			mIsoDep = null;
		}

		if (mNfca != null) {
			if (mNfca.isConnected()) {
				try	{
					mNfca.close();
				}
				catch (Exception e) {}
			}
			mNfca = null;
		}
		
		// Stop keeping track of current tag
		tagNfc = null;
		
		// Log
		Log.d("winrest", "Android NFC: Tag invalidated");
	}
	
    private void logTagFound() {
    	String typeInfo;

        // DETECTED
        Log.d("winrest", "NFC Tag found with ID: " + WinrestApplication.bytesToHex(tagData));
        switch (tagType) {
        	case TAG_TYPE_MIFARE_ULTRALIGHT_C:
        		typeInfo = "Mifare Ultralight C";
        		break;
        	case TAG_TYPE_MIFARE_ULTRALIGHT:
        		typeInfo = "Mifare Ultralight";
        		break;
        	case TAG_TYPE_MIFARE_CLASSIC:
        		typeInfo = "Mifare Classic";
        		break;
        	case TAG_TYPE_ANDROID_HCE:
        		typeInfo = "Android HCE";
        		break;
        	default:
        		typeInfo = "Unknown";
        		break;
        }
        Log.d("winrest", "NFC tag type: " + typeInfo);
        if (mNfca != null) {
            Log.d("winrest", "NFC tag supports NfcA");
            Log.d("winrest", "NFC tag max transceeve size: " + mNfca.getMaxTransceiveLength());
        }
        if (mIsoDep != null) {
        	Log.d("winrest", "NFC tag supports IsoDep");
        	Log.d("winrest", "NFC tag max transceieve size: " + mIsoDep.getMaxTransceiveLength());
        }
    }
	
	public boolean isNfcReady() {
		return nfcReady;
	}
	
	// -------------------------------------------------------------------------------------------------
	// -------------------------------------------------------------------------------------------------
	// -------------------------------------------------------------------------------------------------
	
	@Override
	public void dispose(Context context) {
		// Invalidate tag
		if (tagNfc != null) {
			// Only needed when a tag is held; invalidateTag closes any open connection.
			invalidateTag();
		}
		
		// Unregister
		Log.d("winrest", "Unregistering Android NFC helper...");
		if (!IntegrationController.unregisterIntegrationHelper(this)) {
			Log.w("winrest", "Android NFC helper was not unregistered!");
		}
		// Cleared even when the controller reports that unregistering failed.
		WinrestApplication.androidNfcDriverRegistered = false;
	}

	@Override
	public int getIntegrationCode() {
		return INTEGRATION_CODE;
	}
}
