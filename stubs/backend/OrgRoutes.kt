// Backend stand-in for tests and local runs: organizations (creator becomes Owner; a default branch and
// the chart of accounts are seeded), members and roles, branches.
package backend

object OrgRoutes : RouteModule {

    fun slugify(s: String): String = s.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifEmpty { "org" }

    /** Creates an organization with its roles, owner membership, default branch and accounts. */
    fun createOrg(db: Db, owner: User, name: String): Store {
        var slug = slugify(name)
        if (db.orgs.values.any { it.slug == slug }) slug = "$slug-${db.orgs.size + 1}"
        val store = Store(db.newId(), name, slug, owner.id)
        val ownerRole = Role(store.newId(), "Owner", "Full access to the organization", true)
        store.roles += ownerRole
        store.roles += Role(store.newId(), "Manager", "Manages branches, stock, sales and purchases", true)
        store.roles += Role(store.newId(), "Cashier", "Makes sales and takes payments", true)
        store.members += Member(store.newId(), owner.id, ownerRole.id)
        store.branches += Branch(store.newId(), "Main Branch", "MAIN", null, null, isDefault = true)
        store.seedAccounts()
        db.orgs[store.id] = store
        return store
    }

    /** The organization as the app reads it; members holds the caller's own membership first. */
    fun orgJson(store: Store, db: Db, userId: String?): Map<String, Any?> {
        val mine = store.members.filter { it.userId == userId }
        return linkedMapOf(
            "id" to store.id, "name" to store.name, "slug" to store.slug, "status" to store.status,
            "ownerId" to store.ownerId, "createdAt" to store.createdAt, "updatedAt" to store.updatedAt,
            "members" to mine.map { m ->
                val role = store.role(m.roleId)
                mapOf("id" to m.id, "userId" to m.userId, "status" to m.status, "joinedAt" to m.joinedAt,
                    "role" to role?.let { mapOf("id" to it.id, "name" to it.name) })
            },
        )
    }

    fun branchJson(store: Store, b: Branch) = obj(
        "id" to b.id, "organizationId" to store.id, "name" to b.name, "code" to b.code, "address" to b.address,
        "phone" to b.phone, "email" to b.email, "isDefault" to b.isDefault, "status" to b.status, "isActive" to (b.status == "ACTIVE"),
        "createdAt" to b.createdAt, "updatedAt" to b.updatedAt,
    )

    fun memberJson(store: Store, db: Db, m: Member): Map<String, Any?> {
        val u = db.users[m.userId]
        val role = store.role(m.roleId)
        return linkedMapOf(
            "id" to m.id, "organizationId" to store.id, "userId" to m.userId, "roleId" to m.roleId,
            "status" to m.status, "joinedAt" to m.joinedAt, "createdAt" to m.joinedAt,
            "user" to u?.let { mapOf("id" to it.id, "name" to it.name, "email" to it.email) },
            "role" to role?.let { mapOf("id" to it.id, "name" to it.name) },
        )
    }

    fun roleJson(r: Role) = obj("id" to r.id, "name" to r.name, "description" to r.description, "isSystem" to r.isSystem)

