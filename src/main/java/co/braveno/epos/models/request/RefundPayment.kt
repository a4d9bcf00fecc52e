package co.braveno.epos.models.request

import co.braveno.epos.models.common.Currency
import co.braveno.epos.models.serializers.BigDecimalSerializer
import java.math.BigDecimal
import kotlinx.serialization.Serializable

/**
 * Initiated by the integrator to launch a refund process.
 *
 * @property askForManagerPIN Whether the integrator wants the payment app to prompt a manager PIN during the refund.
 */
@Serializable
data class RefundPayment(
    override val requestId: String,
    val askForManagerPIN: Boolean,
    @Serializable(with = BigDecimalSerializer::class) val amount: BigDecimal,
    val currency: Currency,
    val originalSaleId: String,
) : ForegroundRequest {
    /**
     * Checked at construction, so deserializing a request with a zero or negative amount also
     * throws IllegalArgumentException.
     */
    init {
        // BigDecimal comparison ignores scale, so 0.00 is rejected like 0.
        require(amount > BigDecimal.ZERO) { "Amount value needs to be bigger than zero!" }
    }
}
