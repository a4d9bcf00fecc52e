/*
 * Models the outcome of a receipt print request as a sealed, serializable pair: Success carries
 * only the request id, while Failure also carries a Reason.
 */
package co.braveno.epos.models.response

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
sealed interface PrintReceiptResponse : ResponseModel {

    @Serializable
    data class Success(override val requestId: String) : PrintReceiptResponse

    @Serializable
    data class Failure(
        override val requestId: String,
        val reason: Reason,
    ) : PrintReceiptResponse {

        enum class Reason {
            SERVER_CONNECTION_ERROR, OUT_OF_PAPER,
            /**
             * Alternative JSON names make the input "MALFUNCTION" decode as BUSY.
             */
            @JsonNames("BUSY", "MALFUNCTION")
            BUSY,
            OVERHEAT,
            /**
             * "VOLTAGE_TOO_LOW" likewise decodes as COVER_OPEN.
             */
            @JsonNames("COVER_OPEN", "VOLTAGE_TOO_LOW")
            COVER_OPEN,
            UNKNOWN
        }
    }
}
