/*
 * Stand-in for the remote device at the far end of a BluetoothSocket. Robolectric's socket always
 * connects; while unreachable is set, connect fails as it does on a device when the remote device
 * does not answer. Whether the socket was closed is kept.
 */
package com.cysavio.stubs;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;

@Implements(BluetoothSocket.class)
public class ShadowBluetoothRemote extends ShadowBluetoothSocket {
    public static volatile boolean unreachable;
    public volatile boolean closed;

    @Implementation
    @Override
    protected void connect() throws IOException {
        if (unreachable) {
            throw new IOException("read failed, socket might closed or timeout, read ret: -1");
        }
        super.connect();
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        closed = true;
        super.close();
    }
}
