/*
 * Describes a sale payment request made of a request id, a currency and an amount serialized
 * through BigDecimalSerializer, with the amount checked on construction.
 */
package co.braveno.epos.models.request

import co.braveno.epos.models.common.Currency
import co.braveno.epos.models.serializers.BigDecimalSerializer
import java.math.BigDecimal
import kotlinx.serialization.Serializable

@Serializable
data class SalePayment(
    override val requestId: String,
    @Serializable(with = BigDecimalSerializer::class)
    val amount: BigDecimal,
    val currency: Currency
) : ForegroundRequest {

    init {
        // compareTo ignores scale, so 0.00 counts as zero; any zero or negative amount throws.
        if (amount.compareTo(BigDecimal.ZERO) <= 0) {
            throw IllegalArgumentException("Amount value needs to be bigger than zero!")
        }
    }
}
