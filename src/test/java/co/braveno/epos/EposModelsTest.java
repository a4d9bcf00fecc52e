/*
 * Robolectric tests that round-trip request, response and internal models through their Intents.
 * They check the action, target component, extras and JSON along the way. Other tests cover amount
 * validation, the foreground or background action chosen per handler app, and decoding of
 * alternative enum names. One more test checks that the response receiver finishes its broadcast
 * when init never ran. Each test builds its Intents with the mapper functions and then reads them
 * back through the same extras.
 */
package co.braveno.epos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import co.braveno.epos.integrationlib.receiver.ResponseBroadcastReceiver;
import co.braveno.epos.models.common.Currency;
import co.braveno.epos.models.common.PaymentType;
import co.braveno.epos.models.internal.IntentToInternalRequestModelKt;
import co.braveno.epos.models.internal.InternalRequestModel;
import co.braveno.epos.models.internal.InternalRequestModelToIntentKt;
import co.braveno.epos.models.mappers.HandlerApp;
import co.braveno.epos.models.mappers.IntentExtrasKt;
import co.braveno.epos.models.mappers.IntentToRequestModelKt;
import co.braveno.epos.models.mappers.IntentToResponseModelKt;
import co.braveno.epos.models.mappers.RequestModelToIntentKt;
import co.braveno.epos.models.mappers.ResponseModelToIntentKt;
import co.braveno.epos.models.request.PrintReceipt;
import co.braveno.epos.models.request.RefundPayment;
import co.braveno.epos.models.request.SalePayment;
import co.braveno.epos.models.response.PayAppConfigResponse;
import co.braveno.epos.models.response.PrintReceiptResponse;
import co.braveno.epos.models.response.ResponseModel;