    override fun register(r: Router) {
        r.post("organizations") { req ->
            val name = req.str("name").trim()
            if (name.length > 100) bad("name must be shorter than or equal to 100 characters")
            val store = createOrg(req.db, req.user, name)
            Reply(201, ok(orgJson(store, req.db, req.user.id), "Organization created"))
        }

        r.get("organizations") { req ->
            val uid = req.user.id
            ok(req.db.orgs.values.filter { s -> s.members.any { it.userId == uid && it.status == "ACTIVE" } }
                .map { orgJson(it, req.db, uid) })
        }

        r.get("organizations/{orgId}") { req -> ok(orgJson(req.org(), req.db, req.user.id)) }

        r.patch("organizations/{orgId}") { req ->
            val store = req.org()
            req.strOrNull("name")?.trim()?.let {
                if (it.isEmpty()) bad("name should not be empty")
                if (it.length > 100) bad("name must be shorter than or equal to 100 characters")
                store.name = it
            }
            req.strOrNull("slug")?.trim()?.takeIf { it.isNotEmpty() }?.let { store.slug = slugify(it) }
            store.updatedAt = nowIso()
            ok(orgJson(store, req.db, req.user.id), "Organization updated")
        }

        // ---- members and roles
        r.get("organizations/{orgId}/members") { req ->
            val store = req.org()
            ok(store.members.map { memberJson(store, req.db, it) })
        }

        r.post("organizations/{orgId}/members") { req ->
            val store = req.org()
            val email = req.str("email").trim().lowercase()
            if (!email.contains('@')) bad("email must be an email")
            val role = store.role(req.str("roleId")) ?: notFound("Role")
            if (role.name == "Owner") bad("The Owner role cannot be assigned")
            val user = req.db.userByEmail(email)
                ?: User(req.db.newId(), req.strOrNull("name")?.takeIf { it.isNotBlank() } ?: email.substringBefore('@'), email, null, status = "INVITED")
                    .also { req.db.users[it.id] = it }
            if (store.members.any { it.userId == user.id }) fail(409, "User is already a member of this organization")
            val m = Member(store.newId(), user.id, role.id)
            store.members += m
            req.db.notify(store, "SYSTEM", "New team member", "${user.name} joined as ${role.name}", "MEMBER", m.id)
            Reply(201, ok(memberJson(store, req.db, m), "Member added"))
        }

        r.get("organizations/{orgId}/roles") { req -> ok(req.org().roles.map { roleJson(it) }) }

        // ---- branches
        r.get("organizations/{orgId}/branches") { req ->
            val store = req.org()
            val page = req.qInt("page", 1); val limit = req.qInt("limit", 100)
            val list = store.branches.filter { b -> req.q("status")?.let { b.status.equals(it, true) } ?: (b.status != "ARCHIVED") }
            paged(list, page, limit) { branchJson(store, it) }
        }

        r.post("organizations/{orgId}/branches") { req ->
            val store = req.org()
            val name = req.str("name").trim()
            val code = req.strOrNull("code")?.trim()?.takeIf { it.isNotEmpty() }
            if (code != null && store.branches.any { it.code.equals(code, true) }) fail(409, "Branch code already exists")
            val b = Branch(store.newId(), name, code, req.strOrNull("address"), req.strOrNull("phone"), isDefault = false, email = req.strOrNull("email"))
            if (req.bool("isDefault") == true) { store.branches.forEach { it.isDefault = false }; b.isDefault = true }
            store.branches += b
            Reply(201, ok(branchJson(store, b), "Branch created"))
        }

        r.patch("organizations/{orgId}/branches/{branchId}") { req ->
            val store = req.org()
            val b = store.branch(req.path("branchId"))
            req.strOrNull("name")?.trim()?.let { if (it.isEmpty()) bad("name should not be empty"); b.name = it }
            req.strOrNull("code")?.trim()?.let { c ->
                if (store.branches.any { it !== b && it.code.equals(c, true) }) fail(409, "Branch code already exists")
                b.code = c
            }
            if ("address" in req.body) b.address = req.strOrNull("address")
            if ("phone" in req.body) b.phone = req.strOrNull("phone")
            if ("email" in req.body) b.email = req.strOrNull("email")
            b.updatedAt = nowIso()
            ok(branchJson(store, b), "Branch updated")
        }

        r.delete("organizations/{orgId}/branches/{branchId}") { req ->
            val store = req.org()
            val b = store.branch(req.path("branchId"))
            if (b.isDefault) bad("The default branch cannot be archived")
            b.status = "ARCHIVED"
            b.updatedAt = nowIso()
            ok(branchJson(store, b), "Branch archived")
        }
    }
}
