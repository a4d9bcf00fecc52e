/*
 * Drives one USB device in host mode for raw bulk output and input, and can also configure a
 * PL2303-type serial adapter. A caller picks the device with openConnection. That method looks the
 * device up, registers mUsbReceiver and asks for permission, then returns before the user answers.
 * When the permission broadcast arrives, the receiver picks the bulk endpoints, opens the
 * connection and, if the PL2303 driver is selected, sends the line settings stored earlier by
 * setSerialData or the older openConnection. Callers then poll isDeviceReady, send with
 * sendRAWData, read with read and end with closeConnection; failures are reported as the
 * ANDROID_OTG codes, either returned or kept in mLastError.
 */
package com.cysavio.winrest;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.HashMap;

public class USBGenericHelper {
    // Used for logging/debugging
    private static final String TAG = "primum";

    /**
     * Values for serialDriver; only the PL2303 value makes the permission receiver send line
     * settings after opening the device.
     */
    public static final int PORT_USBGENERIC_TYPE_SERIAL_NONE = 0;
    public static final int PORT_USBGENERIC_TYPE_SERIAL_PL2303 = 1;

    /**
     * Status codes returned by the public methods or stored in mLastError; zero is success and
     * each other code names the step that failed.
     */
    public static final int ANDROID_OTG_ERROR_OK = 0;
    public static final int ANDROID_OTG_ERROR_NO_OTG = 1;
    public static final int ANDROID_OTG_ERROR_NO_DEVICES = 2;
    public static final int ANDROID_OTG_ERROR_DEVICE_NOT_FOUND = 3;
    public static final int ANDROID_OTG_ERROR_NO_CONNECTION = 4;
    public static final int ANDROID_OTG_ERROR_NO_INTERFACE = 5;
    public static final int ANDROID_OTG_ERROR_NO_ENDPOINT = 6;
    public static final int ANDROID_OTG_ERROR_NO_RESPONSE = 7;
    public static final int ANDROID_OTG_PERMISSION_DENIED = 8;
    public static final int ANDROID_OTG_EXCLUSIVE_ACCESS_DENIED = 9;
    public static final int ANDROID_OTG_PRINT_FAILED = 10;
    public static final int ANDROID_OTG_ERROR_NO_ENDPOINT_IN = 11;
    public static final int ANDROID_OTG_ERROR_SERIAL_SETLINE_FAILED = 12;

    /**
     * Device state is filled in two stages: mDevice and mPermissionIntent by openConnection, then
     * the interface, endpoints and connection by mUsbReceiver once permission is granted.
     */
    private UsbManager mUsbManager;
    private Context mContext;
    private UsbDevice mDevice;
    private PendingIntent mPermissionIntent;
    private UsbInterface mInterface;
    private UsbDeviceConnection mConnection;
    private UsbEndpoint mEndPointOut;
    private UsbEndpoint mEndPointIn;

    /**
     * Holds the outcome of the asynchronous permission and setup steps, which cannot return a code
     * to the caller.
     */
    private int mLastError = ANDROID_OTG_ERROR_OK;

    /**
     * Line settings read by mUsbReceiver; they take effect only if set before the permission
     * broadcast arrives.
     */
    private int serialDriver;
    private int baudRate;
    private int dataBits;
    private int stopBits;
    private int parity;

    // Constants for serial Ports configuration
    public final static int DATA_BITS_5 = 5;
    public final static int DATA_BITS_6 = 6;
    public final static int DATA_BITS_7 = 7;
    public final static int DATA_BITS_8 = 8;

    /**
     * Stop-bit constants are codes, not counts: STOP_BITS_15 is 1 and STOP_BITS_2 is 2, and the
     * value is sent unchanged as byte 4 of the serial settings packet.
     */
    public final static int STOP_BITS_1 = 0;
    public final static int STOP_BITS_15 = 1;
    public final static int STOP_BITS_2 = 2;

    public final static int PARITY_NONE = 0;
    public final static int PARITY_ODD = 1;
    public final static int PARITY_EVEN = 2;

