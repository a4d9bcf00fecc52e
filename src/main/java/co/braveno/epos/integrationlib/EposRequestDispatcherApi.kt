package co.braveno.epos.integrationlib

import android.app.Application

import co.braveno.epos.integrationlib.common.RequestSendingResult
import co.braveno.epos.integrationlib.common.log
import co.braveno.epos.integrationlib.di.CompositionRootImpl
import co.braveno.epos.integrationlib.di.prepareRootAccessor
import co.braveno.epos.models.request.RequestModel

/**
 * Entry point of the EPOS Integration Library.
 *
 * This interface defines the contract for sending POS requests for processing by a
 * payment application running on the same device.
 */
public interface EposRequestDispatcherApi {

    /**
     * Creates the request dispatcher for sending POS requests to a payment service which should be
     * running on the same device.
     *
     * @param app The application instance, used for accessing Android system services and context.
     * @param listener The callback interface implementation for receiving responses to the
     * requests sent using this dispatcher.
     */
    public companion object {
        /**
         * Each call builds a new composition root and dispatcher.
         */
        public fun init(
            app: Application,
            listener: EposResponseListener,
        ): EposRequestDispatcherApi {
            val compositionRoot = CompositionRootImpl(app, listener)
            // Registered before returning so that ResponseBroadcastReceiver, which awaits
            // getCompositionRoot, can reach this root's listener.
            prepareRootAccessor(compositionRoot)
            return compositionRoot.eposRequestDispatcherApi.also {
                // This message is sent to the handler app as an internal log request, not to
                // Logcat.
                it.log("EposRequestDispatcherApi", "init called!")
            }
        }
    }

    /**
     * Performs a blocking request to the respective app to handle the request.
     * The caller needs to handle the result to understand whether the request was
     * received by the respective application.
     *
     * @param requestModel Collated information of the data that need to be passed to the payment
     * application for the request.
     * @return Reports back to the caller whether the request was successful or not.
     */
    public fun request(requestModel: RequestModel): RequestSendingResult
}
