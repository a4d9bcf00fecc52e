/*
 * Binds by explicit component to a payment service in another package and sends it payment and
 * refund requests over Android Messengers, relaying each reply to the native side as JSON behind
 * an eight-byte header. initService starts the bind, and onServiceConnected supplies both
 * Messengers and marks the helper active. No register message is sent, so each request carries the
 * reply Messenger as replyTo. Registration with IntegrationController is guarded by a static flag
 * shared by all instances, which dispose clears after unbinding.
 */
package com.cysavio.winrest.integrations;

import android.annotation.SuppressLint;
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
public class PayByrdHelper extends IntegrationHelperBase {
    private static final String SERVICE_PACKAGE = "com.cysavio.paybyrdwinrestservice";
    private static final String SERVICE_CLASS = "com.cysavio.paybyrdwinrestservice.PayByrdService";

    // Paybyrd Service Messages
    private static final int PAYBYRD_MSG_PAYMENT = 1;
    private static final int PAYBYRD_MSG_REFUND = 2;

    // Registration state and device code for native device messages
    private static boolean isRegistered = false;
    private int payByrdDeviceCode;
    private Context context;

    // WinRest Messengers
    private Messenger mPayByrdServiceMessenger;
    private Messenger mPayByrdReplyMessenger;
    private Intent iLastResult;
    private boolean payByrdServiceActive;
    private boolean payByrdServiceBound;

    // An inner, non-static class, so each handler reads its own helper's payByrdDeviceCode rather
    // than a shared value; replies are framed with the message type and payload length in the
    // first eight bytes, then the JSON text.
    @SuppressLint("HandlerLeak")
    private class PayByrdResponseHandler extends Handler
    {
        @Override
        public void handleMessage(Message message)
        {
            int reply = message.what;
            int res = message.arg1;
            int res2 = message.arg2;

            StringBuilder strBuilder = new StringBuilder();
            // arg1 and arg2 become reply and status, while message.what appears only in the
            // header; every Bundle value is quoted as text, so an int 1500 is written as "1500".
            strBuilder.append(String.format(Locale.US, "{\"reply\":%d,\"status\":%d", res, res2));

            Bundle data = message.getData();
            if (data != null)
            {
                Set<String> keys = data.keySet();

                for (String k : keys)
                    strBuilder.append(String.format(",%s:%s", JSONObject.quote(k), JSONObject.quote(String.valueOf(data.get(k)))));
            }

            strBuilder.append("}");

            // The length in bytes 4 to 7 is the byte count of the text in the default charset,
            // UTF-8 on Android, which can exceed its character count.
            byte[] messageBuffer = strBuilder.toString().getBytes();
            byte[] responseBuffer = new byte[messageBuffer.length + 8];

            WinrestApplication.writeInt32LE(responseBuffer, 0, reply);
            WinrestApplication.writeInt32LE(responseBuffer, 4, messageBuffer.length);
            System.arraycopy(messageBuffer, 0, responseBuffer, 8, messageBuffer.length);

            WinrestApplication.sendNativeDeviceMessage(payByrdDeviceCode, responseBuffer);
        }
    }

    @SuppressWarnings({"ConstantConditions", "UnusedReturnValue"})
    public PayByrdHelper(Context context, int deviceId) {

        // isRegistered is static, so once one instance has registered, later constructors skip the
        // call; a failed registration leaves it false, so the next helper tries again.
        if (!isRegistered) {

            Log.d("winrest", "Registering PayByrd helper...");

            if (!IntegrationController.registerIntegrationHelper(this))
                Log.w("winrest", "PayByrd helper already registered or another registered " +
                        "helper is using the same helper code.");
            else
                isRegistered = true;
        }

        mPayByrdServiceMessenger = null;
        mPayByrdReplyMessenger = null;
        payByrdServiceActive = false;
        payByrdDeviceCode = deviceId;
        this.context = context;
    }