import kotlinx.coroutines.CompletableDeferredKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class EposModelsTest {
    private static final Currency EUR = new Currency("EUR", "978", 2);
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void requestGoesThroughItsIntentAndBack() {
        SalePayment sale = new SalePayment("r1", new BigDecimal("12.50"), EUR);

        // For V3 the mapper picks the foreground action and addresses the handler's own activity,
        // as the next two checks show.
        Intent intent = RequestModelToIntentKt.toIntent(sale, app, HandlerApp.PAY_APP_V3);

        assertEquals("co.braveno.terminal.FOREGROUND_REQUEST", intent.getAction());
        assertEquals(new ComponentName("com.teya.terminal", "com.teya.terminal.MainActivity"), intent.getComponent());
        assertEquals("r1", IntentExtrasKt.getRequestId(intent));
        // The amount is written as the quoted string "12.50", so its trailing zero and scale
        // survive, unlike a JSON number.
        assertTrue(IntentExtrasKt.getModelData(intent).contains("\"12.50\""));
        assertEquals(sale, IntentToRequestModelKt.toRequestModel(intent));
    }

    @Test
    public void responseGoesThroughItsIntentAndBack() {
        PayAppConfigResponse config = new PayAppConfigResponse("c1", List.of(EUR),
                TimeZone.getTimeZone("Europe/Lisbon"), "pt", true, false);

        // The second argument is the package the response goes back to, and the component below is
        // built from it.
        Intent intent = ResponseModelToIntentKt.toIntent(config, "com.cysavio.winrest_fo_pro", "1.1.1");

        assertEquals("co.braveno.terminal.RESPONSE", intent.getAction());
        assertEquals(new ComponentName("com.cysavio.winrest_fo_pro", ResponseBroadcastReceiver.class.getName()),
                intent.getComponent());
        assertEquals("c1", IntentExtrasKt.getRequestId(intent));
        ResponseModel back = IntentToResponseModelKt.toResponseModel(intent);
        assertEquals(config, back);
        // The time zone comes back by its ID, which is the form TimeZoneSerializer writes.
        assertEquals("Europe/Lisbon", ((PayAppConfigResponse) back).getTimezone().getID());
    }

    @Test
    public void responseBeforeInitStillFinishesItsBroadcast() throws Exception {
        // A process that init has not reached yet: nothing completes the composition root.
        ReflectionHelpers.setStaticField(Class.forName("co.braveno.epos.integrationlib.di.CompositionRootAccessorKt"),
                "compositionRoot", CompletableDeferredKt.CompletableDeferred(null));
        // The response is addressed to the test app's own package, so its registered
        // ResponseBroadcastReceiver is the one that resolves.
        Intent response = ResponseModelToIntentKt.toIntent(new PayAppConfigResponse("c1", List.of(EUR),
                TimeZone.getDefault(), "en", false, false), app.getPackageName(), "1.1.1");

        app.sendBroadcast(response);
        // Advancing the main looper by 21 seconds runs any delayed work the receiver scheduled
        // while the root stays unfinished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));

        BroadcastReceiver receiver = shadowOf(app).getReceiversForIntent(response).get(0);
        // The original pending result is the one a goAsync receiver holds, and its future is done
        // only once finish was called.
        ShadowBroadcastPendingResult result = Shadow.extract(shadowOf(receiver).getOriginalPendingResult());
        assertTrue(result.getFuture().isDone());
    }

    @Test
    public void internalLogGoesThroughItsIntentAndBack() {
        InternalRequestModel.Log log = new InternalRequestModel.Log("l1", "r1",
                InternalRequestModel.Log.Severity.WARN, "tag", "message");

        // An internal log sent to V2 goes out with the plain background action to the V2 handler
        // package.
        Intent intent = InternalRequestModelToIntentKt.toIntent(log, app, HandlerApp.PAY_APP_V2);

        assertEquals("co.braveno.terminal.REQUEST", intent.getAction());
        assertEquals("sk.co.braveno.posapp", intent.getComponent().getPackageName());
        assertEquals(log, IntentToInternalRequestModelKt.toInternalRequestModel(intent));
    }

    @Test
    public void paymentsRefuseAnAmountOfZeroOrLess() {
        // Zero at any scale ("0", "0.00") and negative amounts are both refused by both payment
        // constructors.
        for (String amount : new String[]{"0", "0.00", "-1"}) {
            assertThrows(IllegalArgumentException.class,
                    () -> new SalePayment("r", new BigDecimal(amount), EUR));
            assertThrows(IllegalArgumentException.class,
                    () -> new RefundPayment("r", false, new BigDecimal(amount), EUR, "s1"));
        }
    }

    /**
     * One PrintReceipt maps to the background action for V2 UAT and to the foreground action for
     * V3.
     */
    @Test
    public void printReceiptIsBackgroundForV2AndForegroundForV3() {
        PrintReceipt print = new PrintReceipt("p1", PaymentType.SALE, "s1", PrintReceipt.ReceiptType.CUSTOMER);

        assertEquals("co.braveno.terminal.REQUEST",
                RequestModelToIntentKt.toIntent(print, app, HandlerApp.PAY_APP_V2_UAT).getAction());
        assertEquals("co.braveno.terminal.FOREGROUND_REQUEST",
                RequestModelToIntentKt.toIntent(print, app, HandlerApp.PAY_APP_V3).getAction());
    }

    @Test
    public void printFailureReasonsDecodeTheirOtherNames() {
        // The wire names MALFUNCTION and VOLTAGE_TOO_LOW decode to other Reason constants, BUSY
        // and COVER_OPEN.
        assertEquals(PrintReceiptResponse.Failure.Reason.BUSY, decodeReason("MALFUNCTION"));
        assertEquals(PrintReceiptResponse.Failure.Reason.COVER_OPEN, decodeReason("VOLTAGE_TOO_LOW"));
    }

    /**
     * Encodes a Failure with reason UNKNOWN, then swaps that text in the JSON for the wire name
     * and decodes again. The replace hits every "UNKNOWN" in the JSON, which only works because no
     * other field holds that text.
     */
    private PrintReceiptResponse.Failure.Reason decodeReason(String wireName) {
        PrintReceiptResponse.Failure failure =
                new PrintReceiptResponse.Failure("p1", PrintReceiptResponse.Failure.Reason.UNKNOWN);
        Intent intent = ResponseModelToIntentKt.toIntent(failure, "pkg", "1.1.1");
        IntentExtrasKt.setModelData(intent, IntentExtrasKt.getModelData(intent).replace("UNKNOWN", wireName));
        return ((PrintReceiptResponse.Failure) IntentToResponseModelKt.toResponseModel(intent)).getReason();
    }
}
