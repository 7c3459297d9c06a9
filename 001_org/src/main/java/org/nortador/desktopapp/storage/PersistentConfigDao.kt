package org.nortador.desktopapp.storage

interface PersistentConfigDao {
    /**
     * ProductTypeHandler reads the type only when it is created.
     */
    fun updateProductType(type: ProductType): PersistentConfig
    fun get(): PersistentConfig
}
