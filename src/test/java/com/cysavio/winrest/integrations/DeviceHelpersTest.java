/*
 * Checks several device helpers against service and SDK objects that the tests install into the
 * Robolectric application. NexGoPOSHelper binds to NexGoService and moves through the statuses 0,
 * 1, 2, 3 and 4 as it connects, prepares, prints, finishes or fails. Its payments go through
 * MposApp and come back as an answer array. SIBSMobilePaymentHelper looks for the payment app by
 * package, then takes results through onData. SunmiServiceHelper forwards calls to WoyouPrinter
 * once its binding is delivered. CiontekMuxHelper passes its arguments to PosApiHelper, whose
 * recorded fields show the order they arrive in.
 */
package com.cysavio.winrest.integrations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.ctk.sdk.PosApiHelper;
import com.cysavio.stubs.MposApp;
import com.cysavio.stubs.NexGoService;
import com.cysavio.stubs.WoyouPrinter;
import com.cysavio.winrest.SunmiServiceHelper;
import com.cysavio.winrest.WinrestNativeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceHelpersTest {
    /**
     * The package name under which MposApp is installed for the NexGo tests.
     */
    private static final String MPOS_QLY = "pt.sibs.android.mpos.bcpqly.NexGo";
    /**
     * The key of the red LED in NexGoService.leds.
     */
    private static final int RED_LED = 0;
    /** The payment app dates its answer when it gives it: dateByForm puts this in place of a well-formed date. */
    private static final String DATE = "yyyy-MM-dd HH:mm:ss";

    private final Application app = RuntimeEnvironment.getApplication();
    private WinrestNativeActivity activity;
    private NexGoService nexGo;
    private NexGoPOSHelper nexGoHelper;

    @Before
    public void startActivity() {
        activity = Robolectric.buildActivity(WinrestNativeActivity.class).setup().get();
    }

    @After
    public void dispose() {
        // Only tests that built a NexGo helper need it disposed; tests that dispose it themselves
        // set it to null first.
        if (nexGoHelper != null) {
            nexGoHelper.dispose(activity);
        }
    }

    /**
     * Runs work queued on the main looper, such as the service connection callbacks that move a
     * helper out of its waiting state.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * An 8 by 4 bitmap, which the Ciontek check expects to be recorded as 8x4.
     */
    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private MposApp connectNexGo() {
        MposApp mpos = MposApp.install(app, MPOS_QLY);
        nexGo = NexGoService.install(app);
        nexGoHelper = new NexGoPOSHelper();
        // initService returns at once with status 0; only after the looper idles does the
        // connection arrive and the status become 1.
        assertTrue(nexGoHelper.initService(activity, false));
        assertEquals(0, nexGoHelper.getServiceStatus());
        idle();
        assertEquals(1, nexGoHelper.getServiceStatus());
        return mpos;
    }

    @Test
    public void nexGoPrintsAJob() {
        nexGoHelper = new NexGoPOSHelper();
        // No service is installed, so binding fails. Disposing afterwards must leave no unbound
        // connections, which shows nothing was bound.
        assertFalse(nexGoHelper.initService(activity, false));
        nexGoHelper.dispose(activity);
        assertTrue(shadowOf(app).getUnboundServiceConnections().isEmpty());
        connectNexGo();
        assertTrue(nexGo.started);
        // Appending before initPrinter is refused.
        assertFalse(nexGoHelper.appendString("early", 24, false, false));

        // The print cycle goes 2 after initPrinter, 3 after print, and back to 1 once
        // getPrintResult returns 0.
        assertTrue(nexGoHelper.initPrinter());
        assertEquals(2, nexGoHelper.getServiceStatus());
        assertTrue(nexGoHelper.setPrinterGrayLevel(3));
        assertTrue(nexGoHelper.appendString("Total 12.50", 24, true, false));
        assertTrue(nexGoHelper.appendBitmap(new byte[]{1, 2, 3}));
        assertTrue(nexGoHelper.appendBarcode("5601234"));
        assertTrue(nexGoHelper.appendQRCode("https://example.com/r/1"));
        assertTrue(nexGoHelper.feedPaper(2));
        assertTrue(nexGoHelper.cutPaper());
        assertTrue(nexGoHelper.print());
        assertEquals(3, nexGoHelper.getServiceStatus());

        assertEquals(0, nexGoHelper.getPrintResult());
        assertEquals(1, nexGoHelper.getServiceStatus());
        assertEquals(3, nexGo.grayLevel);
        // The job reaches the service in the order appended, with the text's size and bold flag.
        assertEquals(List.of("text 24 bold: Total 12.50", "bitmap: 3 bytes", "barcode: 5601234",
                "qrcode: https://example.com/r/1", "feed: 2", "cut"), nexGo.printed);

        // Disposing must unbind exactly one connection more than before.
        int unbound = shadowOf(app).getUnboundServiceConnections().size();
        nexGoHelper.dispose(activity);
        // Set to null so the After method does not dispose the same helper again.
        nexGoHelper = null;
        assertEquals(unbound + 1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void nexGoErrorTurnsTheRedLedOnUntilThePrinterIsGood() {
        connectNexGo();
        assertEquals(Boolean.FALSE, nexGo.leds.get(RED_LED));

        // Out of paper, initPrinter fails, the status becomes 4 and the red LED turns on; it stays
        // 4 until a good status is read.
        nexGo.outOfPaper = true;
        assertFalse(nexGoHelper.initPrinter());
        assertEquals(4, nexGoHelper.getServiceStatus());
        assertEquals(Boolean.TRUE, nexGo.leds.get(RED_LED));
        assertFalse(nexGoHelper.initPrinter());
        assertTrue(nexGoHelper.getPrinterStatus() < 0);
        assertEquals(4, nexGoHelper.getServiceStatus());

        nexGo.outOfPaper = false;
        // A printer status of 0 returns the service to status 1 and turns the LED off.
        assertEquals(0, nexGoHelper.getPrinterStatus());
        assertEquals(1, nexGoHelper.getServiceStatus());
        assertEquals(Boolean.FALSE, nexGo.leds.get(RED_LED));
    }

    @Test
    public void nexGoNfcCopiesOnlyWhenACardIsThere() {
        connectNexGo();
        byte[] data = new byte[16];

        assertEquals(0, nexGoHelper.requestNfcReading(5));
        // With no card present the result is 0 and the buffer stays all zero.
        assertEquals(0, nexGoHelper.checkNfcData(data));
        assertArrayEquals(new byte[16], data);

        // The card holds 20 bytes numbered 1 to 20, four more than the buffer.
        byte[] card = new byte[20];
        for (int i = 0; i < card.length; i++) {
            card[i] = (byte) (i + 1);
        }
        nexGo.putCard(card);
        assertEquals(2, nexGoHelper.checkNfcData(data));
        // Result 2 means a card was read. The card's 16th byte, 16, lands in the last slot, so the
        // copy stops at the 16-byte buffer.
        assertEquals(16, data[15]);
    }

    private static String[] dateByForm(String[] answer) {
        // The message is the actual date, so a failure shows what came back. The date is then
        // replaced with DATE so the whole array can be compared.
        assertTrue(answer[3], answer[3].matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        answer[3] = DATE;
        return answer;
    }

    @Test
    public void nexGoPaymentResultComesBackThroughTheActivity() throws Exception {
        MposApp mpos = connectNexGo();

        // The amount is passed in whole units of 1250, and comes back as the string 1250.
        assertTrue(nexGoHelper.startPayment("A1", 1250));
        assertTrue(mpos.answer(activity));

        // The request code sent to the app also travels in the REQUEST_KEY extra.
        assertEquals(65539, mpos.requestCode);
        assertEquals(65539, mpos.request.getInt("REQUEST_KEY"));
        assertEquals("1250", mpos.reference.getString("ammount"));
        assertTrue(nexGoHelper.hasData());
        // The answer holds the result code (-1 is RESULT_OK), the status, 0, the date, the
        // reference and the amount.
        assertArrayEquals(new String[]{"-1", "APPROVED", "0", DATE, "A1", "1250"},
                dateByForm(nexGoHelper.getTpaAnswer()));
        // Reading the answer clears it.
        assertFalse(nexGoHelper.hasData());
    }

    @Test
    public void sibsMobilePaymentFindsTheAppAndGetsTheResult() throws Exception {
        SIBSMobilePaymentHelper helper = new SIBSMobilePaymentHelper();
        try {
            // Nothing is installed, so init fails. The first package installed still fails with
            // true, and only the second one lets init succeed.
            assertFalse(helper.initService(activity, false));
            MposApp.install(app, "pt.sibs.android.mpos.bstqly");
            assertFalse(helper.initService(activity, true));
            MposApp mpos = MposApp.install(app, "pt.sibs.android.mposBST");
            assertTrue(helper.initService(activity, true));

            assertTrue(helper.startPayment("R9", 500));
            assertTrue(mpos.answer(activity));
            assertEquals(65550, mpos.requestCode);
            assertArrayEquals(new String[]{"-1", "APPROVED", "0", DATE, "R9", "500"},
                    dateByForm(helper.getTpaAnswer()));

            // A cancelled result fills only the code, 0, and the status, leaving the other four
            // fields empty.
            helper.onData(65550, Activity.RESULT_CANCELED, new Intent().putExtra("CALL_IN_STATUS", "CANCELLED"));
            assertArrayEquals(new String[]{"0", "CANCELLED", "", "", "", ""}, helper.getTpaAnswer());
        } finally {
            helper.dispose(activity);
        }
    }

    @Test
    public void sunmiPrinterServiceGetsWhatIsSent() {
        WoyouPrinter printer = WoyouPrinter.install(app);
        SunmiServiceHelper helper = new SunmiServiceHelper(activity);
        // Before the looper idles the binding is not delivered yet, so each call returns -1.
        assertEquals(-1, helper.setPrinterFontSize(28f));
        assertEquals(-1, helper.openDrawer());

        idle();
        assertEquals(1, helper.setPrinterFontSize(28f));
        assertEquals(1, helper.printRAWData(new byte[]{0x1b, 0x40}));
        assertEquals(1, helper.openDrawer());
        assertEquals(1, helper.lcdDisplay(png()));

        assertEquals(28f, printer.fontSize, 0);
        assertArrayEquals(new byte[]{0x1b, 0x40}, printer.raw.toByteArray());
        assertEquals(1, printer.drawerOpenings);
        assertEquals(1, printer.lcdBitmaps.size());
        // As with NexGo, disposing unbinds one connection.
        int unbound = shadowOf(app).getUnboundServiceConnections().size();
        helper.dispose(activity);
        assertEquals(unbound + 1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void ciontekCallsReachThePrinterSdkInItsArgumentOrder() {
        CiontekMuxHelper helper = new CiontekMuxHelper(activity);
        PosApiHelper sdk = PosApiHelper.getInstance();
        try {
            // initPrinter takes gray, width, height, and the SDK gets width and height set
            // separately, so a swap would show here.
            assertEquals(0, helper.initPrinter(3, 12, 24));
            assertEquals(3, sdk.gray);
            assertEquals(24, sdk.fontHeight);
            assertEquals(12, sdk.fontWidth);
            // printSetFont's first argument becomes asciiSize and its second extendSize.
            helper.printSetFont((byte) 1, (byte) 2, (byte) 3);
            assertEquals(2, sdk.extendSize);
            assertEquals(1, sdk.asciiSize);
            assertEquals(3, sdk.zoom);

            helper.printSetUnderline(true);
            // Underline on sets the SDK value 0x1f; off sets 0.
            assertEquals(0x1f, sdk.underline);
            helper.printSetUnderline(false);
            assertEquals(0, sdk.underline);
            helper.printSetBold(true);
            assertEquals(1, sdk.bold);
            helper.printSetBold(false);
            assertEquals(0, sdk.bold);

            assertEquals(0, helper.printAddString("Total"));
            assertEquals(0, helper.printAddBitmap(png()));
            assertEquals(0, sdk.align);
            // false gives a CODE_128 barcode sized 2 by 60; true gives a QR code sized 4 by 4.
            assertEquals(0, helper.printAddBarCode("5601234", 2, 60, false));
            assertEquals(0, helper.printAddBarCode("https://example.com", 4, 4, true));
            assertEquals(0, helper.requestPrinterState());
            assertEquals(0, helper.executePrint());
            assertEquals(List.of("text:Total", "bitmap:8x4 align 1", "CODE_128:5601234 2x60",
                    "QR_CODE:https://example.com 4x4"), sdk.printed);
        } finally {
            helper.dispose(activity);
        }
    }
}
