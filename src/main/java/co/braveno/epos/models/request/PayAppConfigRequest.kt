package co.braveno.epos.models.request

import kotlinx.serialization.Serializable

/**
 * Represent a request to set up various configurations from a host application.
 *
 * Usage:
 * val payAppConfigRequest = PayAppConfigRequest(
 *           requestId = "2434",
 *           enableReceiptFullControl = true,
 *           )
 * This configuration allows to set up any pay application configuration from a host application.
 *
 * @property requestId The unique identifier of this request. This should match the request id in your payment
 * request. We will use this to correlate your payment request with responses back from pay application.
 * @property enableReceiptFullControl Indicates whether full control over receipts is enabled from the host application.
 *
 */
@Serializable
public data class PayAppConfigRequest(
    override val requestId: String,
    val enableReceiptFullControl: Boolean = true
) : BackgroundRequest
