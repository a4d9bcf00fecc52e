/*
 * Keeps a static application context, detects the NFC adapter at start and runs NFC reader mode,
 * rebroadcasting discovered tags as integration events. onCreate must run before getAppContext,
 * getExternalFilesDir or the tag callback can use the context. startReader and stopReader toggle
 * reader mode on a given activity and share nfcReaderModeActive. Loading the class also loads the
 * native winrest library behind sendNativeDeviceMessage.
 */
package com.cysavio.winrest;

import android.app.Application;
import android.app.NativeActivity;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.util.Log;

import com.cysavio.winrest.integrations.IntegrationConstants;

import java.io.File;

public class WinrestApplication extends Application {
    public static final String TAG = "winrest";
    public static final int REQUEST_CODE_SCAN_BARCODE = 2;

    // Our application context to be used everywhere we need...
    private static Context context;

    // Used at NFC toggle for disableReaderMode
    private static boolean nfcReaderModeActive = false;

    private static NfcAdapter mNfcAdapter;
    private static NFCReaderCallback nfcReaderCallback;

    public static int deviceAPIVersion = Build.VERSION.SDK_INT;
    public static boolean deviceNfcEnabled = false;
    public static boolean deviceNfcEnableBeep = true;

    /**
     * Set from the package name in onCreate.
     */
    public static String ApplicationID;
    /**
     * Flag signaling that the Winrest NFC driver is registered
     */
    public static boolean androidNfcDriverRegistered = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored statically so code without a Context can reach it through getAppContext.
        context = this;
        ApplicationID = context.getPackageName();

        // Test for NFC adapter availability
        if (deviceAPIVersion >= Build.VERSION_CODES.KITKAT) {
            mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
            nfcReaderCallback = new NFCReaderCallback();
            if (mNfcAdapter != null) {
                //Device has NFC adapter
                Log.v(TAG, "Found a NFC adapter");
                // Records the NFC state at start only; later changes in the system NFC setting are
                // not seen here.
                deviceNfcEnabled = mNfcAdapter.isEnabled();
                Log.v(TAG, "NFC adapter is " + (mNfcAdapter.isEnabled() ? "enabled" : "disabled"));
            } else {
                deviceNfcEnabled = false;
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.w(TAG, "Application is running low on memory!");
    }

    public static Context getAppContext() {
        return WinrestApplication.context;
    }

    public static NfcAdapter getNfcAdapter() {
        return mNfcAdapter;
    }

    private class NFCReaderCallback implements NfcAdapter.ReaderCallback {

        @Override
        public void onTagDiscovered(Tag tag) {
            if (deviceAPIVersion >= Build.VERSION_CODES.KITKAT) {
                // Tags are dropped while no NFC driver is registered.
                if (androidNfcDriverRegistered) {
                    Log.d(TAG, ">>> TAG DETECTED: " + tag.toString());
                    // Broadcast the detected tag as an integration event
                    Intent intent = new Intent("com.cysavio.INTEGRATION_BROADCAST");
                    intent.putExtra("INTEGRATION_CODE", IntegrationConstants.INTEGRATION_CODE_ANDROID_NFC);
                    intent.putExtra("tag", tag);
                    getAppContext().sendBroadcast(intent);
                }
            }
        }
    }

    public static void startReader(NativeActivity activity) {
        if (mNfcAdapter != null) {
            if (androidNfcDriverRegistered) {
                Log.i(TAG, "Starting NFC reader mode...");
                int flags = 0;
                if (!deviceNfcEnableBeep) {
                    flags = NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS;
                }
                // Only NFC-A tags are polled and the NDEF check is skipped; the platform sound is
                // muted when deviceNfcEnableBeep is false.
                flags = flags | NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK;
                mNfcAdapter.enableReaderMode(activity, nfcReaderCallback, flags, null);
                // Lets stopReader call disableReaderMode only after a matching enable.
                nfcReaderModeActive = true;
            }
        }
    }

    public static void stopReader(NativeActivity activity) {
        if (mNfcAdapter != null) {
            if (nfcReaderModeActive) {
                Log.i(TAG, "Stopping NFC reader mode...");
                mNfcAdapter.disableReaderMode(activity);
                nfcReaderModeActive = false;
            }
        }
    }

    public static String getExternalFilesDir() {
        File dir = WinrestApplication.getAppContext().getExternalFilesDir(null);
        // Returns null when external storage is unavailable.
        return (dir != null) ? dir.getAbsolutePath() : null;
    }

    /**
     * byte to HEX in String
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        int l = 0;
        for (byte b : bytes) {
            // Each byte becomes two uppercase hex digits, and a newline follows every eighth byte;
            // for example, 10 bytes give 16 digits, a newline, then 4 digits.
            sb.append(String.format("%02X", b));
            if (++l % 8 == 0) {
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    public static void writeInt32LE(byte []v, int p_addr, int i_data) {
        // Writes the low byte first into four slots starting at p_addr, so 0x12345678 becomes 78
        // 56 34 12; the array must have room up to index p_addr+3.
        v[p_addr++] = (byte) ((i_data) & 0xff);
        v[p_addr++] = (byte) ((i_data >> 8) & 0xff);
        v[p_addr++] = (byte) ((i_data >> 16) & 0xff);
        v[p_addr++] = (byte) ((i_data >> 24) & 0xff);
    }

    // JNI calls to native code

    public static native void sendNativeDeviceMessage(int message_type, byte[] message_data);

    // Library loading
    static {
        // Load the native library
        System.loadLibrary("winrest");
    }
}
