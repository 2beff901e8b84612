/*
 * Content-type lookup that returns null for every item given.
 */
package com.evrabex.app.ui.pos

object CatalogItemsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
