/*
 * Content-type function that returns null for every item it receives.
 */
package com.evrabex.app.ui.notification

internal data object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
