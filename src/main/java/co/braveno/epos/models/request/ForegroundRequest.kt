package co.braveno.epos.models.request

import kotlinx.serialization.Serializable

/**
 * Represent a request to execute from an host application in the foreground, the result data will
 * be sent back through the activity result.
 *
 */
@Serializable
public sealed interface ForegroundRequest: RequestModel
