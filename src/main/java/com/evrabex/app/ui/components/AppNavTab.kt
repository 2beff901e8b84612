/*
 * Five fixed tab values in declared order, with no data attached.
 */
package com.evrabex.app.ui.components

enum class AppNavTab {
    HOME,
    SALES,
    INVENTORY,
    REPORTS,
    MORE
}
