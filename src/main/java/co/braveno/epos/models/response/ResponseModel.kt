/*
 * Sealed, serializable base that requires each response model to carry a requestId string.
 */
package co.braveno.epos.models.response

import kotlinx.serialization.Serializable

@Serializable
sealed interface ResponseModel {
    val requestId: String
}
