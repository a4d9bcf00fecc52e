/*
 * Builds the response Intent addressed to the requesting package. It carries the JSON response,
 * both sides' library versions, the request id and the requesting package.
 */
package co.braveno.epos.models.mappers

import android.content.Intent
import co.braveno.epos.models.response.ResponseModel
import kotlinx.serialization.encodeToString

internal fun ResponseModel.toIntent(
    requestPackage: String,
    requestLibVersion: String,
): Intent = Intent("co.braveno.terminal.RESPONSE")
    .setComponent(responseHandlerComponent(requestPackage))
    .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
    .apply {
        // this@toIntent is needed because inside apply a plain this is the Intent.
        setModelData(json.encodeToString(this@toIntent))
        setPayAppLibVersion("1.1.1")
        setRequestId(requestId)
        setRequestingPackage(requestPackage)
        setRequestingLibVersion(requestLibVersion)
    }
