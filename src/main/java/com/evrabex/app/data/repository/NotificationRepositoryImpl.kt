/*
 * Builds the user's notification list by merging server notifications with alerts derived from
 * local product, inventory and customer data, and holds it in one in-memory state flow.
 * refreshNotifications replaces the whole list. markAsRead and markAllAsRead first make a
 * best-effort server call, then edit the held list. Both observable flows and getUnreadCount read
 * that same state, so they change only after a refresh or a mark call.
 */
package com.evrabex.app.data.repository

import com.evrabex.app.data.local.SecureStorage
import com.evrabex.app.data.local.dao.CustomerDao
import com.evrabex.app.data.local.dao.ProductDao
import com.evrabex.app.data.remote.api.NotificationApiService
import com.evrabex.app.domain.model.NotificationItem
import com.evrabex.app.domain.model.NotificationType
import com.evrabex.app.domain.repository.MasterDataRepository
import com.evrabex.app.domain.repository.NotificationRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

class NotificationRepositoryImpl(
    private val notificationApiService: NotificationApiService,
    private val productDao: ProductDao,
    private val customerDao: CustomerDao,
    private val secureStorage: SecureStorage? = null,
    private val masterDataRepository: MasterDataRepository? = null
) : NotificationRepository {

    /**
     * Single source for every read path; it stays empty until the first refresh.
     */
    private val _notifications = MutableStateFlow<List<NotificationItem>>(emptyList())

    override val notificationsFlow: Flow<List<NotificationItem>> = _notifications.asStateFlow()

    /**
     * Recounts the unread items on each emission; for example, a list of three items with one read
     * yields 2.
     */
    override val unreadCountFlow: Flow<Int> = _notifications.map { list -> list.count { !it.isRead } }

    override suspend fun refreshNotifications(organizationId: String?): Result<List<NotificationItem>> = withContext(Dispatchers.IO) {
        // An explicit argument wins over the stored active organization. With neither, the stock
        // and due alerts, which need an organization, are skipped.
        val orgId = organizationId ?: secureStorage?.getActiveOrganizationId() ?: ""
        val compiledList = mutableListOf<NotificationItem>()

        // Add Remote notifications from API
        try {
            val response = notificationApiService.getNotifications(limit = 40)
            // On a failed response or a thrown exception, the list holds only local alerts, and
            // the method still returns success.
            if (response.isSuccessful && response.body() != null) {
                val remoteItems = response.body()!!.data.map { dto ->
                    NotificationItem(
                        id = dto.id,
                        type = parseNotificationType(dto.type),
                        title = dto.title,
                        message = dto.message,
                        isRead = dto.isRead,
                        timeAgo = "১০ মিনিট আগে"
                    )
                }
                compiledList.addAll(remoteItems)
            }
        } catch (e: Exception) {
            // Ignore network error, continue with local alerts
        }

        // Generate local alerts (low stock, customer dues)
        try {
            val products = if (orgId.isNotEmpty()) productDao.getProductsList(orgId) else emptyList()
            // A product is low when its stock, summed over the branches' inventory rows, is at or
            // below a minimum set above 0. With no inventory loaded, no product is flagged.
            val stock = if (products.isEmpty()) emptyMap() else masterDataRepository?.getInventory(orgId)?.getOrNull().orEmpty()
                .groupBy { it.productId }.mapValues { (_, rows) -> rows.sumOf { it.quantity } }
            // A product with no inventory rows has no entry in the map, so the null check leaves
            // it out. For example, minStock 5 with rows of 2 and 3 sums to 5 and is flagged.
            val lowStockItems = products.filter { p -> p.minStock > 0 && stock[p.id]?.let { it <= p.minStock } == true }
            if (lowStockItems.isNotEmpty()) {
                // At most one summary alert is added; it names only the first low product and
                // gives the total count.
                compiledList.add(
                    NotificationItem(
                        id = "alert-low-stock-1",
                        type = NotificationType.LOW_STOCK,
                        title = "স্টক সতর্কবার্তা (Low Stock)",
                        message = "${lowStockItems.first().name} সহ মোট ${lowStockItems.size}টি পণ্যের মজুদ কমে গেছে। দ্রুত নতুন স্টক যোগ করুন।",
                        isRead = false,
                        timeAgo = "১৫ মিনিট আগে"
                    )
                )
            }

            // Only a positive opening balance counts as a due.
            val partiesWithBalance = if (orgId.isNotEmpty()) customerDao.getCustomersList(orgId).filter { it.openingBalance > 0 } else emptyList()
            if (partiesWithBalance.isNotEmpty()) {
                compiledList.add(
                    NotificationItem(
                        id = "alert-due-1",
                        type = NotificationType.CUSTOMER_DUE,
                        title = "বকেয়া তাগাদা (Customer Due)",
                        message = "${partiesWithBalance.size} জন গ্রাহকের বকেয়া পাওনা রয়েছে। খাতা চেক করে টাকা আদায় করুন।",
                        isRead = false,
                        timeAgo = "১ ঘণ্টা আগে"
                    )
                )
            }

            // Added on every refresh unless an earlier local step threw, in which case the catch
            // below skips it.
            compiledList.add(
                NotificationItem(
                    id = "alert-sys-1",
                    type = NotificationType.SYSTEM,
                    title = "স্বাগতম EvraBex-এ!",
                    message = "আপনার ব্যবসা পরিচালনার সকল টুলস, ইনভেন্টরি ও হিসাব প্রস্তুত রয়েছে।",
                    isRead = true,
                    timeAgo = "আজ সকাল"
                )
            )

        } catch (e: Exception) {
            // Keep whatever was collected so far
        }

        // Replaces rather than merges, so a read mark set locally on a generated alert is lost at
        // the next refresh, which rebuilds that alert as unread.
        _notifications.value = compiledList
        Result.success(compiledList)
    }

    override suspend fun markAsRead(notificationId: String): Result<Unit> = withContext(Dispatchers.IO) {
        // Any server failure is discarded; the local flag is set regardless and success is
        // returned.
        runCatching {
            notificationApiService.markAsRead(notificationId)
        }
        // Matches by id, and an id not in the list leaves the list unchanged. Generated alerts
        // have fixed ids, so they can be marked too.
        _notifications.update { list ->
            list.map { if (it.id == notificationId) it.copy(isRead = true) else it }
        }
        Result.success(Unit)
    }

    override suspend fun markAllAsRead(): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            notificationApiService.markAllAsRead()
        }
        _notifications.update { list ->
            list.map { it.copy(isRead = true) }
        }
        Result.success(Unit)
    }

    override suspend fun getUnreadCount(): Int {
        // Reads a snapshot of the current state, so it matches unreadCountFlow at the moment of
        // the call.
        return _notifications.value.count { !it.isRead }
    }

    private fun parseNotificationType(type: String): NotificationType {
        // Matching ignores case, so "sale" becomes NEW_ORDER; any unknown type falls back to
        // SYSTEM.
        return when (type.uppercase()) {
            "LOW_STOCK", "STOCK_ALERT" -> NotificationType.LOW_STOCK
            "OUT_OF_STOCK" -> NotificationType.OUT_OF_STOCK
            "NEW_ORDER", "SALE", "SALE_ALERT" -> NotificationType.NEW_ORDER
            "CUSTOMER_DUE", "DUE_ALERT" -> NotificationType.CUSTOMER_DUE
            "PAYMENT_RECEIVED" -> NotificationType.PAYMENT_RECEIVED
            else -> NotificationType.SYSTEM
        }
    }
}
