/*
 * Keeps the application and response listener given to init, and builds a single
 * EposRequestDispatcher over that application at construction.
 */
package co.braveno.epos.integrationlib.di

import android.app.Application

import co.braveno.epos.integrationlib.EposRequestDispatcher
import co.braveno.epos.integrationlib.EposResponseListener

internal class CompositionRootImpl(
    override val app: Application,
    override val listener: EposResponseListener,
) : CompositionRoot {

    override val eposRequestDispatcherApi = EposRequestDispatcher(app = app)
}
