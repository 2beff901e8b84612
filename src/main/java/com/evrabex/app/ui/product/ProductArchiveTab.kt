/*
 * Pairs each archive tab with a status value and a display label.
 */
package com.evrabex.app.ui.product

enum class ProductArchiveTab(val status: String, val label: String) {
    ACTIVE("ACTIVE", "\u09b8\u0995\u09cd\u09b0\u09bf\u09af\u09bc"),
    /**
     * The status here differs from the constant's name, so code should read the status field
     * rather than the name.
     */
    ARCHIVED("DISCONTINUED", "আর্কাইভ"),
}
