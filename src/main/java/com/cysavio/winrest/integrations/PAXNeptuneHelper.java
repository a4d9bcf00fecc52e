/*
 * Binds by explicit component to an interface service in another package and relays printer and
 * NFC requests to it over Android Messengers, passing every reply it receives on to the native
 * side. initService only starts the bind; onServiceConnected creates the service and reply
 * Messengers, sends the register message and marks the helper active, and the request methods
 * refuse to send until then. Replies reach PAXNeptuneResponseHandler, which frames them for
 * sendNativeDeviceMessage under the constructor's device code. dispose unregisters from the
 * service, unbinds and removes the helper from IntegrationController.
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
import java.util.Set;

@SuppressWarnings({"SpellCheckingInspection", "unused"})
public class PAXNeptuneHelper extends IntegrationHelperBase {
    private static final String SERVICE_PACKAGE = "com.cysavio.winrestinterfaceservice";
    private static final String SERVICE_CLASS = "com.cysavio.winrestinterfaceservice.PAXInterfaceService";

    // PAX Neptune Service Messages
    private static final int PAX_MSG_REGISTER = 0;
    private static final int PAX_MSG_PRINT = 1;
    private static final int PAX_MSG_GET_PRINTER_STATE = 2;
    private static final int PAX_MSG_UNREGISTER = 8;
    private static final int PAX_MSG_PING = 15;
    private static final int PAX_MSG_NFC_MESSAGE = 4;
    @SuppressWarnings("FieldCanBeLocal")
    private static final int PAX_MSG_NFC_INFO_MSG = 5;

    // PAX Neptune Service Errors
    private static final int PAX_ERR_OK = 0;
    private static final int PAX_ERR_NOT_REGISTERED = 1;
    private static final int PAX_ERR_SEND_MESSAGE_FAIL = 2;
    @SuppressWarnings("FieldCanBeLocal")
    private static final int PAX_ERR_PRINT_NO_DATA = -1;
    private static final int PAX_ERR_PRINT_FAILED = -2;
    private static final int PAX_ERR_NFC_UNAVAILABLE = -3;
    private static final int PAX_ERR_NFC_DETECT_FAILED = -4;
    private static final int PAX_ERR_NFC_TIMEOUT = -5;

    // Device code for native device messages
    private static int paxNeptuneDeviceCode;

    private final Context context;

    // WinRest Messengers
    private Messenger paxNeptuneSrvMessenger;
    private Messenger paxNeptuneReplyMessenger;
    // Set true once the register message is sent in onServiceConnected, and false on a failed
    // register or a disconnect; every request method checks it before touching the service
    // Messenger.
    private boolean paxNeptuneServiceActive;
    // A disconnect leaves this set, since the binding itself stays in place, so dispose still
    // unbinds afterwards.
    private boolean paxNeptuneServiceBound;

    // Static nested class, so it reads the static device code and is tied to no helper instance;
    // its Looper is that of the thread that creates it in onServiceConnected.
    private static class PAXNeptuneResponseHandler extends Handler
    {
        @Override
        public void handleMessage(Message message)
        {
            int reply = message.what;
            int res = message.arg1;
            int res2 = message.arg2;

            StringBuilder strBuilder = new StringBuilder();
            // message.what goes only into the header, while arg1 and arg2 become the reply and
            // status fields: arg1 = 3 and arg2 = 0 start the text as {"reply":3,"status":0, and a
            // null Bundle leaves just that plus the closing brace.
            strBuilder.append(String.format(Locale.US, "{\"reply\":%d,\"status\":%d", res, res2));

            Bundle data = message.getData();
            if (data != null)
            {
                Set<String> keys = data.keySet();

                // Every Bundle entry is written as a quoted, escaped string after reply and status.
                // A value that is not a string is written as its text.
                for (String k : keys)
                    strBuilder.append(String.format(",%s:%s", JSONObject.quote(k), JSONObject.quote(String.valueOf(data.get(k)))));
            }

            strBuilder.append("}");

            // getBytes uses the platform default charset, UTF-8 on Android, so the length written
            // below counts bytes and exceeds the character count when values hold non-ASCII text.
            byte[] messageBuffer = strBuilder.toString().getBytes();
            // Bytes 0 to 3 hold the message type, bytes 4 to 7 the payload length, and the JSON
            // starts at offset 8, so a 30-byte payload gives a 38-byte buffer.
            byte[] responseBuffer = new byte[messageBuffer.length + 8];

            WinrestApplication.writeInt32LE(responseBuffer, 0, reply);
            WinrestApplication.writeInt32LE(responseBuffer, 4, messageBuffer.length);
            System.arraycopy(messageBuffer, 0, responseBuffer, 8, messageBuffer.length);

            WinrestApplication.sendNativeDeviceMessage(paxNeptuneDeviceCode, responseBuffer);
        }
    }

    @SuppressWarnings({"ConstantConditions", "UnusedReturnValue"})
    public PAXNeptuneHelper(final Context context, int deviceId) {
        Log.d("winrest", "Registering PAX Neptune Service helper...");

        // A failed registration is only logged; the helper is still built and can bind and send.
        if (!IntegrationController.registerIntegrationHelper(this))
            Log.w("winrest", "PAX Neptune Service helper already registered or another registered " +
                    "helper is using the same helper code.");

        paxNeptuneSrvMessenger = null;
        paxNeptuneReplyMessenger = null;
        paxNeptuneServiceActive = false;
        // The device code field is static, so all instances and the response handler share it, and
        // the most recently constructed helper decides where replies go.
        paxNeptuneDeviceCode = deviceId;
        this.context = context;
    }

    @SuppressWarnings("UnusedReturnValue")
    public boolean initService() {
        Intent srvIntent = new Intent();

        Log.d("winrest", "Binding to PAX Neptune Interface Service " + SERVICE_CLASS);
        srvIntent.setComponent(new ComponentName(SERVICE_PACKAGE, SERVICE_CLASS));

        // true means the bind request was accepted, not that the service is connected;
        // onServiceConnected runs later, and requests made before it return
        // PAX_ERR_NOT_REGISTERED.
        if (context.bindService(srvIntent, paxNeptuneServiceConnection, Context.BIND_AUTO_CREATE)) {
            Log.i("winrest", "Bound with PAX Neptune Interface Service");
            paxNeptuneServiceBound = true;
            return true;
        } else {
            Log.e("winrest", "Bind to PAX Neptune Interface Service failed");
            return false;
        }
    }

    public int requestPrinterState() {
        if (!paxNeptuneServiceActive)
            return PAX_ERR_NOT_REGISTERED;

        // No replyTo is set on requests; the only reply Messenger handed to the service is the one
        // sent with the register message.
        Message requestMsg = Message.obtain(null, PAX_MSG_GET_PRINTER_STATE);

        try {
            // Catching Exception rather than just RemoteException maps any failure of send, a
            // NullPointerException from a null messenger included, to PAX_ERR_SEND_MESSAGE_FAIL.
            paxNeptuneSrvMessenger.send(requestMsg);
            // PAX_ERR_OK means only that send handed the Message to the service Messenger; it says
            // nothing about how the service handled it.
            return PAX_ERR_OK;
        } catch (Exception ex)
        {
            Log.e("winrest", "Failed to send message to PAX Neptune Interface Service");
            ex.printStackTrace();
            return PAX_ERR_SEND_MESSAGE_FAIL;
        }
    }

    public int requestPrint(String printJob) {
        if (!paxNeptuneServiceActive)
            return PAX_ERR_NOT_REGISTERED;

        Message requestMsg = Message.obtain(null, PAX_MSG_PRINT);

        Bundle data = new Bundle();
        // The job string is sent as it is under pax_print_job; no formatting or length check
        // happens on this side.
        data.putString("pax_print_job", printJob);
        requestMsg.setData(data);

        try {
            paxNeptuneSrvMessenger.send(requestMsg);
            return PAX_ERR_OK;
        } catch (Exception ex)
        {
            Log.e("winrest", "Failed to send message to PAX Neptune Interface Service");
            ex.printStackTrace();
            return PAX_ERR_SEND_MESSAGE_FAIL;
        }
    }

    @SuppressWarnings("unused")
    public int pingService() {
        if (!paxNeptuneServiceActive)
            return PAX_ERR_NOT_REGISTERED;

        Message requestMsg = Message.obtain(null, PAX_MSG_PING);

        try {
            paxNeptuneSrvMessenger.send(requestMsg);
            return PAX_ERR_OK;
        } catch (Exception ex)
        {
            Log.e("winrest", "Failed to send message to PAX Neptune Interface Service");
            ex.printStackTrace();
            return PAX_ERR_SEND_MESSAGE_FAIL;
        }
    }

    public int sendNfcMessage(String nfcMessage) {
        if (!paxNeptuneServiceActive)
            return PAX_ERR_NOT_REGISTERED;

        Message requestMsg = Message.obtain(null, PAX_MSG_NFC_MESSAGE);

        Bundle data = new Bundle();
        data.putString("nfc_data", nfcMessage);
        requestMsg.setData(data);

        try {
            paxNeptuneSrvMessenger.send(requestMsg);
            return PAX_ERR_OK;
        } catch (Exception ex) {
            Log.e("winrest", "Failed to send message to PAX Neptune Interface Service");
            ex.printStackTrace();
            return PAX_ERR_SEND_MESSAGE_FAIL;
        }
    }

    @Override
    public void dispose(Context context) {
        // The unregister message goes out only while a service Messenger exists, so nothing is
        // sent after a disconnect; the reference is cleared whether or not the send worked.
        if (paxNeptuneSrvMessenger != null) {
            // Unregister the Messenger with the service
            Message msg = Message.obtain(null, PAX_MSG_UNREGISTER);
            try {
                paxNeptuneSrvMessenger.send(msg);
            } catch (Exception ex)
            {
                Log.e("winrest", "Failed to unregister PAX Neptune Interface Service");
                ex.printStackTrace();
            }
            paxNeptuneSrvMessenger = null;
        }

        // Unbind only while bound, because unbindService on a connection that is not bound throws
        // IllegalArgumentException.
        if ((context != null) && paxNeptuneServiceBound) {
            context.unbindService(paxNeptuneServiceConnection);
            paxNeptuneServiceBound = false;
        }

        Log.d("winrest", "Unregistering PAX Neptune Service helper...");
        if (!IntegrationController.unregisterIntegrationHelper(this))
            Log.w("winrest", "PAX Neptune Service helper was not unregistered!");
    }

    @Override
    public int getIntegrationCode() {
        return IntegrationConstants.INTEGRATION_CODE_PAX_NEPTUNE;
    }

    @Override
    public boolean hasData() {
        // Replies reach the native side through the response handler, so this helper never reports
        // pending data and onData ignores its arguments.
        return false;
    }

    @Override
    public void onData(int requestCode, int resultCode, Intent data) {

    }

    // PAX Neptune Service connection
    @SuppressWarnings("FieldCanBeLocal")
    private final ServiceConnection paxNeptuneServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Service callbacks run on the main thread, so the reply handler is bound to the main
            // Looper; a reconnect creates a fresh reply Messenger and registers it again.
            paxNeptuneSrvMessenger = new Messenger(service);
            paxNeptuneReplyMessenger = new Messenger(new PAXNeptuneResponseHandler());
            Message msg = Message.obtain(null, PAX_MSG_REGISTER);
            msg.replyTo = paxNeptuneReplyMessenger;
            try
            {
                paxNeptuneSrvMessenger.send(msg);
                // The flag is raised only after send returns, so a failed register keeps every
                // request method returning PAX_ERR_NOT_REGISTERED.
                paxNeptuneServiceActive = true;
            } catch (Exception ex)
            {
                Log.e("winrest", "Failed to register with PAX Neptune Interface Service messenger");
                ex.printStackTrace();
                paxNeptuneServiceActive = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            paxNeptuneSrvMessenger = null;
            paxNeptuneServiceActive = false;
        }
    };
}
