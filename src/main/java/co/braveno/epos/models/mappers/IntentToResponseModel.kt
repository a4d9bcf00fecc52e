/*
 * Decodes an Intent's JSON model-data extra back into a ResponseModel.
 */
package co.braveno.epos.models.mappers

import android.content.Intent
import co.braveno.epos.models.response.ResponseModel
import kotlinx.serialization.decodeFromString

internal fun Intent.toResponseModel(): ResponseModel =
    json.decodeFromString(getModelData())
