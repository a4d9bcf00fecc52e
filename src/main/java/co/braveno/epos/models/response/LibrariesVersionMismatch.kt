/*
 * Serializable ResponseModel that carries a requestId together with the two version strings
 * eposLibVersion and payAppLibVersion.
 */
package co.braveno.epos.models.response

import kotlinx.serialization.Serializable

@Serializable
data class LibrariesVersionMismatch(
    override val requestId: String,
    val eposLibVersion: String,
    val payAppLibVersion: String,
) : ResponseModel
