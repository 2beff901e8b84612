/*
 * Two home sub-views, stored in HomeUiState.subView, which starts at OVERVIEW.
 */
package com.evrabex.app.ui.home

enum class HomeSubView {
    OVERVIEW, ACTIVITIES
}
