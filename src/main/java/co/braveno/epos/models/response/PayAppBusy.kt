/*
 * Serializable ResponseModel that pairs requestId with a second id, requestIdInProgress.
 */
package co.braveno.epos.models.response

import kotlinx.serialization.Serializable

@Serializable
data class PayAppBusy(
    override val requestId: String,
    val requestIdInProgress: String,
) : ResponseModel
