/*
 * Serializable payment app configuration reply carrying the request ID, offered currencies,
 * timezone, language and the two automatic receipt printing switches.
 */
package co.braveno.epos.models.response

import co.braveno.epos.models.common.Currency
import co.braveno.epos.models.serializers.TimeZoneSerializer
import kotlinx.serialization.Serializable
import java.util.TimeZone

/**
 * The timezone field names TimeZoneSerializer because kotlinx.serialization has no built-in
 * serializer for java.util.TimeZone.
 */
@Serializable
data class PayAppConfigResponse(
    override val requestId: String,
    val availableCurrencies: List<Currency>,
    @Serializable(with = TimeZoneSerializer::class)
    val timezone: TimeZone,
    val language: String,
    val merchantAutoReceiptPrintingOn: Boolean,
    val customerAutoReceiptPrintingOn: Boolean,
) : ResponseModel