    @SuppressWarnings("UnusedReturnValue")
    public boolean initService() {
        Intent srvIntent = new Intent();

        Log.d("winrest", "Binding to PayByrd Service " + SERVICE_CLASS);
        srvIntent.setComponent(new ComponentName(SERVICE_PACKAGE, SERVICE_CLASS));

        // Binding completes asynchronously; until onServiceConnected runs, startPayment and
        // startRefund return false.
        if (context.bindService(srvIntent, payByrdServiceConnection, Context.BIND_AUTO_CREATE)) {
            Log.i("winrest", "Bound with PayByrd Service");
            payByrdServiceBound = true;
            return true;
        } else {
            Log.e("winrest", "Bind to PayByrd Service failed");
            return false;
        }
    }

    public boolean startPayment (int amount) {
        // A disconnect clears the service Messenger and the active flag but not the reply
        // Messenger, and all three must be set for a request to go out.
        if (!payByrdServiceActive || (mPayByrdServiceMessenger == null) || (mPayByrdReplyMessenger == null))
            return false;

        // The amount travels in arg1 as an int, with arg2 zero and no Bundle, so a payment of 1250
        // is sent as arg1 = 1250 with no scaling here.
        Message requestMsg = Message.obtain(null, PAYBYRD_MSG_PAYMENT, amount, 0);
        // Set on each request because no register message ever gives the service this Messenger.
        requestMsg.replyTo = mPayByrdReplyMessenger;

        try {
            mPayByrdServiceMessenger.send(requestMsg);
            return(true);
        } catch (Exception ex) {
            Log.e("winrest", "Failed to send message to PayByrd Service");
            ex.printStackTrace();
            return false;
        }
    }

    public boolean startRefund(int amount, String transactionIdentifier) {
        if (!payByrdServiceActive || (mPayByrdServiceMessenger == null) || (mPayByrdReplyMessenger == null))
            return false;

        Message requestMsg = Message.obtain(null, PAYBYRD_MSG_REFUND, amount, 0);
        requestMsg.replyTo = mPayByrdReplyMessenger;

        Bundle refundBundle = new Bundle();
        // The amount stays in arg1 as for a payment; only the transaction identifier goes in the
        // Bundle.
        refundBundle.putString("transactionIdentifier", transactionIdentifier);
        requestMsg.setData(refundBundle);

        try {
            mPayByrdServiceMessenger.send(requestMsg);
            return(true);
        } catch (Exception ex) {
            Log.e("winrest", "Failed to send message to PayByrd Service");
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public void dispose(Context context) {

        // No unregister message is sent here. Unbind only while bound, because unbindService on
        // an unbound connection throws IllegalArgumentException.
        if ((context != null) && payByrdServiceBound) {
            context.unbindService(payByrdServiceConnection);
            payByrdServiceBound = false;
        }

        // The flag is cleared even when unregisterIntegrationHelper returns false, so a later
        // constructor registers again.
        if (isRegistered) {
            Log.d("winrest", "Unregistering PayByrd helper...");
            if (!IntegrationController.unregisterIntegrationHelper(this))
                Log.w("winrest", "PayByrd helper was not unregistered!");

            isRegistered = false;
        }
    }

    @Override
    public int getIntegrationCode() {
        return IntegrationConstants.INTEGRATION_CODE_PAYBYRD;
    }

    @Override
    public boolean hasData() {
        return false;
    }

    @Override
    public void onData(int requestCode, int resultCode, Intent data) {

    }

    // PayByrd Service connection
    @SuppressWarnings("FieldCanBeLocal")
    private ServiceConnection payByrdServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The reply handler is created here on the main thread, where service callbacks run,
            // so replies are handled on the main Looper.
            mPayByrdServiceMessenger = new Messenger(service);
            mPayByrdReplyMessenger = new Messenger(new PayByrdResponseHandler());
            payByrdServiceActive = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // The bound flag stays set because the binding remains after a disconnect, so dispose
            // still unbinds.
            mPayByrdServiceMessenger = null;
            payByrdServiceActive = false;
        }
    };
}
