/*
 * Keeps the title, value, icon, two Long values, a click action and a modifier for one metric
 * card. invoke hands these, together with the change and defaults words, to
 * HomeScreenKt.restartHomeMetricCard.
 */
package com.evrabex.app.ui.home

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

// Holds the metric card arguments and forwards them, with the composer and change flags, when the composition restarts.
class HomeMetricCardRecomposer : Function2<Any?, Any?, Any?> {
    @JvmField val title: String
    @JvmField val value: String
    @JvmField val icon: ImageVector
    /**
     * tint and background travel as raw Long values, with no conversion here.
     */
    @JvmField val tint: Long
    @JvmField val background: Long
    @JvmField val onClick: Function0<*>
    @JvmField val modifier: Modifier
    @JvmField val changed: Int
    @JvmField val defaults: Int

    constructor(title: String, value: String, icon: ImageVector, tint: Long, background: Long, onClick: Function0<*>, modifier: Modifier, changed: Int, defaults: Int) {
        this.title = title
        this.value = value
        this.icon = icon
        this.tint = tint
        this.background = background
        this.onClick = onClick
        this.modifier = modifier
        this.changed = changed
        this.defaults = defaults
    }

    /**
     * Only composer and flags vary per call; both are cast before forwarding, and a mismatched
     * non-null type throws.
     */
    override fun invoke(composer: Any?, flags: Any?): Any? {
        return HomeScreenKt.restartHomeMetricCard(this.title, this.value, this.icon, this.tint, this.background, this.onClick, this.modifier, this.changed, this.defaults, composer as Composer?, flags as Int?)
    }
}
