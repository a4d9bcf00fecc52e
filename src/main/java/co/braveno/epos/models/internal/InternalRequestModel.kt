/*
 * Serializable sealed family of internal requests, each identified by requestId; Log, its single
 * variant, adds severity, tag, message and an optional related request id.
 */
package co.braveno.epos.models.internal

import kotlinx.serialization.Serializable

/** Representation of all internal e-POS App requests */
@Serializable
sealed interface InternalRequestModel {

    val requestId: String

    @Serializable
    data class Log(
        override val requestId: String,

        val relatedRequestId: String?,

        val severity: Severity,

        val tag: String,

        val message: String,
    ) : InternalRequestModel {

        /**
         * Severity values serialize by constant name.
         */
        enum class Severity {
            INFO, WARN, ERROR
        }
    }
}
