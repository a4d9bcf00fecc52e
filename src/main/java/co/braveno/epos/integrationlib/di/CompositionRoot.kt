package co.braveno.epos.integrationlib.di

import android.app.Application

import co.braveno.epos.integrationlib.EposRequestDispatcher
import co.braveno.epos.integrationlib.EposResponseListener

/**
 * Holds the objects shared between init and ResponseBroadcastReceiver, which reaches them through
 * getCompositionRoot.
 */
internal interface CompositionRoot {

    /**
     * Object for communicating with the Application, e.g. [Application.startActivity].
     */
    val app: Application

    /**
     * Manages the lifecycle of POS requests for the SDK integrator.
     */
    val eposRequestDispatcherApi: EposRequestDispatcher

    /**
     * Handles the delivery of responses from POS requests sent by the SDK integrator.
     */
    val listener: EposResponseListener

}
