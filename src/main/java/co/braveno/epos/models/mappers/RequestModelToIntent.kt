/*
 * Turns request models into Intents addressed to a chosen handler app. It can also turn a received
 * background request into a foreground launch. toIntent chooses foreground or background by the
 * request's sealed type, except that receipt printing for V2 handlers goes out as background. Both
 * builders write their extras through one shared helper. backgroundToForegroundRequestIntent
 * copies an existing Intent, keeping its extras, and points it at the receiving app's activity.
 */
package co.braveno.epos.models.mappers

import android.app.Application
import android.content.Intent
import co.braveno.epos.models.request.BackgroundRequest
import co.braveno.epos.models.request.ForegroundRequest
import co.braveno.epos.models.request.PrintReceipt
import co.braveno.epos.models.request.RequestModel
import kotlinx.serialization.encodeToString

internal fun RequestModel.toIntent(
    requestingApp: Application,
    handlerApp: HandlerApp,
): Intent {
    return when (this) {
        is ForegroundRequest -> {
            // Pay app V2 variants take receipt printing as a background request
            if (this is PrintReceipt
                && handlerApp.packageName.startsWith(HandlerApp.PAY_APP_V2.packageName)
            ) {
                // The prefix match also catches UAT and debug V2 packages, for example
                // "sk.co.braveno.posapp.uat".
                backgroundRequestIntent(handlerApp, requestingApp)
            } else {
                foregroundRequestIntent(handlerApp, requestingApp)
            }
        }

        is BackgroundRequest -> backgroundRequestIntent(handlerApp, requestingApp)
    }
}

private fun RequestModel.foregroundRequestIntent(
    handlerApp: HandlerApp,
    requestingApp: Application,
): Intent = Intent("co.braveno.terminal.FOREGROUND_REQUEST")
    .setComponent(getForegroundRequestHandlerComponent(handlerApp))
    .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
    .putRequestExtras(requestingApp, this)

private fun RequestModel.backgroundRequestIntent(
    handlerApp: HandlerApp,
    requestingApp: Application,
): Intent = Intent("co.braveno.terminal.REQUEST")
    .setComponent(getBackgroundRequestHandlerComponent(handlerApp))
    .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
    .putRequestExtras(requestingApp, this)

internal fun Intent.backgroundToForegroundRequestIntent(
    receivingApp: Application
): Intent {
    // The receiving app's package must equal one of the HandlerApp package names. Otherwise
    // firstOrNull yields null and !! throws NullPointerException.
    val appToLaunch: HandlerApp =
        HandlerApp.values().firstOrNull { it.packageName == receivingApp.packageName }!!
    return Intent(this).apply {
        action = "co.braveno.terminal.FOREGROUND_REQUEST"
        component = getForegroundRequestHandlerComponent(appToLaunch)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
    }
}

private fun Intent.putRequestExtras(
    requestingApp: Application,
    requestModel: RequestModel,
): Intent {
    // Writes the same extras as the internal request builder, but without the internal marker.
    setModelData(json.encodeToString(requestModel))
    setRequestId(requestModel.requestId)
    setRequestingPackage(requestingApp.packageName)
    setRequestingLibVersion("1.1.1")
    return this
}
