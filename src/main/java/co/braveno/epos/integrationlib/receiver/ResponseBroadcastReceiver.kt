/*
 * Receives response broadcasts from the payment app, parses each intent into a response model and
 * hands it to the listener held by the composition root. goAsync keeps the broadcast pending while
 * main-thread coroutines wait up to 20 seconds for init to supply that root. finish is called on
 * both the parse-success and parse-failure paths. Each outcome is logged through the root's
 * dispatcher, or through a new dispatcher built from the context if no root arrives in time.
 */
package co.braveno.epos.integrationlib.receiver

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import co.braveno.epos.integrationlib.EposRequestDispatcher
import co.braveno.epos.integrationlib.common.log
import co.braveno.epos.integrationlib.di.CompositionRootAccessor
import co.braveno.epos.integrationlib.di.getCompositionRoot
import co.braveno.epos.models.mappers.getRequestId
import co.braveno.epos.models.mappers.toResponseModel

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

internal class ResponseBroadcastReceiver : BroadcastReceiver(), CompositionRootAccessor {

    override fun onReceive(context: Context?, intent: Intent) {
        val result = goAsync()
        runCatching {
            intent.toResponseModel()
        }.onSuccess { response ->
            context.log(
                intent.getRequestId(),
                "ResponseBroadcastReceiver",
                "ResponseBroadcastReceiver - got response $response",
            )
            // The listener is called on the main thread only after init has supplied a composition
            // root, waiting at most 20 seconds for it; finish runs after it returns or that wait ends.
            GlobalScope.launch(Dispatchers.Main) {
                try {
                    val compositionRoot = withTimeout(20.seconds) { getCompositionRoot().await() }
                    compositionRoot.listener.onResponse(response)
                } finally {
                    // The finally block releases the pending broadcast whether the wait times out,
                    // onResponse throws or the listener returns normally.
                    result.finish()
                }
            }
        }.onFailure {
            context.log(
                intent.getRequestId(),
                "ResponseBroadcastReceiver",
                "Couldn't parse response ${it.stackTraceToString()}",
            )
            result.finish()
        }
    }

    /**
     * Each call launches its own coroutine, so logging never delays onReceive while it waits for
     * init.
     */
    private fun Context?.log(relatedRequestId: String?, tag: String, message: String) {
        GlobalScope.launch(Dispatchers.Main) {
            val dispatcher = runCatching {
                withTimeout(20.seconds) {
                    getCompositionRoot().await().eposRequestDispatcherApi
                }
            }.getOrElse { e ->
                // Fall back to a fresh dispatcher when init was never called
                val application: Application = this@log?.applicationContext as? Application
                    ?: throw IllegalStateException("Timeout waiting for init to be called", e)
                // The fallback dispatcher is not stored, so every log call made before init builds
                // a new one and first logs the missing-init warning.
                EposRequestDispatcher(application).also {
                    it.log("ResponseBroadcastReceiver", "init wasn't called before onReceive!")
                }
            }
            // Passing the response's request id as relatedRequestId ties this log entry to the
            // request it answers.
            dispatcher.log(tag, message, relatedRequestId)
        }
    }
}
