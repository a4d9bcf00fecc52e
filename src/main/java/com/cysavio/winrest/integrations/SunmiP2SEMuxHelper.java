/*
 * Talks to a separate bound NFC interface service through Android Messenger IPC and relays its
 * replies to a native device channel. initService binds to the service; once it connects, the
 * helper sends a register message carrying its own reply Messenger and marks itself active.
 * pingService and sendNfcMessage send requests only while active and return an SRV_ERR code. Each
 * reply becomes JSON text behind a binary header and goes to
 * WinrestApplication.sendNativeDeviceMessage under the device code given at construction. dispose
 * unregisters from the service, unbinds and removes the helper from the controller.
 */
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

public class SunmiP2SEMuxHelper extends IntegrationHelperBase {
    /**
     * Static so the static reply handler, which holds no helper reference, can address the native
     * device.
     */
    private static int sunmiP2seMuxDeviceCode;

    // Sunmi P2SE Service specific message types
    private static final int SRV_MSG_REGISTER = 0;
    private static final int SRV_MSG_NFC_MESSAGE = 1;
    private static final int SRV_MSG_NFC_INFO_MSG = 2;
    private static final int SRV_MSG_UNREGISTER = 8;
    private static final int SRV_MSG_PING = 15;

    // Sunmi P2SE Service specific error codes
    private static final int SRV_ERR_OK = 0;
    private static final int SRV_ERR_NOT_REGISTERED = 1;
    private static final int SRV_ERR_SEND_MESSAGE_FAIL = 2;

    // Sunmi P2SE Service specific constants
    private static final String SERVICE_PACKAGE = "com.cysavio.sunmip2senfcinterfaceservice";
    private static final String SERVICE_CLASS = "com.cysavio.sunmip2senfcinterfaceservice.SunmiP2seNfcInterfaceService";

    // Sunmi P2SE Service specific members
    private boolean sunmiP2SEServiceActive;
    /**
     * The active flag is set only after the register message is sent and is checked by both send
     * methods. The bound flag is set when bindService succeeds and cleared only in dispose, which
     * uses it to decide whether to unbind.
     */
    private boolean sunmiP2SEServiceBound;
    private Messenger mSunmiP2SEServiceMessenger;
    private Messenger mSunmiP2SEReplyMessenger;

    // Sunmi P2SE Service specific internal objects
    private Context context;

    public SunmiP2SEMuxHelper(int sunmiP2SEDeviceCode) {
        super();

        Log.d("winrest", "Registering Sunmi P2SE Service helper...");
        if (!IntegrationController.registerIntegrationHelper(this))
            Log.w("winrest", "Sunmi P2SE Service helper already registered or another registered helper is using the same helper code.");

        mSunmiP2SEServiceMessenger = null;
        mSunmiP2SEReplyMessenger = null;
        sunmiP2SEServiceActive = false;

        // This overwrites the shared static code, so every reply handler uses the most recently
        // constructed helper's device code.
        sunmiP2seMuxDeviceCode = sunmiP2SEDeviceCode;
    }

    @Override
    public int getIntegrationCode() {
        return IntegrationConstants.INTEGRATION_CODE_SUNMI_P2SE_MUX;
    }

