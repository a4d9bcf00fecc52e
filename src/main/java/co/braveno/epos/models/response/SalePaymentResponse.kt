/*
 * Represents the result of a sale payment as a serializable sealed type: either an approved
 * payment with amount, currency and sale id, or a failure with a reason.
 */
package co.braveno.epos.models.response

import co.braveno.epos.models.common.Currency
import co.braveno.epos.models.serializers.BigDecimalSerializer
import java.math.BigDecimal
import kotlinx.serialization.Serializable

@Serializable
sealed interface SalePaymentResponse : ResponseModel {

    /**
     * The amount needs BigDecimalSerializer because kotlinx.serialization has no built-in
     * serializer for BigDecimal.
     */
    @Serializable
    data class Approved(
        override val requestId: String,
        val creationDateEpochTimestamp: Long,
        @Serializable(with = BigDecimalSerializer::class)
        val amount: BigDecimal,
        val currency: Currency,
        val maskedPan: String?,
        val saleId: String,
    ) : SalePaymentResponse

    /**
     * Unlike Approved, the timestamp and sale id may be null here.
     */
    @Serializable
    data class Failed(
        override val requestId: String,
        val creationDateEpochTimestamp: Long?,
        val saleId: String?,
        val reason: Reason,
    ) : SalePaymentResponse {
        enum class Reason { CURRENCY_NOT_AVAILABLE, FAILED, CANCELLED, DECLINED }
    }
}
