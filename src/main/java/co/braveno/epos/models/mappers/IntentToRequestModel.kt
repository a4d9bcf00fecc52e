/*
 * Decodes an Intent's JSON model-data extra back into a RequestModel.
 */
package co.braveno.epos.models.mappers

import android.content.Intent
import co.braveno.epos.models.request.RequestModel
import kotlinx.serialization.decodeFromString

internal fun Intent.toRequestModel(): RequestModel =
    json.decodeFromString(getModelData())
