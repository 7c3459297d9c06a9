/*
 * Resolves a PersistentConfigDao from Koin each time it is invoked, with the stored qualifier and
 * parameter factory.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.nortador.desktopapp.storage.PersistentConfigDao

class PersistentConfigDaoGetterB(
    private val injector: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: () -> ParametersHolder
): () -> PersistentConfigDao {
    override fun invoke(): PersistentConfigDao {
        // A scoped injector resolves from its own scope; any other injector falls back to the root
        // scope, so scoped definitions are not seen there.
        return if (injector is KoinScopeComponent) {
            injector.scope.get(PersistentConfigDao::class, qualifier, parameters)
        } else {
            injector.getKoin().scopeRegistry.rootScope.get(PersistentConfigDao::class, qualifier, parameters)
        }
    }
}
