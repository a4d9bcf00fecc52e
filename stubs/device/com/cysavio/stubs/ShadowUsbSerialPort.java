/*
 * Stand-in for a USB serial device at the far end of a UsbDeviceConnection, which Robolectric
 * does not model by endpoint: bulk OUT transfers are kept as received, bulk IN transfers give what
 * the device sent, and control transfers (such as a PL2303's line settings) and the interface claimed
 * are kept.
 */
package com.cysavio.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbSerialPort extends ShadowUsbDeviceConnection {
    private byte[] toHost = new byte[0];

    public final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /** Each control transfer: request type, request, then its data. */
    public final List<byte[]> controlTransfers = new ArrayList<>();
    public boolean closed;
    /** The interface that the last claim asked for. */
    public UsbInterface claimed;

    /** What the device sends to the host. */
    public void send(byte[] data) {
        toHost = data;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            received.write(buffer, 0, length);
            return length;
        }
        int count = Math.min(length, toHost.length);
        if (count == 0) {
            return -1;
        }
        System.arraycopy(toHost, 0, buffer, 0, count);
        toHost = Arrays.copyOfRange(toHost, count, toHost.length);
        return count;
    }

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length,
            int timeout) {
        byte[] transfer = new byte[length + 2];
        transfer[0] = (byte) requestType;
        transfer[1] = (byte) request;
        System.arraycopy(buffer, 0, transfer, 2, length);
        controlTransfers.add(transfer);
        return length;
    }

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        claimed = usbInterface;
        return super.claimInterface(usbInterface, force);
    }

    @Implementation
    protected void close() {
        closed = true;
    }
}
