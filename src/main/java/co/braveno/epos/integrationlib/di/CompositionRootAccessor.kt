package co.braveno.epos.integrationlib.di

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

/**
 * Marks the classes that reach the composition root that init prepared.
 */
internal interface CompositionRootAccessor

@Volatile
private var compositionRoot = CompletableDeferred<CompositionRoot>()

/**
 * Completes once init has prepared a root; from then on it gives the root of the latest init.
 */
internal fun CompositionRootAccessor.getCompositionRoot(): Deferred<CompositionRoot> = compositionRoot

internal fun prepareRootAccessor(root: CompositionRoot) {
    // The first init completes the root that receivers may already await; later ones replace it.
    if (!compositionRoot.complete(root)) {
        compositionRoot = CompletableDeferred(root)
    }
}
