/*
 * Rebuilds an internal request from an Intent by reading the model data string it carries and
 * parsing it as JSON with the shared json instance.
 */
package co.braveno.epos.models.internal

import android.content.Intent
import co.braveno.epos.models.mappers.getModelData
import co.braveno.epos.models.mappers.json
import kotlinx.serialization.decodeFromString

/** Map current [InternalRequestModel] embedded in [Intent] to [InternalRequestModel] */
fun Intent.toInternalRequestModel(): InternalRequestModel {
    val modelData = this.getModelData()
    // Invalid JSON makes decodeFromString throw instead of returning a value.
    return json.decodeFromString<InternalRequestModel>(modelData)
}
