package co.braveno.epos.integrationlib.common

/**
 * What [co.braveno.epos.integrationlib.EposRequestDispatcherApi.request] reports: whether the
 * request was handed to a handler app, not what the handler app answered.
 */
public sealed interface RequestSendingResult

public object SentSuccessfully : RequestSendingResult

public sealed class FailureSendingRequest : RequestSendingResult {

    /** No handler app on the device can receive the request. */
    public object HandlerAppNotAvailable : FailureSendingRequest()

    /** Building or sending the request threw. */
    public data class Unknown(val throwable: Throwable) : FailureSendingRequest()
}
