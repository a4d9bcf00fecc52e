/*
 * Checks that each Messenger-based integration helper talks to its bound service and forwards the
 * replies to the native engine for DEVICE. Each test registers a MessengerService under the
 * helper's component and checks that a request made before initService is refused. It then binds,
 * idles the main looper so the connection and messages are delivered, and makes requests. After
 * each request it idles again and reads the one resulting native frame with frame(what).
 * assertDisposed then checks the helper's teardown. The @Before method empties the engine's queue
 * so frames never leak between tests.
 */
package com.cysavio.winrest.integrations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.Message;

import com.cysavio.stubs.MessengerService;
import com.cysavio.stubs.NativeEngine;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessengerHelpersTest {
    /**
     * Device id given to every helper; frame() expects it on each native message.
     */
    private static final int DEVICE = 42;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void forgetEarlierMessages() {
        // frame() asserts exactly one queued message, so anything left from an earlier test must
        // be drained first.
        NativeEngine.takeAll();
    }

    private static void idle() {
        // Binding callbacks, requests to the service and its replies all run only when the main
        // looper is idled here. Code between a call and idle() therefore still sees the earlier
        // state; sibsHalKeepsLinesWhileNotConnected relies on this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A helper that binds to this package and class gets this service's Messenger binder.
     */
    private MessengerService service(String packageName, String className) {
        return MessengerService.install(app, packageName, className);
    }

    /** The one frame that reached the native engine: what, JSON length (both LE), then the JSON. */
    private static JSONObject frame(int what) throws Exception {
        List<NativeEngine.Message> messages = NativeEngine.takeAll();
        assertEquals(1, messages.size());
        assertEquals(DEVICE, messages.get(0).device);
        // Example: what 2 with the 12-byte JSON {"status":0} gives 02 00 00 00, 0C 00 00 00, then
        // those 12 bytes.
        ByteBuffer frame = ByteBuffer.wrap(messages.get(0).data).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(what, frame.getInt());
        int length = frame.getInt();
        // The length must equal the bytes left after the two ints, so it counts encoded bytes, not
        // characters.
        assertEquals(frame.remaining(), length);
        return new JSONObject(StandardCharsets.UTF_8.decode(frame).toString());
    }

    private static Message last(MessengerService service) {
        // received keeps copies in arrival order, including the register message, so this is the
        // newest request.
        return service.received.get(service.received.size() - 1);
    }

    /** Disposes the helper: the unregister message where it sends one, the unbind, its code freed. */
    private void assertDisposed(IntegrationHelperBase helper, MessengerService service, boolean unregisters) {
        // Taken before dispose so the check below needs exactly one new unbind, whatever earlier
        // tests left.
        int unbound = shadowOf(app).getUnboundServiceConnections().size();
        helper.dispose(app);
        idle();
        // what 8 is the unregister code that MessengerService acts on. Helpers passed false must
        // not have sent it as their last message.
        assertEquals(unregisters, last(service).what == 8);
        // MessengerService drops its client on unregister, so a helper that unregistered leaves no
        // client behind.
        assertFalse(unregisters && service.hasClient());
        assertEquals(unbound + 1, shadowOf(app).getUnboundServiceConnections().size());
        // Re-registering the disposed helper must succeed. It is unregistered again so later tests
        // do not find it in the controller.
        assertTrue(IntegrationController.registerIntegrationHelper(helper));
        IntegrationController.unregisterIntegrationHelper(helper);
    }

    @Test
    public void payByrdPaymentAndRefund() throws Exception {
        MessengerService service = service("com.cysavio.paybyrdwinrestservice",
                "com.cysavio.paybyrdwinrestservice.PayByrdService");
        PayByrdHelper helper = new PayByrdHelper(app, DEVICE);
        // Not bound yet, so the payment is refused.
        assertFalse(helper.startPayment(1250));

        assertTrue(helper.initService());
        idle();
        assertTrue(helper.startPayment(1250));
        idle();
        assertEquals(1, last(service).what);
        // MessengerService echoes arg1 as "reply", which is how 1250 shows up in the native frame
        // of what 1.
        assertEquals(1250, last(service).arg1);
        assertEquals(1250, frame(1).getInt("reply"));

        assertTrue(helper.startRefund(500, "tx-9"));
        idle();
        JSONObject refund = frame(2);
        assertEquals(500, refund.getInt("reply"));
        // MessengerService always answers status 0, so this only shows the field is forwarded.
        assertEquals(0, refund.getInt("status"));
        assertEquals("tx-9", refund.getString("transactionIdentifier"));

        assertDisposed(helper, service, false);
    }

    @Test
    public void paxNeptuneRequests() throws Exception {
        MessengerService service = service("com.cysavio.winrestinterfaceservice",
                "com.cysavio.winrestinterfaceservice.PAXInterfaceService");
        PAXNeptuneHelper helper = new PAXNeptuneHelper(app, DEVICE);
        // PAX calls return 1 while unconnected and 0 once the request is sent.
        assertEquals(1, helper.requestPrinterState());

        helper.initService();
        idle();
        // The helper registers itself (what 0) as soon as the connection arrives.
        assertTrue(service.hasClient());
        assertEquals(0, helper.requestPrinterState());
        idle();
        assertEquals(0, frame(2).getInt("status"));
        assertEquals(0, helper.requestPrint("receipt"));
        idle();
        assertEquals("receipt", frame(1).getString("pax_print_job"));
        assertEquals(0, helper.pingService());
        idle();
        assertNotNull(frame(15));
        assertEquals(0, helper.sendNfcMessage("card"));
        idle();
        assertEquals("card", frame(4).getString("nfc_data"));
        // Quotes and a backslash must survive the JSON escaping on the way to the native frame.
        assertEquals(0, helper.sendNfcMessage("say \"hi\" \\"));
        idle();
        assertEquals("say \"hi\" \\", frame(4).getString("nfc_data"));

        assertDisposed(helper, service, true);
    }

    @Test
    public void redsysLoginPaymentRefundAndClose() throws Exception {
        MessengerService service = service("com.cysavio.winrestredsysitpvservice",
                "com.cysavio.winrestredsysitpvservice.WinRestRedsysiTPVService");
        RedsysiTPVHelper helper = new RedsysiTPVHelper(DEVICE);
        // This helper takes the Application in initService, not in its constructor.
        assertFalse(helper.startPayment(10.5, "inv-1"));

        helper.initService(app);
        idle();
        assertTrue(helper.iTPVLogin(1, "lic", "user", "pass", "fuc", "sn"));
        idle();
        // Replies copy only string extras. Ints and doubles such as environment and amount are
        // therefore checked on the request the service received.
        assertEquals(1, last(service).getData().getInt("environment"));
        assertEquals("user", frame(1).getString("username"));
        assertTrue(helper.startPayment(10.5, "inv-1"));
        idle();
        // Delta 0 because the double must arrive unchanged.
        assertEquals(10.5, last(service).getData().getDouble("amount"), 0);
        assertEquals("inv-1", frame(2).getString("invoice"));
        assertTrue(helper.startRefund(3.0, "order-1", "rts-1"));
        idle();
        assertEquals("rts-1", frame(3).getString("rts"));
        assertTrue(helper.iPTTVClose());
        idle();
        assertNotNull(frame(255));

        assertDisposed(helper, service, false);
    }

    @Test
    public void sibsHalPrintsBufferedLinesAsOneArray() throws Exception {
        MessengerService service = service("com.cysavio.sibshalinterfaceservice",
                "com.cysavio.sibshalinterfaceservice.SIBSHalInterfaceService");
        SIBSHALHelper helper = new SIBSHALHelper(DEVICE);

        helper.initService(app);
        idle();
        assertTrue(helper.addPrinterData("Total", "12.50", 0, 24, 1));
        assertTrue(helper.addPrinterData("Thanks", "", 1, 16, 0));
        // Both buffered lines go out in one request.
        assertTrue(helper.print());
        idle();

        // print_job is a JSON array string with one object per addPrinterData call, in call order.
        JSONArray job = new JSONArray(last(service).getData().getString("print_job"));
        assertEquals(2, job.length());
        assertEquals("12.50", job.getJSONObject(0).getString("valueRight"));
        assertEquals("Thanks", job.getJSONObject(1).getString("valueLeft"));
        // The print request carries arg1 0, which the reply echoes.
        assertEquals(0, frame(1).getInt("reply"));

        assertDisposed(helper, service, true);
    }

    @Test
    public void sibsHalKeepsLinesWhileNotConnected() throws Exception {
        MessengerService service = service("com.cysavio.sibshalinterfaceservice",
                "com.cysavio.sibshalinterfaceservice.SIBSHalInterfaceService");
        SIBSHALHelper helper = new SIBSHALHelper(DEVICE);
        // No idle() yet, so the connection has not been delivered.
        helper.initService(app);
        // Lines are buffered even while unconnected.
        assertTrue(helper.addPrinterData("Kept", "", 0, 24, 0));
        // Unconnected print fails but must keep the buffered line.
        assertFalse(helper.print());

        idle();
        // Now connected, the kept line is sent.
        assertTrue(helper.print());
        // The buffer was emptied by the successful print, so there is nothing to send.
        assertFalse(helper.print());
        assertTrue(helper.addPrinterData("Next", "", 0, 24, 0));
        assertTrue(helper.print());
        idle();

        // Index 0 is the register message, so index 1 is the first print, which must still hold
        // "Kept".
        assertEquals("Kept", new JSONArray(service.received.get(1).getData().getString("print_job"))
                .getJSONObject(0).getString("valueLeft"));
        assertTrue(last(service).getData().getString("print_job").startsWith("[{"));
        // Plain dispose: this test checks buffering, not teardown.
        helper.dispose(app);
    }

    @Test
    public void helpersDisposedBeforeTheyConnectUnbind() {
        service("com.cysavio.itosinterfaceservice", "com.cysavio.itosinterfaceservice.ITOSInterfaceService");
        service("com.cysavio.winrestinterfaceservice", "com.cysavio.winrestinterfaceservice.PAXInterfaceService");
        service("com.cysavio.sibshalinterfaceservice", "com.cysavio.sibshalinterfaceservice.SIBSHalInterfaceService");
        ItosHelper itos = new ItosHelper(app, DEVICE);
        PAXNeptuneHelper pax = new PAXNeptuneHelper(app, DEVICE);
        SIBSHALHelper sibs = new SIBSHALHelper(DEVICE);
        assertTrue(itos.initService());
        assertTrue(pax.initService());
        // Without idle() none of these connections is delivered before dispose.
        assertTrue(sibs.initService(app));

        int unbound = shadowOf(app).getUnboundServiceConnections().size();
        itos.dispose(app);
        pax.dispose(app);
        sibs.dispose(app);
        // Each helper must unbind even though it never got connected; three helpers give three new
        // unbinds.
        assertEquals(unbound + 3, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void itosRequests() throws Exception {
        MessengerService service = service("com.cysavio.itosinterfaceservice",
                "com.cysavio.itosinterfaceservice.ITOSInterfaceService");
        ItosHelper helper = new ItosHelper(app, DEVICE);
        // Like PAX, ITOS returns 1 before it is connected.
        assertEquals(1, helper.requestNfcId(3));

        assertTrue(helper.initService());
        idle();
        assertEquals(0, helper.requestPrinterState());
        idle();
        assertNotNull(frame(4));
        assertEquals(0, helper.requestPrint("ticket", 7));
        idle();
        JSONObject print = frame(1);
        // The 7 passed with the job is sent as arg1 and comes back as "reply".
        assertEquals(7, print.getInt("reply"));
        assertEquals("ticket", print.getString("itos_print_job"));
        assertEquals(0, helper.requestNfcId(3));
        idle();
        assertEquals(3, frame(2).getInt("reply"));
        assertEquals(0, helper.requestNfcCancel());
        idle();
        assertNotNull(frame(10));

        assertDisposed(helper, service, true);
    }

    @Test
    public void sunmiP2sePingAndNfcMessage() throws Exception {
        MessengerService service = service("com.cysavio.sunmip2senfcinterfaceservice",
                "com.cysavio.sunmip2senfcinterfaceservice.SunmiP2seNfcInterfaceService");
        SunmiP2SEMuxHelper helper = new SunmiP2SEMuxHelper(DEVICE);
        // Unbound, so the ping is refused with 1.
        assertEquals(1, helper.pingService());

        assertTrue(helper.initService(app));
        idle();
        assertEquals(0, helper.pingService());
        idle();
        assertNotNull(frame(15));
        assertEquals(0, helper.sendNfcMessage("04A1B2"));
        idle();
        assertEquals("04A1B2", frame(1).getString("nfc_data"));

        assertDisposed(helper, service, true);
    }

    @Test
    public void frameLengthCountsBytesNotCharacters() throws Exception {
        service("com.cysavio.winrestinterfaceservice",
                "com.cysavio.winrestinterfaceservice.PAXInterfaceService");
        PAXNeptuneHelper helper = new PAXNeptuneHelper(app, DEVICE);
        helper.initService();
        idle();

        // "Cartão €" is 8 characters but 11 UTF-8 bytes (ã takes 2, € takes 3). A length written
        // in characters would fail the remaining-bytes check in frame().
        helper.sendNfcMessage("Cartão €");
        idle();

        assertEquals("Cartão €", frame(4).getString("nfc_data"));
        helper.dispose(app);
    }
}
