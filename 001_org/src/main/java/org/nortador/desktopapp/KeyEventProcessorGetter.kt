/*
 * Wraps a Koin scope as a no-argument function that looks up the KeyEventProcessor on each call.
 */
package org.nortador.desktopapp

class KeyEventProcessorGetter(
    private val scope: org.koin.core.scope.Scope,
    private val qualifier: org.koin.core.qualifier.Qualifier?,
    private val parameters: (() -> org.koin.core.parameter.ParametersHolder)?
) : () -> org.nortador.desktopapp.coresdk.rcu.KeyEventProcessor {
    override fun invoke(): org.nortador.desktopapp.coresdk.rcu.KeyEventProcessor {
        // A null qualifier picks the unqualified definition.
        return scope.get(org.nortador.desktopapp.coresdk.rcu.KeyEventProcessor::class, qualifier, parameters)
    }
}
