package co.braveno.epos.models.request

import kotlinx.serialization.Serializable

/**
 * Initiated by the integrator to launch a reversal of the last payment.
 *
 * @param requestId A unique requestId to identify this request
 *
 * @param askForManagerPIN Whether the integrator wants the payment app to prompt a manager PIN during the reverse.
 */
@Deprecated(
    message = "Reverse is deprecated. Issue a refund via RefundPayment instead!"
)
/**
 * Unlike RefundPayment, carries no amount or sale id, so only the last payment can be targeted.
 */
@Serializable
data class ReverseLastPayment(
    override val requestId: String,
    val askForManagerPIN: Boolean,
) : ForegroundRequest
