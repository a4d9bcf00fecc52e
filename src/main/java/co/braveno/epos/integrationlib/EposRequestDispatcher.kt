/*
 * Sends request models to a payment app on the same device as Android intents. Both entry points
 * go through chooseIntent, which builds one intent per HandlerApp, trying the highest priority
 * first, and keeps the first whose action has a handler installed. request delivers the REQUEST
 * action by broadcast and FOREGROUND_REQUEST by starting an activity, and returns the outcome as a
 * result value. internalRequest always broadcasts and only writes Logcat warnings.
 */
package co.braveno.epos.integrationlib

import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log

import co.braveno.epos.integrationlib.common.FailureSendingRequest
import co.braveno.epos.integrationlib.common.RequestSendingResult
import co.braveno.epos.integrationlib.common.SentSuccessfully
import co.braveno.epos.models.internal.InternalRequestModel
import co.braveno.epos.models.internal.toIntent
import co.braveno.epos.models.mappers.HandlerApp
import co.braveno.epos.models.mappers.toIntent
import co.braveno.epos.models.request.RequestModel

internal class EposRequestDispatcher(
    private val app: Application,
) : EposRequestDispatcherApi {

    override fun request(requestModel: RequestModel): RequestSendingResult {
        return runCatching {
            // A null intent means no HandlerApp has a usable handler, and this return leaves
            // request with HandlerAppNotAvailable without reaching getOrElse.
            val intent = chooseIntent { handlerApp ->
                requestModel.toIntent(app, handlerApp)
            } ?: return FailureSendingRequest.HandlerAppNotAvailable

            // Any other action sends nothing but still reports SentSuccessfully.
            when (intent.action) {
                "co.braveno.terminal.REQUEST" -> app.sendBroadcast(intent)
                "co.braveno.terminal.FOREGROUND_REQUEST" -> app.startActivity(intent)
            }
            SentSuccessfully
        }.getOrElse { FailureSendingRequest.Unknown(it) }
    }

    /**
     * Unlike request, nothing is returned here: a missing handler or a thrown exception only
     * produces a Logcat warning, so log callers never have to check a result.
     */
    fun internalRequest(internalRequest: InternalRequestModel) {
        runCatching {
            val intent = chooseIntent {
                internalRequest.toIntent(app, it)
            }
            if (intent == null) {
                Log.w(
                    "EposRequestDispatcher",
                    "No handlers to receive the internal request $internalRequest",
                )
                return@runCatching
            }
            app.sendBroadcast(intent)
        }.exceptionOrNull()?.let {
            Log.w(
                "EposRequestDispatcher",
                "Error sending internal request to pay app: ${it.stackTraceToString()}",
            )
        }
    }

    /**
     * For example, if two handler apps have priorities 2 and 1, the priority-2 intent is probed
     * first. The priority-1 intent is built only if the first has no handler, and the result is
     * null if neither does.
     */
    private fun chooseIntent(intentMaker: (HandlerApp) -> Intent) = HandlerApp.values()
        .sortedByDescending(HandlerApp::priority)
        .firstNotNullOfOrNull { handlerApp ->
            val intent = intentMaker(handlerApp)
            // Only the REQUEST action is checked against broadcast receivers, and every other
            // action is checked against activities.
            val handlersExist = when {
                intent.action == "co.braveno.terminal.REQUEST" -> hasBackgroundHandlers(intent)
                else -> hasForegroundHandlers(intent)
            }
            if (handlersExist) intent else null
        }

    private fun hasBackgroundHandlers(intent: Intent): Boolean {
        return app.packageManager
            .queryBroadcastReceivers(intent, PackageManager.MATCH_DEFAULT_ONLY)
            .size > 0
    }

    private fun hasForegroundHandlers(intent: Intent): Boolean {
        val matches = app.packageManager.queryIntentActivities(
            intent,
            PackageManager.MATCH_DEFAULT_ONLY
        )
        // Only the first matching activity counts, and if it is not exported another app cannot
        // start it, so false is returned even when later matches exist.
        val info = matches.firstOrNull()?.activityInfo ?: return false
        return info.exported
    }

}
