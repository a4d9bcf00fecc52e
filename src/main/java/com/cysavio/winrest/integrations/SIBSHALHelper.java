/*
 * Drives a print service in another package through bound-service Messenger IPC and forwards the
 * service's replies to native code. initService starts the bind. On connection the helper sends a
 * register message carrying its own reply Messenger, and only then is serviceActive set, which
 * print requires. addPrinterData buffers lines as comma-separated JSON objects, and print wraps
 * them in an array and sends them as one job. dispose sends an unregister message and unbinds.
 * Replies are packed into a byte frame and passed to native code under the mux device code given
 * to the constructor.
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
import android.os.RemoteException;
import android.util.Log;

import com.cysavio.winrest.WinrestApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class SIBSHALHelper extends IntegrationHelperBase {

    private static final String SERVICE_PACKAGE = "com.cysavio.sibshalinterfaceservice";
    private static final String SERVICE_CLASS = SERVICE_PACKAGE + ".SIBSHalInterfaceService";

    private static final int SRV_MSG_REGISTER = 0;
    private static final int SRV_MSG_PRINT = 1;
    private static final int SRV_MSG_UNREGISTER = 8;

    /**
     * Static so the static reply handler can read it; every new instance overwrites the value for
     * all instances.
     */
    private static int sibsDevicesMuxDeviceCode;

    private Context context;
    /**
     * Messenger to the service; set on connection and cleared on disconnection.
     */
    private Messenger sibsSrvMessenger;
    private Messenger sibsReplyMessenger;
    /**
     * True only after the register message was sent successfully; print sends nothing while this
     * is false.
     */
    private boolean serviceActive;
    private boolean serviceBound;
    /**
     * Pending print lines as comma-separated JSON objects without the enclosing brackets; null
     * when no job is pending.
     */
    private StringBuilder sbPrinterData;
    private boolean printerFirstLine = true;

    private final ServiceConnection sibsDevicesConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Register with the service through its messenger so that
            // replies are delivered to our own reply messenger.
            sibsSrvMessenger = new Messenger(service);
            // Handler's no-argument constructor uses the current thread's Looper, and
            // onServiceConnected runs on the main thread, so replies are handled there.
            sibsReplyMessenger = new Messenger(new SIBSDevicesResponseHandler());
            Message msg = Message.obtain(null, SRV_MSG_REGISTER);
            msg.replyTo = sibsReplyMessenger;
            try {
                sibsSrvMessenger.send(msg);
                serviceActive = true;
                Log.d("winrest", "SIBSHalInterfaceService connected");
            } catch (Exception e) {
                Log.e("winrest", "Failed to register with SIBS Devices Service messenger");
                e.printStackTrace();
                serviceActive = false;
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            sibsSrvMessenger = null;
            serviceActive = false;
            Log.d("winrest", "SIBSHalInterfaceService disconnected");
        }
    };

    public SIBSHALHelper(int newSibsDevicesMuxDeviceCode) {
        Log.d("winrest", "Registering SIBS HAL helper...");
        if (!IntegrationController.registerIntegrationHelper(this)) {
            Log.w("winrest", "SIBS HAL helper already registered or another registered helper is using the same helper code.");
        }
        sibsDevicesMuxDeviceCode = newSibsDevicesMuxDeviceCode;
    }

    public boolean initService(Context newContext) {
        Intent mIntent = new Intent();
        sibsSrvMessenger = null;
        sibsReplyMessenger = null;
        // Lines already buffered in sbPrinterData are kept, and the next line is separated from
        // them by a comma.
        printerFirstLine = (sbPrinterData == null);
        serviceActive = false;
        context = newContext;
        Log.d("winrest", "Binding to SIBS HAL Interface Service...");
        mIntent.setComponent(new ComponentName(SERVICE_PACKAGE, SERVICE_CLASS));
        // A true return means only that binding started; serviceActive stays false until
        // onServiceConnected has registered.
        if (newContext.bindService(mIntent, sibsDevicesConnection, Context.BIND_AUTO_CREATE)) {
            Log.i("winrest", "Bound with SIBS HAL Interface service");
            serviceBound = true;
            return true;
        } else {
            Log.e("winrest", "Bind to SIBS HAL Interface service failed");
            return false;
        }
    }

    @Override
    public void dispose(Context context) {
        Log.d("winrest", "Unregistering SIBS HAL helper...");
        if (!IntegrationController.unregisterIntegrationHelper(this)) {
            Log.w("winrest", "SIBS HAL helper was not unregistered!");
        }
        // The unregister message is sent before unbinding, while the messenger can still reach the
        // service.
        if (sibsSrvMessenger != null) {
            Message msg = Message.obtain(null, SRV_MSG_UNREGISTER);
            try {
                sibsSrvMessenger.send(msg);
            } catch (RemoteException e) {
                Log.e("winrest", "Failed to send unregister message to SIBS HAL service");
            }
        }
        if (serviceBound) {
            // The dispose parameter shadows the field, so the caller must pass the same context
            // that was used for bindService.
            context.unbindService(sibsDevicesConnection);
            serviceBound = false;
        }
    }

    public boolean addPrinterData(String valueLeft, String valueRight, int alignment, int fontSize, int type) {
        // Appends one line to the pending print job as a JSON object.
        JSONObject jsonData = new JSONObject();
        try {
            // Add the JSON items
            jsonData.put("valueLeft", valueLeft);
            jsonData.put("valueRight", valueRight);
            jsonData.put("fontSize", fontSize);
            jsonData.put("alignment", alignment);
            jsonData.put("type", type);
        } catch (JSONException e) {
            Log.e("winrest", "SIBS HAL helper failed to add printer data: " + e.getLocalizedMessage());
            return false;
        }

        if (sbPrinterData == null) {
            sbPrinterData = new StringBuilder();
        }
        // Example: after two calls the buffer holds {...},{...}. The first line of a job gets no
        // leading comma.
        if (printerFirstLine) {
            printerFirstLine = false;
        } else {
            sbPrinterData.append(",");
        }
        sbPrinterData.append(jsonData);
        return true;
    }

    public boolean print() {
        // No job is sent when the service has not registered or nothing is buffered; in that case
        // the buffer is kept.
        if (!serviceActive || sbPrinterData == null || sbPrinterData.length() == 0) {
            return false;
        }
        // Build the JSON array and reset the pending data
        String printJson = "[" + sbPrinterData.toString() + "]";
        sbPrinterData = null;
        printerFirstLine = true;

        Message msg = Message.obtain(null, SRV_MSG_PRINT);
        Bundle reqData = new Bundle();
        reqData.putString("print_job", printJson);
        msg.setData(reqData);
        try {
            sibsSrvMessenger.send(msg);
            return true;
        } catch (RemoteException e) {
            Log.e("winrest", "SIBS HAL service returned a remote exception: " + e.getLocalizedMessage());
            return false;
        }
    }

    @Override
    public int getIntegrationCode() {
        return IntegrationConstants.INTEGRATION_CODE_SIBS_DEVICES;
    }

    @Override
    public boolean hasData() {
        // This helper keeps no result to poll; service replies go straight to native code through
        // the reply handler.
        return false;
    }

    @Override
    public void onData(int requestCode, int resultCode, Intent data) {
    }

    private static class SIBSDevicesResponseHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Example: arg1 1 and arg2 0 give {"reply":1,"status":0}, which is 22 bytes, so the
            // frame is 30 bytes.
            String jsonRequestStr = String.format(Locale.US, "{\"reply\":%d,\"status\":%d", msg.arg1, msg.arg2);
            jsonRequestStr += "}";
            byte[] jsonRequestBytes = jsonRequestStr.getBytes();
            // Frame layout: bytes 0–3 hold msg.what and bytes 4–7 hold the JSON length, both as
            // little-endian 32-bit values, followed by the JSON bytes.
            byte[] data = new byte[jsonRequestBytes.length + 8];
            WinrestApplication.writeInt32LE(data, 0, msg.what);
            WinrestApplication.writeInt32LE(data, 4, jsonRequestBytes.length);
            System.arraycopy(jsonRequestBytes, 0, data, 8, jsonRequestBytes.length);
            WinrestApplication.sendNativeDeviceMessage(sibsDevicesMuxDeviceCode, data);
        }
    }
}
