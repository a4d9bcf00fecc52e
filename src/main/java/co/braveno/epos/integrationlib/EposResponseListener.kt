package co.braveno.epos.integrationlib

import co.braveno.epos.models.response.ResponseModel

/**
 * Receives, on the main thread, each response that the handler app sends back.
 */
public interface EposResponseListener {
    public fun onResponse(response: ResponseModel)
}
