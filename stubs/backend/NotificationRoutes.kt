// Backend stand-in for tests and local runs: notifications (made by what happens in the store, e.g.
// low stock after a sale), unread count, mark read, mark all read; app/check-update; plans.
package backend

/** A subscription plan; the catalogue the stand-in sells (the subscription part reads it too). */
class Plan(
    val id: String, val code: String, val name: String, val description: String,
    val priceMonthly: Double, val priceSixMonths: Double, val priceYearly: Double,
    val maxBranches: Int?, val maxStaff: Int?, val maxProducts: Int?, val maxTransactions: Int?,
    val sortOrder: Int, val currency: String = "BDT", val isActive: Boolean = true, val isPublic: Boolean = true,
)

val PLANS: List<Plan> = listOf(
    Plan("plan-free", "FREE", "Free", "One branch to get started", 0.0, 0.0, 0.0, 1, 1, 50, 300, 0),
    Plan("plan-basic", "BASIC", "Basic", "For a small shop", 499.0, 2699.0, 4999.0, 2, 3, 500, 3000, 1),
    Plan("plan-pro", "PRO", "Pro", "For growing businesses", 999.0, 5399.0, 9999.0, 5, 10, 5000, 30000, 2),
    Plan("plan-enterprise", "ENTERPRISE", "Enterprise", "No limits", 2499.0, 13499.0, 24999.0, null, null, null, null, 3),
)

fun planJson(p: Plan) = obj(
    "id" to p.id, "code" to p.code, "name" to p.name, "description" to p.description,
    "priceMonthly" to p.priceMonthly, "priceSixMonths" to p.priceSixMonths, "priceYearly" to p.priceYearly,
    "currency" to p.currency, "maxBranches" to p.maxBranches, "maxStaff" to p.maxStaff, "maxProducts" to p.maxProducts,
    "maxTransactions" to p.maxTransactions, "isActive" to p.isActive, "isPublic" to p.isPublic, "sortOrder" to p.sortOrder,
)

object NotificationRoutes : RouteModule {

    fun notificationJson(n: Notification) = obj(
        "id" to n.id, "type" to n.type, "title" to n.title, "message" to n.message, "userId" to n.userId,
        "organizationId" to n.organizationId, "entityType" to n.entityType, "entityId" to n.entityId,
        "isRead" to n.isRead, "readAt" to null, "createdAt" to n.createdAt,
    )

    /** The caller's notifications, in the organization of the x-organization-id header when one is sent. */
    private fun mine(req: Req): List<Notification> {
        val uid = req.user.id
        val orgId = req.header("x-organization-id")?.takeIf { it.isNotBlank() }
        return req.db.notifications.filter { it.userId == uid && (orgId == null || it.organizationId == orgId) }
    }

    override fun register(r: Router) {
        r.get("notifications") { req ->
            val page = req.qInt("page", 1); val limit = req.qInt("limit", 50)
            val list = mine(req).filter { req.qBool("unreadOnly") != true || !it.isRead }.reversed()
            paged(list, page, limit) { notificationJson(it) }
        }

        // Read raw (UnreadCountResponse) and through an envelope: both shapes in one answer.
        r.get("notifications/unread-count") { req ->
            val n = mine(req).count { !it.isRead }
            obj("success" to true, "count" to n, "data" to mapOf("count" to n))
        }

        // Read raw as a NotificationDto.
        r.patch("notifications/{id}/read") { req ->
            val n = mine(req).firstOrNull { it.id == req.path("id") } ?: notFound("Notification")
            n.isRead = true
            notificationJson(n)
        }

        r.post("notifications/mark-all-read") { req ->
            val list = mine(req).filter { !it.isRead }
            list.forEach { it.isRead = true }
            ok(obj("count" to list.size), "All notifications marked as read")
        }

        r.get("app/check-update", auth = false) { req ->
            val s = req.server
            val current = req.q("currentVersionCode")?.toIntOrNull() ?: bad("currentVersionCode is required")
            val minSupported = s.minSupportedVersionCode
            ok(obj(
                "isUpdateAvailable" to (current < s.latestVersionCode),
                "latestVersionCode" to s.latestVersionCode, "latestVersionName" to s.latestVersionName,
                "minSupportedVersionCode" to minSupported, "isForceUpdate" to (current < minSupported),
                "title" to if (current < s.latestVersionCode) "Version ${s.latestVersionName} is available" else null,
                "releaseNotes" to if (current < s.latestVersionCode) "Version ${s.latestVersionName} (build ${s.latestVersionCode})" else null,
                "downloadUrl" to "http://127.0.0.1:${s.port}/downloads/app-${s.latestVersionName}.apk",
                "playStoreUrl" to null, "source" to "website", "platform" to (req.q("platform") ?: "android"),
            ))
        }

        r.get("plans", auth = false) { _ -> ok(PLANS.filter { it.isActive && it.isPublic }.sortedBy { it.sortOrder }.map { planJson(it) }) }
    }
}
