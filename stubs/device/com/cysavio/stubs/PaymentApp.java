/*
 * Stand-in for the payment app that answers the co.braveno.epos library: another program on the
 * device. It installs one handler app's package in Robolectric's package manager, with a request
 * receiver and an exported request activity; serve() takes what the library sent it (broadcasts
 * and started activities), decodes it with the library's own mappers, and answers each request
 * with a response computed from it, sent with the library's ResponseModel.toIntent.
 */
package com.cysavio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import co.braveno.epos.models.common.Currency;
import co.braveno.epos.models.internal.IntentToInternalRequestModelKt;
import co.braveno.epos.models.internal.InternalRequestModel;
import co.braveno.epos.models.mappers.HandlerApp;
import co.braveno.epos.models.mappers.IntentExtrasKt;
import co.braveno.epos.models.mappers.IntentToRequestModelKt;
import co.braveno.epos.models.mappers.ResponseModelToIntentKt;
import co.braveno.epos.models.request.PayAppConfigRequest;
import co.braveno.epos.models.request.RefundPayment;
import co.braveno.epos.models.request.RequestModel;
import co.braveno.epos.models.request.SalePayment;
import co.braveno.epos.models.response.EposDisabledResponse;
import co.braveno.epos.models.response.PayAppBusy;
import co.braveno.epos.models.response.PayAppConfigResponse;
import co.braveno.epos.models.response.RefundPaymentResponse;
import co.braveno.epos.models.response.ResponseModel;
import co.braveno.epos.models.response.SalePaymentResponse;

import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class PaymentApp {

    public enum Mode { APPROVE, DECLINE, CANCEL, BUSY, DISABLED }

    private final Application app;
    private final HandlerApp handlerApp;
    private final List<Currency> currencies;
    private int broadcastsSeen;
    private int transactions;
    private String lastRequestId = "";

    public Mode mode = Mode.APPROVE;
    /** The requests and the internal requests (logs) received, in order. */
    public final List<RequestModel> requests = new ArrayList<>();
    public final List<InternalRequestModel> internalRequests = new ArrayList<>();

    public PaymentApp(Application app, HandlerApp handlerApp, List<Currency> currencies) {
        this.app = app;
        this.handlerApp = handlerApp;
        this.currencies = currencies;
        broadcastsSeen = shadowOf(app).getBroadcastIntents().size();
    }

    public PaymentApp install() {
        PackageInfo info = new PackageInfo();
        info.packageName = handlerApp.getPackageName();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.activities = new ActivityInfo[]{component(IntentExtrasKt.getForegroundRequestHandlerComponent(handlerApp), info)};
        info.receivers = new ActivityInfo[]{component(IntentExtrasKt.getBackgroundRequestHandlerComponent(handlerApp), info)};
        shadowOf(app.getPackageManager()).installPackage(info);
        return this;
    }

    public void uninstall() {
        shadowOf(app.getPackageManager()).removePackage(handlerApp.getPackageName());
    }

    /** An exported activity or receiver of the installed package. */
    static ActivityInfo component(ComponentName name, PackageInfo info) {
        ActivityInfo component = new ActivityInfo();
        component.packageName = name.getPackageName();
        component.name = name.getClassName();
        component.exported = true;
        component.applicationInfo = info.applicationInfo;
        return component;
    }

    /** Answers all that the library has sent so far, and what it sends while getting the answers. */
    public void serve() {
        ShadowApplication shadowApp = shadowOf(app);
        boolean received;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            received = false;
            List<Intent> broadcasts = shadowApp.getBroadcastIntents();
            while (broadcastsSeen < broadcasts.size()) {
                received |= receive(broadcasts.get(broadcastsSeen++));
            }
            Intent started;
            while ((started = shadowApp.peekNextStartedActivity()) != null && isForMe(started)) {
                received |= receive(shadowApp.getNextStartedActivity());
            }
        } while (received);
    }

    private boolean isForMe(Intent intent) {
        return intent.getComponent() != null
                && handlerApp.getPackageName().equals(intent.getComponent().getPackageName());
    }

    private boolean receive(Intent intent) {
        if (!isForMe(intent)) {
            return false;
        }
        if (IntentExtrasKt.isInternalRequest(intent)) {
            internalRequests.add(IntentToInternalRequestModelKt.toInternalRequestModel(intent));
            return true;
        }
        RequestModel request = IntentToRequestModelKt.toRequestModel(intent);
        requests.add(request);
        app.sendBroadcast(ResponseModelToIntentKt.toIntent(answer(request),
                IntentExtrasKt.getRequestingPackage(intent), IntentExtrasKt.getRequestingLibVersion(intent)));
        return true;
    }

    private ResponseModel answer(RequestModel request) {
        String id = request.getRequestId();
        if (mode == Mode.DISABLED) {
            return new EposDisabledResponse(id);
        }
        if (request instanceof PayAppConfigRequest) {
            return new PayAppConfigResponse(id, currencies, TimeZone.getDefault(), "en", false, false);
        }
        if (mode == Mode.BUSY) {
            return new PayAppBusy(id, lastRequestId);
        }
        lastRequestId = id;
        long now = System.currentTimeMillis();
        String ownId = "T" + (++transactions);
        if (request instanceof SalePayment) {
            SalePayment sale = (SalePayment) request;
            return mode == Mode.APPROVE
                    ? new SalePaymentResponse.Approved(id, now, sale.getAmount(), sale.getCurrency(), "************4242", ownId)
                    : new SalePaymentResponse.Failed(id, now, ownId, failure(SalePaymentResponse.Failed.Reason.class));
        }
        RefundPayment refund = (RefundPayment) request;
        return mode == Mode.APPROVE
                ? new RefundPaymentResponse.Approved(id, now, refund.getAmount(), refund.getCurrency(), "************4242", ownId)
                : new RefundPaymentResponse.Failed(id, now, ownId, failure(RefundPaymentResponse.Failed.Reason.class));
    }

    private <R extends Enum<R>> R failure(Class<R> reasons) {
        return Enum.valueOf(reasons, mode == Mode.DECLINE ? "DECLINED" : "CANCELLED");
    }
}
