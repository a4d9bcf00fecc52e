package co.braveno.epos.models.response

import kotlinx.serialization.Serializable

/**
 * Error that occurs when the payment app is not configured.
 */
@Serializable
data class PayAppNotConfiguredError(
    override val requestId: String,
) : ResponseModel
