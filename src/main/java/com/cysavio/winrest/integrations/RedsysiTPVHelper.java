/*
 * Binds by explicit component to a service in another package and drives it over Android
 * Messengers with login, payment, refund and stop requests, relaying each reply to the native side
 * as JSON behind an eight-byte header. The constructor registers with IntegrationController and
 * stores the device code; initService then takes the Context, clears the messenger state and
 * starts the bind. onServiceConnected sends a register message carrying the reply Messenger and
 * marks the helper active, and each request method returns false until that has happened. dispose
 * leaves IntegrationController and then unbinds.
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
import android.os.RemoteException;
import android.util.Log;

import com.cysavio.winrest.WinrestApplication;

import org.json.JSONObject;

import java.util.Locale;
import java.util.Set;

public class RedsysiTPVHelper extends IntegrationHelperBase {

    private static final String SERVICE_PACKAGE = "com.cysavio.winrestredsysitpvservice";
    private static final String SERVICE_CLASS = "com.cysavio.winrestredsysitpvservice.WinRestRedsysiTPVService";

    // WinRest Messages
    private static final int SRV_MSG_REGISTER = 0;
    private static final int SRV_MSG_INIT_TPV = 1;
    private static final int SRV_MSG_PAYMENT = 2;
    private static final int SRV_MSG_REFUND = 3;
    private static final int SRV_MSG_STOP_TPV = 255;
    @SuppressWarnings("unused")
    private static final int SRV_MSG_PING = 16;

    /**
     * Static and read by the static response handler, so all instances share one code and the last
     * constructor's value wins.
     */
    private static int redDevicesMuxDeviceCode;

    /**
     * Stored by initService; dispose unbinds with the Context passed to it instead.
     */
    private Context context;

    // Messengers
    private Messenger redSrvMessenger;
    private Messenger redReplyMessenger;
    /**
     * Raised only after the register message is sent, and lowered on disconnect or a failed
     * register; each request method checks only this flag before using redSrvMessenger.
     */
    private boolean serviceActive;
    private boolean serviceBound;

    private final ServiceConnection redsysConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Runs on the main thread; the reply Messenger is built before registering so the
            // service receives it as replyTo, and a reconnect builds and registers a new one.
            redSrvMessenger = new Messenger(service);
            redReplyMessenger = new Messenger(new RedsysiTPVResponseHandler());

            Message msg = Message.obtain(null, SRV_MSG_REGISTER);
            msg.replyTo = redReplyMessenger;
            try {
                redSrvMessenger.send(msg);
                serviceActive = true;
                Log.d("winrest", "WinRestRedsysiTPVService connected");
            } catch (Exception ex) {
                Log.e("winrest", "Failed to register with Redsys iPTV Service messenger");
                ex.printStackTrace();
                serviceActive = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // serviceBound and the reply Messenger are left as they are, since the binding stays
            // in place after a disconnect.
            redSrvMessenger = null;
            serviceActive = false;
            Log.d("winrest", "WinRestRedsysiTPVService disconnected");
        }
    };

    @SuppressWarnings("ConstantConditions")
    public RedsysiTPVHelper(int devicesMuxDeviceCode) {

        Log.d("winrest", "Registering Redsys iPTV helper...");

        // Failure is only logged; the device code is still stored and the helper stays usable.
        if (!IntegrationController.registerIntegrationHelper(this))
            Log.w("winrest", "Redsys iPTV helper already registered or another registered " +
                    "helper is using the same helper code.");

        redDevicesMuxDeviceCode = devicesMuxDeviceCode;
    }

    @SuppressWarnings("UnusedReturnValue")
    public boolean initService(Context context) {
        Intent srvIntent = new Intent();

        // Cleared here, before the bind, so requests return false until onServiceConnected has run
        // for this binding.
        redSrvMessenger = null;
        redReplyMessenger = null;
        serviceActive = false;
        this.context = context;

        Log.d("winrest", "Binding to WinRestRedsysiTPVService Service...");
        srvIntent.setComponent(new ComponentName(SERVICE_PACKAGE, SERVICE_CLASS));

        // true means the bind was accepted; the connection itself arrives later in
        // onServiceConnected.
        if (context.bindService(srvIntent, redsysConnection, Context.BIND_AUTO_CREATE)) {
            Log.i("winrest", "Bound with Redsys iPTV Interface service");
            serviceBound = true;
            return true;
        } else {
            Log.e("winrest", "Bind to Redsys iPTV Interface service failed");
            return false;
        }
    }

    /**
     * Returns false when not active or when send throws RemoteException, otherwise true once the
     * message is handed over; the login result is not known at that point.
     */
    public boolean iTPVLogin(int env, String lic, String username, String password, String merchant_fuc, String terminalSn) {
        if (!serviceActive)
            return false;

        Message iTPVinitMsg = Message.obtain(null, SRV_MSG_INIT_TPV);

        Bundle iTPVBundle = new Bundle();

        // env goes in as an int under environment, and the other arguments go in as strings under
        // their own keys, null values included.
        iTPVBundle.putInt("environment", env);
        iTPVBundle.putString("license", lic);
        iTPVBundle.putString("username", username);
        iTPVBundle.putString("password", password);
        iTPVBundle.putString("merchant_fuc", merchant_fuc);
        iTPVBundle.putString("terminal_sn", terminalSn);

        iTPVinitMsg.setData(iTPVBundle);

        try {
            // Only RemoteException is caught here; any other exception from send reaches the
            // caller.
            redSrvMessenger.send(iTPVinitMsg);
        } catch (RemoteException e) {
            Log.e("winrest", "Redsys iPTV service returned a remote exception: " + e.getLocalizedMessage());
            return false;
        }

        return true;
    }

    public boolean iPTTVClose() {
        if (!serviceActive)
            return false;

        // The stop request carries no Bundle and no replyTo.
        Message iTPVstopMsg = Message.obtain(null, SRV_MSG_STOP_TPV);

        try {
            redSrvMessenger.send(iTPVstopMsg);
        } catch (RemoteException e) {
            Log.e("winrest", "Redsys iPTV service returned a remote exception: " + e.getLocalizedMessage());
            return false;
        }

        return true;
    }

    public boolean startPayment(double orderAmount, String invoice) {
        if (!serviceActive)
            return false;

        Message iTPVpayMsg = Message.obtain(null, SRV_MSG_PAYMENT);

        Bundle iTPVPayBundle = new Bundle();
        // The amount is put in the Bundle as a double, not in arg1, so 12.5 reaches the service as
        // 12.5 with no rounding here.
        iTPVPayBundle.putDouble("amount", orderAmount);
        iTPVPayBundle.putString("invoice", invoice);
        iTPVpayMsg.setData(iTPVPayBundle);

        try {
            redSrvMessenger.send(iTPVpayMsg);
        } catch (RemoteException e) {
            Log.e("winrest", "Redsys iPTV service returned a remote exception: " + e.getLocalizedMessage());
            return false;
        }

        return true;
    }

    public boolean startRefund(double amount, String order, String rts) {
        if (!serviceActive)
            return false;

        Message iTPVrefundMsg = Message.obtain(null, SRV_MSG_REFUND);

        Bundle iTPVRefundBundle = new Bundle();
        iTPVRefundBundle.putDouble("amount", amount);
        iTPVRefundBundle.putString("order", order);
        // The refund sends the amount with order and rts as strings; nothing here checks them
        // against an earlier payment.
        iTPVRefundBundle.putString("rts", rts);
        iTPVrefundMsg.setData(iTPVRefundBundle);

        try {
            redSrvMessenger.send(iTPVrefundMsg);
        } catch (RemoteException e) {
            Log.e("winrest", "Redsys iPTV service returned a remote exception: " + e.getLocalizedMessage());
            return false;
        }

        return true;
    }

    /**
     * Unregisters before unbinding. The context must be non-null and, once initService has bound,
     * the one it bound with, otherwise unbindService throws IllegalArgumentException.
     */
    @Override
    public void dispose(Context context) {
        Log.d("winrest", "Unregistering Redsys iPTV helper...");
        if (!IntegrationController.unregisterIntegrationHelper(this))
            Log.w("winrest", "Redsys iPTV helper was not unregistered!");

        // A disconnect does not clear serviceBound, so the binding is still released after the
        // service has gone away.
        if (serviceBound) {
            context.unbindService(redsysConnection);
            serviceBound = false;
        }
    }

    @Override
    public int getIntegrationCode() {
        return IntegrationConstants.INTEGRATION_CODE_REDSYS_ITPV_PC;
    }

    @Override
    public boolean hasData() {
        // Replies are delivered through the response handler, so there is never pending data and
        // onData does nothing.
        return false;
    }

    @Override
    public void onData(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Static nested class reading the static device code; message.what is written as the header
     * type, arg1 and arg2 as reply and status, and every Bundle value as a quoted string.
     */
    @SuppressLint("HandlerLeak")
    private static class RedsysiTPVResponseHandler extends Handler
    {
        @Override
        public void handleMessage(Message message)
        {
            int reply = message.what;
            int res = message.arg1;
            int res2 = message.arg2;

            StringBuilder strBuilder = new StringBuilder();
            strBuilder.append(String.format(Locale.US, "{\"reply\":%d,\"status\":%d", res, res2));

            Bundle data = message.getData();
            if (data != null)
            {
                Set<String> keys = data.keySet();

                for (String k : keys)
                    strBuilder.append(String.format(",%s:%s", JSONObject.quote(k), JSONObject.quote(String.valueOf(data.get(k)))));
            }

            strBuilder.append("}");

            byte[] messageBuffer = strBuilder.toString().getBytes();
            // Eight header bytes precede the JSON, with the type at offset 0 and the byte length
            // at offset 4, so a 40-byte payload yields a 48-byte buffer.
            byte[] responseBuffer = new byte[messageBuffer.length + 8];

            WinrestApplication.writeInt32LE(responseBuffer, 0, reply);
            WinrestApplication.writeInt32LE(responseBuffer, 4, messageBuffer.length);
            System.arraycopy(messageBuffer, 0, responseBuffer, 8, messageBuffer.length);

            WinrestApplication.sendNativeDeviceMessage(redDevicesMuxDeviceCode, responseBuffer);
        }
    }
}
