package co.braveno.epos.models.request

import kotlinx.serialization.Serializable

/**
 * Represent a request to execute from an host application in the background, the result data will be send back.
 *
 */
@Serializable
public sealed interface BackgroundRequest: RequestModel