    private final ServiceConnection sunmiP2SEServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName comp, IBinder binder) {
            // Sunmi P2SE Service specific initializations
            mSunmiP2SEServiceMessenger = new Messenger(binder);
            // The service answers through this replyTo Messenger; its Handler uses the looper of
            // the thread running this callback.
            mSunmiP2SEReplyMessenger = new Messenger(new SunmiP2SEResponseHandler());

            // Sunmi P2SE Service specific register step #1
            Message msg = Message.obtain(null, SRV_MSG_REGISTER);
            msg.replyTo = mSunmiP2SEReplyMessenger;

            // Sunmi P2SE Service specific register step #2
            try {
                mSunmiP2SEServiceMessenger.send(msg);
                // Active only if the register message reached the binder; otherwise both send
                // methods keep returning SRV_ERR_NOT_REGISTERED.
                sunmiP2SEServiceActive = true;
            } catch (Exception ex) {
                Log.e("winrest", "Failed to register with Sunmi P2SE Service messenger");
                ex.printStackTrace();
                sunmiP2SEServiceActive = false;
            }
        }

        public void onServiceDisconnected(ComponentName comp) {
            // Sunmi P2SE Service specific cleanup
            mSunmiP2SEServiceMessenger = null;
            // The bound flag is left set, so dispose still unbinds after the service drops.
            sunmiP2SEServiceActive = false;
        }
    };

    /**
     * Forwards service replies as JSON to the native device, prefixed by a
     * header with the message type and the data length.
     */
    private static class SunmiP2SEResponseHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            StringBuilder sb = new StringBuilder();
            // The body is built by hand, with arg1 as reply and arg2 as status; arg1 1, arg2 0 and
            // no bundle give {"reply":1,"status":0}. Locale.US keeps the digits ASCII.
            sb.append(String.format(Locale.US, "{\"reply\":%d,\"status\":%d", msg.arg1, msg.arg2));

            Bundle bundle = msg.getData();
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    // Key and value are escaped with JSONObject.quote, and every value is written
                    // as a string through String.valueOf, whatever its type.
                    sb.append(String.format(",%s:%s", JSONObject.quote(key), JSONObject.quote(String.valueOf(bundle.get(key)))));
                }
            }
            sb.append("}");

            // The header is 8 bytes, message type then data length, each a 32-bit little-endian
            // int. The length counts encoded bytes, not characters, so a 22-byte body gives a
            // 30-byte message.
            byte[] devMsg = new byte[8 + sb.toString().getBytes().length];

            // Write header: MessageType
            WinrestApplication.writeInt32LE(devMsg, 0, msg.what);

            // Write header: Data length
            WinrestApplication.writeInt32LE(devMsg, 4, sb.toString().getBytes().length);

            // Copy data
            System.arraycopy(sb.toString().getBytes(), 0, devMsg, 8, sb.toString().getBytes().length);

            // Send Winrest message
            WinrestApplication.sendNativeDeviceMessage(sunmiP2seMuxDeviceCode, devMsg);
        }
    }

    /**
     * Sends a bare ping whose answer arrives later through the reply handler; returns
     * SRV_ERR_NOT_REGISTERED before registration and SRV_ERR_SEND_MESSAGE_FAIL if sending throws.
     */
    public int pingService() {
        if (!sunmiP2SEServiceActive)
            return SRV_ERR_NOT_REGISTERED;

        Message msg = Message.obtain(null, SRV_MSG_PING);
        try {
            mSunmiP2SEServiceMessenger.send(msg);
        } catch (Exception ex) {
            Log.e("winrest", "Failed to send message to Sunmi P2SE Service");
            ex.printStackTrace();
            return SRV_ERR_SEND_MESSAGE_FAIL;
        }

        return SRV_ERR_OK;
    }

    public int sendNfcMessage(String nfcData) {
        if (!sunmiP2SEServiceActive)
            return SRV_ERR_NOT_REGISTERED;

        Message msg = Message.obtain(null, SRV_MSG_NFC_MESSAGE);
        Bundle bundle = new Bundle();
        // The text travels under the nfc_data key of the message Bundle.
        bundle.putString("nfc_data", nfcData);
        msg.setData(bundle);

        try {
            mSunmiP2SEServiceMessenger.send(msg);
        } catch (Exception ex) {
            Log.e("winrest", "Failed to send message to Sunmi P2SE Service");
            ex.printStackTrace();
            return SRV_ERR_SEND_MESSAGE_FAIL;
        }

        return SRV_ERR_OK;
    }

    // Not used in this helper
    @Override
    public boolean hasData() {
        return false;
    }

    // Not used in this helper
    @Override
    public void onData(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Binds to the Sunmi P2SE Service
     * @param context Context used to bind the service
     * @return true if the bind call succeeded
     */
    public boolean initService(Context context) {
        Intent intent = new Intent();
        this.context = context;

        Log.d("winrest", "Binding to Sunmi P2SE Service " + SERVICE_CLASS);
        intent.setComponent(new ComponentName(SERVICE_PACKAGE, SERVICE_CLASS));

        // BIND_AUTO_CREATE starts the service if needed; true only means binding began, and the
        // helper becomes active later in onServiceConnected.
        if (context.bindService(intent, sunmiP2SEServiceConnection, Context.BIND_AUTO_CREATE)) {
            Log.i("winrest", "Bound with Sunmi P2SE Service");
            sunmiP2SEServiceBound = true;
            return true;
        } else {
            Log.e("winrest", "Bind to Sunmi P2SE Service failed");
        }

        // Failed to bind to service
        return false;
    }

    /**
     * Releases the Sunmi P2SE Service resources
     * @param context Android activity context
     */
    @Override
    public void dispose(Context context) {
        // Cleanup
        if (mSunmiP2SEServiceMessenger != null) {
            // Sent before unbinding, while the binding is still held; a send failure is logged and
            // cleanup continues.
            Message msg = Message.obtain(null, SRV_MSG_UNREGISTER);
            try {
                mSunmiP2SEServiceMessenger.send(msg);
            } catch (Exception ex) {
                Log.e("winrest", "Failed to unregister Sunmi P2SE Service");
                ex.printStackTrace();
            }

            mSunmiP2SEServiceMessenger = null;
        }

        // Unbinds only a binding this helper made, and only when a context is given.
        if ((context != null) && sunmiP2SEServiceBound) {
            context.unbindService(sunmiP2SEServiceConnection);
            sunmiP2SEServiceBound = false;
        }

        Log.d("winrest", "Unregistering Sunmi P2SE helper...");
        if (!IntegrationController.unregisterIntegrationHelper(this))
            Log.w("winrest", "Sunmi P2SE Service helper was not unregistered!");
    }
}
