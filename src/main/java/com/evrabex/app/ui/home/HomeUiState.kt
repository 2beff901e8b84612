/*
 * Holds the home screen's whole state as one immutable value: user and organization, loading,
 * logout and error flags, the tab and sub-view, stats, search and lists.
 */
package com.evrabex.app.ui.home

import com.evrabex.app.domain.model.Organization
import com.evrabex.app.domain.model.UserProfile

/**
 * Every field has a default, so HomeUiState() is a valid empty start; stats are preformatted
 * Bengali text rather than numbers, so updates need copy() with new strings.
 */
data class HomeUiState(
    val user: UserProfile? = null,
    val activeOrganization: Organization? = null,
    val isLoading: Boolean = false,
    val isLoggedOut: Boolean = false,
    val errorMessage: String? = null,
    
    // UI specific states
    val currentTab: HomeTab = HomeTab.HOME,
    val subView: HomeSubView = HomeSubView.OVERVIEW,
    val selectedDateFilter: String = "আজ",
    
    // Stats Cards
    val periodSales: String = "৳ 0",
    val salesTrend: String = "০%",
    val periodExpense: String = "৳ 0",
    val expenseTrend: String = "০%",
    val totalProfit: String = "৳ 0",
    val profitTrend: String = "০%",
    val outstandingDues: String = "৳ 0",
    
    // Search & UI state
    val searchQuery: String = "",
    val isTipsDismissed: Boolean = false,
    
    // Lists
    val recentSales: List<RecentSaleItem> = emptyList(),
    val recentActivities: List<ActivityItem> = emptyList()
)
