/*
 * Stand-in for the system's USB host side that Robolectric leaves out: the permission dialog
 * behind UsbManager.requestPermission (answerPermission gives the user's answer, sent back through
 * the request's PendingIntent as the system does) and the devices that can be attached.
 */
package com.cysavio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowUsbHost extends ShadowUsbManager {
    private UsbDevice permissionDevice;
    private PendingIntent permissionAnswer;
    /** The far end of the connection last opened. */
    public ShadowUsbSerialPort port;

    public static ShadowUsbHost of(Context context) {
        return Shadow.extract(context.getSystemService(Context.USB_SERVICE));
    }

    /**
     * Attaches a serial device whose first interface has a bulk IN and a bulk OUT endpoint; the
     * others follow it.
     */
    public static UsbDevice attach(Application app, String name, int vendorId, int productId, UsbInterface... others) {
        UsbInterface serial = new UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        serial.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 50);
        UsbInterface[] interfaces = new UsbInterface[others.length + 1];
        interfaces[0] = serial;
        System.arraycopy(others, 0, interfaces, 1, others.length);
        configuration.setInterfaces(interfaces);
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, UsbConstants.USB_CLASS_PER_INTERFACE,
                0, 0, "maker", "serial port", "1.0", new UsbConfiguration[]{configuration}, "S1",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "S1";
                    }
                });
        of(app).addOrUpdateUsbDevice(device, false);
        return device;
    }

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent answer) {
        permissionDevice = device;
        permissionAnswer = answer;
    }

    public boolean isPermissionRequested() {
        return permissionAnswer != null;
    }

    /** The user's answer to the pending permission request. */
    public void answerPermission(Context context, boolean granted) throws PendingIntent.CanceledException {
        if (granted) {
            grantPermission(permissionDevice);
        }
        permissionAnswer.send(context, 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, permissionDevice)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        permissionAnswer = null;
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        UsbDeviceConnection connection = super.openDevice(device);
        port = Shadow.extract(connection);
        return connection;
    }
}
