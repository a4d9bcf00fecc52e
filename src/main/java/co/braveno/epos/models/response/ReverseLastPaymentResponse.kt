/*
 * Represents a last-payment reversal result as a serializable sealed type: Approved always has a
 * reversal id and timestamp, while Failed may lack both and states a reason.
 */
package co.braveno.epos.models.response

import kotlinx.serialization.Serializable

@Serializable
public sealed interface ReverseLastPaymentResponse : ResponseModel {
    @Serializable
    public data class Approved(
        override val requestId: String,
        val creationDateEpochTimestamp: Long,
        val reversalId: String,
    ) : ReverseLastPaymentResponse

    @Serializable
    public data class Failed(
        override val requestId: String,
        val creationDateEpochTimestamp: Long?,
        val reversalId: String?,
        val reason: Reason,
    ) : ReverseLastPaymentResponse {
        /**
         * Separates a wrong manager PIN and a cancellation from other failures.
         */
        public enum class Reason {
            WRONG_MANAGER_PIN,
            FAILED,
            CANCELLED,
        }
    }
}
