/*
 * Binds one product to the add-to-cart callback, calling it on each invoke.
 */
package com.evrabex.app.ui.pos

import com.evrabex.app.domain.model.Product

class CatalogAddToCartClick(
    private val onAddToCart: (Product) -> Unit,
    private val product: Product,
) : () -> Unit {
    override fun invoke() = onAddToCart(product)
}