    /**
     * The same action string builds the PendingIntent and the receiver's filter, so the two must
     * match for the permission result to be delivered.
     */
    public static final String ACTION_USB_PERMISSION = "device.android.otg.USB_PERMISSION";

    /**
     * Passed to claimInterface so that sendRAWData detaches a kernel driver holding the interface
     * if needed.
     */
    private static Boolean forceClaim = true;

    public USBGenericHelper(Context ctx)
    {
        // Constructor
        this.mContext = ctx;
        this.mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        this.serialDriver = PORT_USBGENERIC_TYPE_SERIAL_NONE;
        Log.d(TAG, "USBGenericHelper: constructor");
    }

    @Deprecated
    private String getUSBFullName(UsbDevice d)
    {
        // Key form used by the older openConnection: decimal vendor and product IDs joined by a
        // comma, e.g. vendor 1234 and product 5678 give 1234,5678.
        return d.getVendorId() + "," + d.getProductId();
    }

    /**
     * Lists attached devices without opening them. It returns an empty array when the platform has
     * no USB host support, and the order follows the device map's iteration.
     */
    public static String[] getUSBDevices(Context ctx) {
        // Check USB host is available
        if (!ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            return new String[0];
        }

        UsbManager usbm = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> usbDevList = usbm.getDeviceList();
        String[] devices = new String[usbDevList.size()];
        int i = 0;
        for (UsbDevice d : usbDevList.values()) {
            // Each entry is DeviceName|VendorId|ProductId (decimal values)
            devices[i++] = d.getDeviceName()+"|"+Integer.toString(d.getVendorId())+"|"+Integer.toString(d.getProductId());
        }

        return devices;
    }

