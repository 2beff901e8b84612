/*
 * Immutable value holding one category's product count, whole-number percentage share and color
 * value.
 */
package com.evrabex.app.ui.report

data class CategoryShareItem(
    val name: String,
    val productCount: Int,
    val percent: Int,
    val colorHex: Long,
)
