/*
 * Sealed serializable base for request models; every implementation must supply a requestId.
 */
package co.braveno.epos.models.request

import kotlinx.serialization.Serializable

@Serializable
sealed interface RequestModel {
    val requestId: String
}