    /**
     * Matches on vendor and product only, so any one of several identical devices makes this true.
     */
    public static boolean isDeviceConnected(Context ctx, int VendorId, int ProductId) {
        // Check USB host is available
        if (!ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            return false;
        }

        UsbManager usbm = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> usbDevList = usbm.getDeviceList();
        if (usbDevList.size() == 0) return false;
        for (UsbDevice d : usbDevList.values()) {
            if ((d.getVendorId() == VendorId) && (d.getProductId() == ProductId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Older entry point. It matches deviceName against the comma form built by getUSBFullName, not
     * against the pipe-separated strings from getUSBDevices, and stores the serial settings for
     * the receiver.
     */
    @Deprecated
    public int openConnection(String deviceName, int serialDriver, int baudRate, int dataBits, int stopBits, int parity) {
        // Returns 0 (ANDROID_OTG_ERROR_OK) on success, other codes on error

        Log.d(TAG, "USBGenericHelper: openConnection " + deviceName);

        // Check USB host is available
        if (!this.mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            return ANDROID_OTG_ERROR_NO_OTG;
        }

        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        // Cleared first so a failed lookup does not leave a device from an earlier call for
        // isDeviceReady to report on.
        mDevice = null;
        for (UsbDevice d : deviceList.values()) {
            Log.d(TAG, "USBGenericHelper:   testing "+getUSBFullName(d));
            if (getUSBFullName(d).equals(deviceName)) {
                mDevice = d;
                break;
            }
        }
        if (mDevice == null) {
            return ANDROID_OTG_ERROR_DEVICE_NOT_FOUND;
        }

        // A returned OK only means the permission request was made; the device is opened later by
        // mUsbReceiver.
        mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        this.mContext.registerReceiver(mUsbReceiver, filter);
        mUsbManager.requestPermission(mDevice,mPermissionIntent);

        this.serialDriver = serialDriver;
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;

        return ANDROID_OTG_ERROR_OK;
    }

    public void setSerialData(int serialDriver, int baudRate, int dataBits, int stopBits, int parity) {
        this.serialDriver = serialDriver;
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
    }

    /**
     * Preferred entry point; it takes the first device whose vendor and product match. Any serial
     * settings must be set with setSerialData before the user answers the permission request,
     * because mUsbReceiver reads them at that moment.
     */
    public int openConnection(int VendorId, int ProductId) {
        // Returns 0 (ANDROID_OTG_ERROR_OK) on success, other codes on error
        // Device is identified by its VendorId,ProductId

        Log.d(TAG, "USBGenericHelper: openConnection for device "+VendorId+":"+ProductId);

        // Check USB host is available
        if (!this.mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            return ANDROID_OTG_ERROR_NO_OTG;
        }

        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        mDevice = null;
        for (UsbDevice d : deviceList.values()) {
            if ((d.getVendorId() == VendorId) && (d.getProductId() == ProductId)) {
                mDevice = d;
                break;
            }
        }
        if (mDevice == null) {
            return ANDROID_OTG_ERROR_DEVICE_NOT_FOUND;
        }

        // The receiver is registered before the permission request is made, so the answer
        // broadcast has somewhere to go.
        mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        this.mContext.registerReceiver(mUsbReceiver, filter);
        mUsbManager.requestPermission(mDevice,mPermissionIntent);

        return ANDROID_OTG_ERROR_OK;
    }

    /**
     * Completes the setup that openConnection starts. On a granted permission it selects
     * endpoints, opens the device and applies serial settings; on refusal it stores
     * PERMISSION_DENIED. A grant without a device extra leaves both the state and mLastError
     * unchanged.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {

                            // Bulk endpoints are taken from every interface, and a later interface
                            // overwrites earlier picks. The interface claimed is the OUT endpoint's.
                            for (int i = 0; i < device.getInterfaceCount(); i++) {
                                UsbInterface usbInterface = device.getInterface(i);
                                for (int x = 0; x < usbInterface.getEndpointCount(); x++) {
                                    if (usbInterface.getEndpoint(x).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                                        if (usbInterface.getEndpoint(x).getDirection() == UsbConstants.USB_DIR_OUT) {
                                            mEndPointOut = usbInterface.getEndpoint(x);
                                            mInterface = usbInterface;
                                        } else if (usbInterface.getEndpoint(x).getDirection() == UsbConstants.USB_DIR_IN) {
                                            mEndPointIn = usbInterface.getEndpoint(x);
                                        }
                                    }
                                }
                            }

                            // Without an OUT endpoint nothing can be sent, so the device is not
                            // opened; a missing IN endpoint only disables read.
                            if (mEndPointOut == null) {
                                mLastError = ANDROID_OTG_ERROR_NO_ENDPOINT;
                            } else {
                                mConnection = mUsbManager.openDevice(device);
                                mLastError = ANDROID_OTG_ERROR_OK;

                                // The serial control transfer needs mConnection, so it must follow
                                // openDevice.
                                if (serialDriver == PORT_USBGENERIC_TYPE_SERIAL_PL2303) {
                                    pl2303SetUSBSerialSettings(baudRate, dataBits, stopBits, parity);
                                }
                            }
                        }
                    } else {
                        mLastError = ANDROID_OTG_PERMISSION_DENIED;
                    }
                }
            }
        }
    };

    /**
     * Unregisters the permission receiver and closes the connection. mDevice, mInterface and the
     * endpoints are kept, so while permission is still held, isDeviceReady then returns
     * NO_CONNECTION.
     */
    public void closeConnection() {
        if (this.mUsbReceiver != null) {
            this.mContext.unregisterReceiver(this.mUsbReceiver);
        }
        if (this.mConnection != null) {
            this.mConnection.close();
            this.mConnection = null;
        }
    }

    /**
     * Checks run in order and the first failure is returned. For example, a device that is found
     * but not yet approved gives PERMISSION_DENIED, even though no connection exists either.
     */
    public int isDeviceReady() {
        // Returns 0 (ANDROID_OTG_ERROR_OK) if device is ready, or error code if not

        if (mDevice == null) {
            return ANDROID_OTG_ERROR_NO_DEVICES;
        }
        if (!mUsbManager.hasPermission(mDevice)) {
            return ANDROID_OTG_PERMISSION_DENIED;
        }
        if (mConnection == null) {
            return ANDROID_OTG_ERROR_NO_CONNECTION;
        }
        if (mInterface == null) {
            return ANDROID_OTG_ERROR_NO_INTERFACE;
        }
        return ANDROID_OTG_ERROR_OK;
    }

    public int sendRAWData(byte[] rawdata) {
        // Returns 0 (ANDROID_OTG_ERROR_OK) on success, other codes on error

        int rc;

        rc = isDeviceReady();
        if (rc!=ANDROID_OTG_ERROR_OK) {
            return rc;
        }

        // The interface is claimed for each send and released right after the transfer, whatever
        // the transfer's result.
        if (!mConnection.claimInterface(mInterface, forceClaim)) {
            return ANDROID_OTG_EXCLUSIVE_ACCESS_DENIED;
        }

        // A timeout of 0 waits without limit; rc is the number of bytes sent, or negative on
        // failure.
        rc = mConnection.bulkTransfer(mEndPointOut,rawdata,rawdata.length,0);
        mConnection.releaseInterface(mInterface);

        if (rc > 0) {
            // rc contains the number of bytes transferred (must be > 0)
            return ANDROID_OTG_ERROR_OK;
        }
        else {
            // An empty rawdata array transfers 0 bytes and so also ends here.
            return ANDROID_OTG_PRINT_FAILED;
        }
    }

    /**
     * Reads at most bytes in one bulk transfer, waiting up to readMaxTime milliseconds; a timeout,
     * an error and a zero-length read all give null.
     */
    public byte[] read(int bytes, int readMaxTime) {
        // Returns data read on success, null on error

        if (mEndPointIn == null || mConnection == null) return null;

        byte[] buffer = new byte[bytes];
        int rc = mConnection.bulkTransfer(mEndPointIn,buffer,bytes,readMaxTime);
        if (rc > 0) {
            //To better adjust the buffer size
            byte[] smallerBuffer = new byte[rc];
            // For example, asking for 64 bytes and receiving 10 returns a 10-byte array.
            System.arraycopy(buffer,0,smallerBuffer, 0, rc);
            return smallerBuffer;
        }
        return null;
    }

    /**
     * Builds the 7-byte line settings packet: the baud rate as four little-endian bytes, then the
     * stop-bit code, the parity code and the data bits. For 9600 baud, 8 data bits, STOP_BITS_1
     * and PARITY_NONE the packet is 80 25 00 00 00 00 08. mConnection must already be open; a
     * negative transfer result sets mLastError to SERIAL_SETLINE_FAILED.
     */
    public void pl2303SetUSBSerialSettings(int baudRate, int dataBits, int stopBits, int parity) {
        int ret;
        byte[] data = new byte[7];

        Log.i(TAG, "USBGenericHelper: set serial parameters: "+baudRate+","+dataBits+","+stopBits+","+parity);

        data[0] = (byte) (baudRate & 0xff);
        data[1] = (byte) ((baudRate >> 8) & 0xff);
        data[2] = (byte) ((baudRate >> 16) & 0xff);
        data[3] = (byte) ((baudRate >> 24) & 0xff);
        data[4] = (byte) (stopBits & 0xff);
        data[5] = (byte) (parity & 0xff);
        data[6] = (byte) (dataBits & 0xff);

        Log.i(TAG, "USBGenericHelper: doing control transfer: "+mConnection);
        // Reset first so a successful transfer clears an earlier failure.
        mLastError = ANDROID_OTG_ERROR_OK;
        ret = mConnection.controlTransfer(0x21, // Type
                32, // Request
                0,
                0, // value and index
                data,
                7, // length
                5000); // timeout
        Log.i(TAG, "USBGenericHelper: set serial parameters return value: "+ret);
        if (ret < 0) {
            mLastError = ANDROID_OTG_ERROR_SERIAL_SETLINE_FAILED;
        }
    }
}
