/*
 * Stores and reads each part of an exchanged model as an Intent extra under fixed keys, and builds
 * the ComponentName each Intent is addressed to. The JSON text of a model travels in one extra,
 * and the request ID, requesting package, library versions and internal flag travel beside it. A
 * request goes to the handler app's own component when it runs in the foreground. In the
 * background it goes to a fixed receiver class inside the handler's package. A response goes back
 * to ResponseBroadcastReceiver inside the requesting package.
 */
package co.braveno.epos.models.mappers

import android.content.ComponentName
import android.content.Intent
import co.braveno.epos.integrationlib.receiver.ResponseBroadcastReceiver
import kotlinx.serialization.json.Json

/** The JSON format of the models exchanged between the requesting app and the handler app. */
internal val json = Json { ignoreUnknownKeys = true }

/**
 * Writer and reader look up the same key strings, so a changed key leaves the reading side finding
 * nothing.
 */
private const val EXTRA_MODEL_DATA = "co.braveno.epos.MODEL_DATA"
private const val EXTRA_REQUEST_ID = "co.braveno.epos.REQUEST_ID"
private const val EXTRA_REQUESTING_PACKAGE = "co.braveno.epos.REQUESTING_PACKAGE"
private const val EXTRA_REQUESTING_LIB_VERSION = "co.braveno.epos.REQUESTING_LIB_VERSION"
private const val EXTRA_PAY_APP_LIB_VERSION = "co.braveno.epos.PAY_APP_LIB_VERSION"
private const val EXTRA_INTERNAL_REQUEST = "co.braveno.epos.INTERNAL_REQUEST"

/** The handler apps receive background requests here, in their own package. */
private const val REQUEST_RECEIVER_CLASS = "co.braveno.epos.integrationlib.receiver.RequestBroadcastReceiver"

internal fun Intent.setModelData(modelData: String) {
    putExtra(EXTRA_MODEL_DATA, modelData)
}

/**
 * The !! turns a missing model extra into a NullPointerException, while the other getters here
 * return null.
 */
internal fun Intent.getModelData(): String = getStringExtra(EXTRA_MODEL_DATA)!!

internal fun Intent.setRequestId(requestId: String) {
    putExtra(EXTRA_REQUEST_ID, requestId)
}

internal fun Intent.getRequestId(): String? = getStringExtra(EXTRA_REQUEST_ID)

internal fun Intent.setRequestingPackage(packageName: String) {
    putExtra(EXTRA_REQUESTING_PACKAGE, packageName)
}

internal fun Intent.getRequestingPackage(): String? = getStringExtra(EXTRA_REQUESTING_PACKAGE)

internal fun Intent.setRequestingLibVersion(version: String) {
    putExtra(EXTRA_REQUESTING_LIB_VERSION, version)
}

internal fun Intent.getRequestingLibVersion(): String? = getStringExtra(EXTRA_REQUESTING_LIB_VERSION)

internal fun Intent.setPayAppLibVersion(version: String) {
    putExtra(EXTRA_PAY_APP_LIB_VERSION, version)
}

internal fun Intent.setInternalRequest(internal: Boolean) {
    putExtra(EXTRA_INTERNAL_REQUEST, internal)
}

/**
 * An Intent without the flag counts as a normal request, because the default is false.
 */
internal fun Intent.isInternalRequest(): Boolean = getBooleanExtra(EXTRA_INTERNAL_REQUEST, false)

/**
 * Foreground requests start the component that HandlerApp itself names.
 */
internal fun getForegroundRequestHandlerComponent(handlerApp: HandlerApp) =
    ComponentName(handlerApp.packageName, handlerApp.componentName)

/**
 * Background requests keep the handler's package but always target the one fixed receiver class.
 */
internal fun getBackgroundRequestHandlerComponent(handlerApp: HandlerApp) =
    ComponentName(handlerApp.packageName, REQUEST_RECEIVER_CLASS)

/**
 * Responses reach the library's ResponseBroadcastReceiver as it is packaged inside the requesting
 * app, so that app must contain that receiver.
 */
internal fun responseHandlerComponent(requestPackage: String) =
    ComponentName(requestPackage, ResponseBroadcastReceiver::class.java.name)
