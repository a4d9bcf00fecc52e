package co.braveno.epos.integrationlib.common

import co.braveno.epos.integrationlib.EposRequestDispatcher
import co.braveno.epos.models.internal.InternalRequestModel

import java.util.UUID

/**
 * Sends the log to the handler app as an internal request with a fresh random requestId; if sending
 * fails, only a local Logcat warning is written.
 */
internal fun EposRequestDispatcher.log(
    tag: String,
    message: String,
    relatedRequestId: String? = null,
    severity: InternalRequestModel.Log.Severity = InternalRequestModel.Log.Severity.INFO,
) {
    internalRequest(InternalRequestModel.Log(
        requestId = UUID.randomUUID().toString(),
        relatedRequestId = relatedRequestId,
        severity = severity,
        tag = tag,
        message = message,
    ))
}
