/*
 * Serializable currency description holding alphabetic and numeric codes plus a count of decimal
 * places.
 */
package co.braveno.epos.models.common

import kotlinx.serialization.Serializable

@Serializable
data class Currency(
    val alphaCode: String,
    val numericCode: String,
    val decimals: Int,
)
