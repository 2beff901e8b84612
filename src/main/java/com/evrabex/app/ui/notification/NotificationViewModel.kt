package com.evrabex.app.ui.notification

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.evrabex.app.domain.repository.NotificationRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Notification list from the repository's flows; the filter picks all or only unread items, while
 * unreadCount always counts the whole list.
 */
class NotificationViewModel(
    private val notificationRepository: NotificationRepository,
) : ViewModel() {

    private val filter = MutableStateFlow(NotificationFilter.ALL)
    private val isLoading = MutableStateFlow(false)

    val uiState: StateFlow<NotificationUiState> = combine(
        notificationRepository.notificationsFlow,
        notificationRepository.unreadCountFlow,
        isLoading,
        filter,
    ) { list, unread, loading, selected ->
        NotificationUiState(
            notifications = if (selected == NotificationFilter.UNREAD) list.filter { !it.isRead } else list,
            unreadCount = unread,
            isLoading = loading,
            filter = selected,
        )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, NotificationUiState())

    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            isLoading.value = true
            notificationRepository.refreshNotifications()
            isLoading.value = false
        }
    }

    fun setFilter(newFilter: NotificationFilter) {
        filter.value = newFilter
    }

    fun markAsRead(notificationId: String) {
        viewModelScope.launch { notificationRepository.markAsRead(notificationId) }
    }

    fun markAllAsRead() {
        viewModelScope.launch { notificationRepository.markAllAsRead() }
    }

    companion object {
        fun provideFactory(notificationRepository: NotificationRepository): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    NotificationViewModel(notificationRepository) as T
            }
    }
}
