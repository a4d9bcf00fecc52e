/*
 * Tests the Bluetooth and USB serial helpers against Robolectric shadows and test stubs. The
 * Bluetooth tests cover adapter states, the paired-device list, connecting, writing and reading
 * through socket streams, closing a socket whose connection fails, and the helper's fixed-size
 * buffer. The USB tests cover device listing, the permission flow, raw sends and reads, which
 * interface is claimed, and the line settings written as control transfers. Helper threads really
 * run, so results are polled with await. Before each test, the adapter stored in the static field
 * and the stub's unreachable flag are reset.
 */
package com.cysavio.winrest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.cysavio.stubs.ShadowBluetoothRemote;
import com.cysavio.stubs.ShadowUsbHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SerialDevicesTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() {
        // BluetoothHelper keeps the adapter that it found in a static, as a process does; each
        // test's device has a new one.
        ReflectionHelpers.setStaticField(BluetoothHelper.class, "mBluetoothAdapter", null);
        ShadowBluetoothRemote.unreachable = false;
    }

    /**
     * Polls every 10 ms for at most 500 rounds, about five seconds, because the helpers work on
     * their own threads. The final assert fails the test if the condition never became true.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Sets the default adapter's enabled state and returns its shadow, so callers can also add
     * bonded devices.
     */
    private static ShadowBluetoothAdapter bluetooth(boolean enabled) {
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(enabled);
        return adapter;
    }

    @Test
    public void bluetoothAdapterStates() {
        bluetooth(false);
        // A supported but disabled adapter gives ERROR_NOT_ENABLED, and an unsupported one gives
        // ERROR_NOT_SUPPORTED.
        assertEquals(BluetoothHelper.ERROR_NOT_ENABLED, BluetoothHelper.startBluetooth());
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals(BluetoothHelper.ERROR_NOT_SUPPORTED, BluetoothHelper.startBluetooth());
        // With no supported adapter, the paired list is an empty array, not null.
        assertEquals(0, BluetoothHelper.getPairedDevices().length);
        // Support is switched back on before enabling, otherwise the last start would still report
        // ERROR_NOT_SUPPORTED.
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        bluetooth(true);
        assertEquals(BluetoothHelper.ERROR_OK, BluetoothHelper.startBluetooth());
    }

    @Test
    public void bluetoothDeviceConnectsSendsAndReceives() throws Exception {
        BluetoothDevice printer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        ((ShadowBluetoothDevice) shadowOf(printer)).setName("Printer");
        bluetooth(true).setBondedDevices(Set.of(printer));
        BluetoothHelper.startBluetooth();
        // Each paired device is listed as its name, a tab, and its address.
        assertArrayEquals(new String[]{"Printer\t" + ADDRESS}, BluetoothHelper.getPairedDevices());

        BluetoothHelper helper = new BluetoothHelper(ADDRESS, 0);
        assertEquals(BluetoothHelper.ERROR_OK, helper.getError());
        // start connects on the helper's own thread, so the output stream only appears after the
        // await.
        helper.start();
        await(() -> helper.getOutputStream() != null);
        // The socket is a private field, read by reflection to check that it is RFCOMM and points
        // to the given device.
        BluetoothSocket socket = ReflectionHelpers.getField(helper, "mmSocket");
        assertEquals(BluetoothSocket.TYPE_RFCOMM, socket.getConnectionType());
        assertEquals(ADDRESS, socket.getRemoteDevice().getAddress());

        assertEquals(5, helper.write("hello".getBytes(StandardCharsets.US_ASCII)));
        InputStream sent = shadowOf(socket).getOutputStreamSink();
        byte[] received = new byte[5];
        // read on the sink can return fewer bytes than asked for, so the loop keeps reading until
        // all five have arrived.
        for (int n = 0; n < 5; ) {
            n += sent.read(received, n, 5 - n);
        }
        assertEquals("hello", new String(received, StandardCharsets.US_ASCII));

        shadowOf(socket).getInputStreamFeeder().write("OK\n".getBytes(StandardCharsets.US_ASCII));
        StringBuilder answer = new StringBuilder();
        // read returns only what has arrived so far, possibly nothing, so the pieces are appended
        // until all three bytes are there.
        await(() -> answer.append(new String(helper.read(64), StandardCharsets.US_ASCII)).length() == 3);
        assertEquals("OK\n", answer.toString());

        // The first close reports false, so close is polled until it reports true.
        assertFalse(helper.close());
        await(helper::close);
    }

    @Test
    public void bluetoothSocketThatFailsToConnectIsClosed() throws Exception {
        bluetooth(true);
        // With the flag set the stub's connect fails, and the helper must end in ERROR_CONNECTING
        // and close that socket.
        ShadowBluetoothRemote.unreachable = true;
        BluetoothHelper helper = new BluetoothHelper(ADDRESS, 0);
        helper.start();
        await(() -> helper.getError() == BluetoothHelper.ERROR_CONNECTING);

        BluetoothSocket socket = ReflectionHelpers.getField(helper, "mmSocket");
        assertTrue(((ShadowBluetoothRemote) Shadow.extract(socket)).closed);
        helper.close();
        await(helper::close);
    }

    @Test
    public void bluetoothHelperWithoutAnAddressEndsAtOnce() {
        // An address made of a single space leads run, called here on the test thread, to return
        // at once, so close is already true the first time.
        BluetoothHelper helper = new BluetoothHelper(" ", 0);
        helper.run();
        assertTrue(helper.close());
    }

    @Test
    public void bluetoothBuffersTruncateAndShift() {
        BluetoothHelper.Buffer buffer = new BluetoothHelper(ADDRESS, 0).new Buffer();
        // 1000 bytes fit, but only 24 of the next 100 do, so the buffer holds 1024 bytes and then
        // has none left free.
        assertEquals(1000, buffer.write(new byte[1000]));
        byte[] tail = new byte[100];
        for (int i = 0; i < tail.length; i++) {
            tail[i] = (byte) (i + 1);
        }
        assertEquals(24, buffer.write(tail));
        assertEquals(0, buffer.getAvailableLength());

        // Discarding the first 1000 bytes shifts the 24 kept bytes, 1 to 24, to the front.
        buffer.discard(1000);
        assertEquals(24, buffer.getSize());
        assertArrayEquals(new byte[]{1, 2, 3}, buffer.read(3, true));
        // The read after read(3, true) starts at 4, so true consumes what it reads.
        assertArrayEquals(new byte[]{4}, buffer.read(1, false));
        // Discarding more than the buffer holds empties it without error.
        buffer.discard(100);
        assertEquals(0, buffer.getSize());
    }

    /**
     * Sets the USB host feature flag in the package manager, which the USB helper's support check
     * reads.
     */
    private void usbHost(boolean present) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, present);
    }

    @Test
    public void usbWithoutHostSupport() {
        // Without the host feature, the attached device is not listed, and both forms of
        // openConnection return ANDROID_OTG_ERROR_NO_OTG.
        usbHost(false);
        ShadowUsbHost.attach(app, "/dev/bus/usb/001/002", 1659, 8963);
        USBGenericHelper helper = new USBGenericHelper(app);

        assertEquals(0, USBGenericHelper.getUSBDevices(app).length);
        assertFalse(USBGenericHelper.isDeviceConnected(app, 1659, 8963));
        assertEquals(USBGenericHelper.ANDROID_OTG_ERROR_NO_OTG, helper.openConnection(1659, 8963));
        assertEquals(USBGenericHelper.ANDROID_OTG_ERROR_NO_OTG, helper.openConnection("1659,8963", 0, 9600, 8, 0, 0));
    }

    @Test
    public void usbDeviceOpensOnceThePermissionIsGranted() throws Exception {
        usbHost(true);
        ShadowUsbHost.attach(app, "/dev/bus/usb/001/002", 1659, 8963);
        ShadowUsbHost host = ShadowUsbHost.of(app);
        USBGenericHelper helper = new USBGenericHelper(app);
        // Each device is listed as its path and its two identifying numbers, joined by "|".
        assertArrayEquals(new String[]{"/dev/bus/usb/001/002|1659|8963"}, USBGenericHelper.getUSBDevices(app));
        assertTrue(USBGenericHelper.isDeviceConnected(app, 1659, 8963));
        assertFalse(USBGenericHelper.isDeviceConnected(app, 1659, 1));
        assertEquals(USBGenericHelper.ANDROID_OTG_ERROR_DEVICE_NOT_FOUND, helper.openConnection(1, 2));

        // openConnection returns OK at once and only asks for permission. The device becomes
        // usable once the permission answer arrives.
        assertEquals(USBGenericHelper.ANDROID_OTG_ERROR_OK, helper.openConnection(1659, 8963));
        assertTrue(host.isPermissionRequested());
        host.answerPermission(app, true);

        assertEquals(USBGenericHelper.ANDROID_OTG_ERROR_OK, helper.isDeviceReady());
        assertEquals(USBGenericHelper.ANDROID_OTG_ERROR_OK, helper.sendRAWData(new byte[]{0x1b, 0x40, 'A'}));
        assertArrayEquals(new byte[]{0x1b, 0x40, 'A'}, host.port.received.toByteArray());
        // An empty send counts as a failed print.
        assertEquals(USBGenericHelper.ANDROID_OTG_PRINT_FAILED, helper.sendRAWData(new byte[0]));
        // With nothing sent by the port within the timeout, read returns null rather than an empty
        // array.
        assertNull(helper.read(16, 100));
        host.port.send(new byte[]{0x10, 0x04, 0x12});
        assertArrayEquals(new byte[]{0x10, 0x04, 0x12}, helper.read(16, 100));
        // A helper without a serial type set sends no control transfers.
        assertTrue(host.port.controlTransfers.isEmpty());

        helper.closeConnection();
        assertTrue(host.port.closed);
        // closeConnection closes the port and also unregisters the permission receiver. After
        // that, read returns null.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(USBGenericHelper.ACTION_USB_PERMISSION)));
        assertNull(helper.read(16, 100));
    }

    @Test
    public void usbClaimsTheInterfaceThatHoldsTheOutEndpoint() throws Exception {
        usbHost(true);
        // The extra interface, with ID 1, holds only an interrupt IN endpoint, so the helper must
        // skip it and claim interface 0.
        UsbInterface status = new UsbInterface(1, 0, "status", UsbConstants.USB_CLASS_COMM, 0, 0);
        status.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(UsbConstants.USB_DIR_IN | 3, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10)});
        ShadowUsbHost.attach(app, "/dev/bus/usb/001/002", 1659, 8963, status);
        ShadowUsbHost host = ShadowUsbHost.of(app);
        USBGenericHelper helper = new USBGenericHelper(app);
        helper.openConnection(1659, 8963);
        host.answerPermission(app, true);

        assertEquals(USBGenericHelper.ANDROID_OTG_ERROR_OK, helper.sendRAWData(new byte[]{'A'}));
        assertEquals(0, host.port.claimed.getId());
        helper.closeConnection();
    }

    @Test
    public void usbPermissionDenied() throws Exception {
        usbHost(true);
        ShadowUsbHost.attach(app, "/dev/bus/usb/001/002", 1659, 8963);
        USBGenericHelper helper = new USBGenericHelper(app);
        helper.openConnection(1659, 8963);

        ShadowUsbHost.of(app).answerPermission(app, false);

        // A denied permission shows up as ANDROID_OTG_PERMISSION_DENIED when the device's
        // readiness is checked.
        assertEquals(USBGenericHelper.ANDROID_OTG_PERMISSION_DENIED, helper.isDeviceReady());
        helper.closeConnection();
    }

    @Test
    public void pl2303LineSettingsFollowThePermission() throws Exception {
        usbHost(true);
        ShadowUsbHost.attach(app, "/dev/bus/usb/001/002", 1659, 8963);
        ShadowUsbHost host = ShadowUsbHost.of(app);

        USBGenericHelper helper = new USBGenericHelper(app);
        // The serial type and line settings are given before opening, and they are sent as the
        // first control transfer once permission is granted.
        helper.setSerialData(USBGenericHelper.PORT_USBGENERIC_TYPE_SERIAL_PL2303, 9600,
                USBGenericHelper.DATA_BITS_8, USBGenericHelper.STOP_BITS_1, USBGenericHelper.PARITY_EVEN);
        helper.openConnection(1659, 8963);
        host.answerPermission(app, true);
        // Each transfer starts with the request type and request bytes. Next comes the baud rate
        // as a little-endian 32-bit value, 9600 = 0x2580, giving 0x80, 0x25, 0, 0. Then come the
        // stop-bit code, the parity code and the data bits, here 8.
        assertArrayEquals(new byte[]{0x21, 32, (byte) 0x80, 0x25, 0, 0, 0, 2, 8},
                host.port.controlTransfers.get(0));
        helper.closeConnection();

        USBGenericHelper byName = new USBGenericHelper(app);
        assertEquals(USBGenericHelper.ANDROID_OTG_ERROR_DEVICE_NOT_FOUND,
                byName.openConnection("1659,1", USBGenericHelper.PORT_USBGENERIC_TYPE_SERIAL_PL2303, 115200, 7, 2, 1));
        assertEquals(USBGenericHelper.ANDROID_OTG_ERROR_OK,
                byName.openConnection("1659,8963", USBGenericHelper.PORT_USBGENERIC_TYPE_SERIAL_PL2303, 115200, 7, 2, 1));
        host.answerPermission(app, true);
        // Index 0 now holds this connection's first transfer. Here 115200 = 0x01C200 gives 0x00,
        // 0xC2, 0x01, 0, followed by 2, 1 and 7 data bits.
        assertArrayEquals(new byte[]{0x21, 32, 0x00, (byte) 0xc2, 0x01, 0, 2, 1, 7},
                host.port.controlTransfers.get(0));
        byName.closeConnection();
    }
}
