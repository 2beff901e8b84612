/*
 * Four tabs, held in HomeUiState.currentTab, which starts at HOME.
 */
package com.evrabex.app.ui.home

enum class HomeTab {
    HOME, SALES, REPORTS, MORE
}
