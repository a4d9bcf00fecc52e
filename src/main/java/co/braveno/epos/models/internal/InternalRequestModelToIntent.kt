/*
 * Builds the background-request Intent for an InternalRequestModel. It sets the fixed request
 * action, the handler app's background component and a flag that lets it reach stopped packages.
 * Its extras hold the JSON-encoded model, the request id, the caller's package, a fixed library
 * version and an internal marker.
 */
package co.braveno.epos.models.internal

import android.app.Application
import android.content.Intent
import co.braveno.epos.models.mappers.HandlerApp
import co.braveno.epos.models.mappers.getBackgroundRequestHandlerComponent
import co.braveno.epos.models.mappers.json
import co.braveno.epos.models.mappers.setInternalRequest
import co.braveno.epos.models.mappers.setModelData
import co.braveno.epos.models.mappers.setRequestId
import co.braveno.epos.models.mappers.setRequestingLibVersion
import co.braveno.epos.models.mappers.setRequestingPackage
import kotlinx.serialization.encodeToString

internal fun InternalRequestModel.toIntent(
    requestingApp: Application,
    handlerApp: HandlerApp,
): Intent = Intent("co.braveno.terminal.REQUEST")
    .setComponent(getBackgroundRequestHandlerComponent(handlerApp))
    .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
    .putRequestExtras(requestingApp, this)

private fun Intent.putRequestExtras(
    requestingApp: Application,
    internalRequest: InternalRequestModel,
): Intent {
    setModelData(json.encodeToString(internalRequest))
    setRequestId(internalRequest.requestId)
    setRequestingPackage(requestingApp.packageName)
    setRequestingLibVersion("1.1.1")
    // Only internal requests set this marker; the public request builder writes the same extras
    // without it.
    setInternalRequest(true)
    return this
}
