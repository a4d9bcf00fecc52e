/*
 * Refund outcomes are modeled as a serializable sealed type with two cases, Approved or Failed,
 * each carrying the requestId that ResponseModel requires.
 */
package co.braveno.epos.models.response

import co.braveno.epos.models.common.Currency
import co.braveno.epos.models.serializers.BigDecimalSerializer
import kotlinx.serialization.Serializable
import java.math.BigDecimal

@Serializable
sealed interface RefundPaymentResponse : ResponseModel {

    /**
     * Approved carries the refunded amount, its currency and the refundId, none of which may be
     * null.
     */
    @Serializable
    data class Approved(
        override val requestId: String,
        val creationDateEpochTimestamp: Long,
        @Serializable(with = BigDecimalSerializer::class)
        val amount: BigDecimal,
        val currency: Currency,
        val maskedPan: String?,
        val refundId: String
    ) : RefundPaymentResponse

    /**
     * Unlike Approved, the timestamp and refundId may be absent here.
     */
    @Serializable
    data class Failed(
        override val requestId: String,
        val creationDateEpochTimestamp: Long?,
        val refundId: String?,
        val reason: Reason
    ) : RefundPaymentResponse {
        /**
         * kotlinx.serialization encodes these constants by name by default, so renaming one
         * changes the wire value.
         */
        enum class Reason {
            PAYMENT_NON_REFUNDABLE,
            CURRENCY_DOES_NOT_MATCH_ORIGINAL,
            CURRENCY_NOT_AVAILABLE,
            INVALID_SALE_ID,
            WRONG_MANAGER_PIN,
            AMOUNT_EXCEEDS_REMAINING,
            SERVER_CONNECTION_ERROR,
            FAILED,
            CANCELLED,
            DECLINED
        }
    }
}
