/*
 * Serializable ResponseModel whose only content is the request id.
 */
package co.braveno.epos.models.response

import kotlinx.serialization.Serializable

@Serializable
data class EposDisabledResponse(
    override val requestId: String
) : ResponseModel
