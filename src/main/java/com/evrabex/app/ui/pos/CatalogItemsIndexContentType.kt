/*
 * Maps an index to items[index], then applies the content-type function to it.
 */
package com.evrabex.app.ui.pos

class CatalogItemsIndexContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
