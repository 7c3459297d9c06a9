package org.nortador.desktopapp.storage

/**
 * Used whenever no product type has been stored yet.
 */
val DEFAULT_PRODUCT_TYPE: ProductType = ProductType.SOLO

/**
 * A missing product type falls back to DEFAULT_PRODUCT_TYPE; UNDEFINED is kept as it is.
 */
fun ProductType?.getOrDefault(): ProductType = this ?: DEFAULT_PRODUCT_TYPE
