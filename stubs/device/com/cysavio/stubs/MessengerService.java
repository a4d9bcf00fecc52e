/*
 * Stand-in for the services of other apps that the Messenger helpers bind to (PayByrd, PAX
 * Neptune, Redsys iTPV, SIBS HAL, ITOS, Sunmi P2SE interface services). Installed under a
 * component in Robolectric's bind registry, it keeps each message it receives, keeps the replyTo
 * of a register message (what 0) and forgets it on unregister (what 8), and answers every other
 * request with a message of the same what built from the request: its arg1 as the reply, status
 * 0, and its bundle's strings. A request that carries its own replyTo is answered there.
 */
package com.cysavio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public class MessengerService extends Handler {
    private static final int MSG_REGISTER = 0;
    private static final int MSG_UNREGISTER = 8;

    private Messenger client;
    /** Copies of the messages received, in order. */
    public final List<Message> received = new ArrayList<>();

    private MessengerService() {
        super(Looper.getMainLooper());
    }

    public static MessengerService install(Application app, String packageName, String className) {
        MessengerService service = new MessengerService();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(packageName, className), new Messenger(service).getBinder());
        return service;
    }

    public boolean hasClient() {
        return client != null;
    }

    @Override
    public void handleMessage(Message request) {
        received.add(Message.obtain(request));
        if (request.what == MSG_REGISTER) {
            client = request.replyTo;
            return;
        }
        if (request.what == MSG_UNREGISTER) {
            client = null;
            return;
        }
        Messenger to = request.replyTo != null ? request.replyTo : client;
        if (to == null) {
            return;
        }
        Message reply = Message.obtain(null, request.what, request.arg1, 0);
        Bundle strings = new Bundle();
        for (String key : request.getData().keySet()) {
            Object value = request.getData().get(key);
            if (value instanceof String) {
                strings.putString(key, (String) value);
            }
        }
        reply.setData(strings);
        try {
            to.send(reply);
        } catch (RemoteException e) {
            client = null;
        }
    }
}
