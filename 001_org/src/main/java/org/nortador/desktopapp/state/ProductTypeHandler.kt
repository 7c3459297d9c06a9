package org.nortador.desktopapp.state

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.nortador.desktopapp.coresdk.agent.InternalBrowserAgent
import org.nortador.desktopapp.storage.PersistentConfigDao
import org.nortador.desktopapp.storage.ProductType
import org.nortador.desktopapp.storage.getOrDefault

/**
 * Holds the product type the app runs as, read from the persisted config when created.
 */
class ProductTypeHandler(
    engineStateHandler: StateHandler,
    persistentConfigDao: PersistentConfigDao,
    agent: InternalBrowserAgent,
) {
    /**
     * Read once when created; nothing here updates it afterwards, so later DAO writes are not
     * reflected. A missing stored type becomes SOLO.
     */
    private val _productState = MutableStateFlow(persistentConfigDao.get().productType.getOrDefault())
    val productState: StateFlow<ProductType> = _productState.asStateFlow()
}
