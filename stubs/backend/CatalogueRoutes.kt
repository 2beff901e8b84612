// Backend stand-in for tests and local runs: categories, products (list/search/status, archive,
// restore) and customers, scoped by the x-organization-id header (categories, products) or the path.
package backend

import kotlinx.serialization.json.JsonObject

/**
 * Validates and stores categories, products and customers in a per-organization Store and renders
 * them as JSON. The create and update functions enforce the rules: non-empty names; no duplicate
 * category name among non-archived categories, ignoring case; unique SKU (ignoring case) and
 * barcode; no duplicate phone among active customers; and no negative prices. Each of these
 * functions calls store.touch with the record type and id after its change. The routes resolve the
 * Store through req.org(), check archive or restore state where needed, and wrap the result. List
 * routes filter by a case-insensitive search over several fields and by status, then sort by
 * lowercased name and page the result. Archived categories and customers are hidden unless a
 * status is asked for. Archiving a product sets it to DISCONTINUED, and restoring sets it back to
 * ACTIVE. A customer's positive opening balance also posts a journal entry that debits receivable
 * and credits capital.
 */
object CatalogueRoutes : RouteModule {

    fun categoryJson(store: Store, c: Category) = obj(
        "id" to c.id, "organizationId" to store.id, "name" to c.name, "slug" to c.slug,
        "description" to c.description, "parentId" to c.parentId, "status" to c.status,
        "createdAt" to c.createdAt, "updatedAt" to c.updatedAt,
    )

    fun productJson(store: Store, p: Product, branchId: String? = null): JsonObject {
        val cat = p.categoryId?.let { id -> store.categories.firstOrNull { it.id == id } }
        return obj(
            "id" to p.id, "organizationId" to store.id, "categoryId" to p.categoryId,
            "category" to cat?.let { mapOf("id" to it.id, "name" to it.name, "slug" to it.slug) },
            "name" to p.name, "sku" to p.sku, "barcode" to p.barcode, "brand" to p.brand, "unit" to (p.unit ?: "pcs"),
            "description" to p.description,
            "purchasePrice" to p.costPrice, "sellingPrice" to p.sellingPrice, "taxRate" to p.taxRate,
            "minStock" to p.reorderLevel.toInt(), "status" to p.status,
            "stock" to (if (branchId != null) p.stock[branchId] ?: 0.0 else p.totalStock()),
            "createdAt" to p.createdAt, "updatedAt" to p.updatedAt,
        )
    }

    fun customerJson(store: Store, c: Customer) = obj(
        "id" to c.id, "organizationId" to store.id, "branchId" to c.branchId, "customerCode" to c.customerCode,
        "name" to c.name, "avatar" to null, "phone" to c.phone, "alternatePhone" to c.alternatePhone,
        "email" to c.email, "address" to c.address, "openingBalance" to c.openingBalance,
        "creditLimit" to c.creditLimit, "notes" to c.notes, "status" to c.status,
        "dueAmount" to c.due, "balance" to c.due,
        "createdAt" to c.createdAt, "updatedAt" to c.updatedAt,
    )

    private fun matches(q: String?, vararg fields: String?): Boolean =
        q.isNullOrBlank() || fields.any { it != null && it.contains(q.trim(), ignoreCase = true) }

    // ---- the rules, shared by the direct calls and sync upload ----------------------------------

    fun createCategory(store: Store, b: JsonObject): Category {
        val name = b.str("name")?.trim()?.takeIf { it.isNotEmpty() } ?: bad("name should not be empty")
        if (store.categories.any { it.name.equals(name, true) && it.status != "ARCHIVED" }) fail(409, "Category '$name' already exists")
        val parentId = b.str("parentId")?.takeIf { it.isNotBlank() }
        if (parentId != null && store.categories.none { it.id == parentId }) notFound("Parent category")
        var slug = OrgRoutes.slugify(name)
        if (store.categories.any { it.slug == slug }) slug = "$slug-${store.categories.size + 1}"
        val c = Category(store.newId(), name, slug, b.str("description"), parentId)
        store.categories += c
        store.touch("CATEGORY", c.id)
        return c
    }

    fun updateCategory(store: Store, c: Category, b: JsonObject): Category {
        b.str("name")?.trim()?.let { n ->
            if (n.isEmpty()) bad("name should not be empty")
            if (store.categories.any { it !== c && it.name.equals(n, true) && it.status != "ARCHIVED" }) fail(409, "Category '$n' already exists")
            c.name = n
        }
        if ("description" in b) c.description = b.str("description")
        if ("parentId" in b) c.parentId = b.str("parentId")?.takeIf { it.isNotBlank() }
        b.str("status")?.let { c.status = it.uppercase() }
        c.updatedAt = nowIso()
        store.touch("CATEGORY", c.id)
        return c
    }

    private fun checkUnique(store: Store, p: Product?, sku: String?, barcode: String?) {
        if (!sku.isNullOrBlank() && store.products.any { it !== p && it.sku.equals(sku, true) }) fail(409, "A product with SKU '$sku' already exists")
        if (!barcode.isNullOrBlank() && store.products.any { it !== p && it.barcode == barcode }) fail(409, "A product with barcode '$barcode' already exists")
    }

    private fun checkCategory(store: Store, id: String?) {
        if (id != null && store.categories.none { it.id == id }) notFound("Category")
    }

    fun createProduct(store: Store, b: JsonObject): Product {
        val name = b.str("name")?.trim()?.takeIf { it.isNotEmpty() } ?: bad("name should not be empty")
        val sku = b.str("sku")?.trim()?.takeIf { it.isNotEmpty() }
        val barcode = b.str("barcode")?.trim()?.takeIf { it.isNotEmpty() }
        checkUnique(store, null, sku, barcode)
        val categoryId = b.str("categoryId")?.takeIf { it.isNotBlank() }
        checkCategory(store, categoryId)
        val purchase = b.num("purchasePrice") ?: b.num("costPrice") ?: 0.0
        val selling = b.num("sellingPrice") ?: 0.0
        if (purchase < 0 || selling < 0) bad("Prices must not be negative")
        val p = Product(
            store.newId(), name, sku, barcode, categoryId, b.str("unit")?.takeIf { it.isNotBlank() } ?: "pcs",
            b.str("description"), purchase, selling, b.num("minStock") ?: 0.0,
            status = b.str("status")?.uppercase()?.takeIf { it.isNotBlank() } ?: "ACTIVE",
        )
        p.brand = b.str("brand")?.takeIf { it.isNotBlank() }
        p.taxRate = b.num("taxRate") ?: 0.0
        store.products += p
        store.touch("PRODUCT", p.id)
        return p
    }

    fun updateProduct(store: Store, p: Product, b: JsonObject): Product {
        b.str("name")?.trim()?.let { if (it.isEmpty()) bad("name should not be empty"); p.name = it }
        val sku = if ("sku" in b) b.str("sku")?.trim()?.takeIf { it.isNotEmpty() } else p.sku
        val barcode = if ("barcode" in b) b.str("barcode")?.trim()?.takeIf { it.isNotEmpty() } else p.barcode
        checkUnique(store, p, sku, barcode)
        p.sku = sku; p.barcode = barcode
        if ("categoryId" in b) { val c = b.str("categoryId")?.takeIf { it.isNotBlank() }; checkCategory(store, c); p.categoryId = c }
        if ("brand" in b) p.brand = b.str("brand")?.takeIf { it.isNotBlank() }
        b.str("unit")?.takeIf { it.isNotBlank() }?.let { p.unit = it }
        if ("description" in b) p.description = b.str("description")
        (b.num("purchasePrice") ?: b.num("costPrice"))?.let { if (it < 0) bad("Prices must not be negative"); p.costPrice = it }
        b.num("sellingPrice")?.let { if (it < 0) bad("Prices must not be negative"); p.sellingPrice = it }
        b.num("taxRate")?.let { p.taxRate = it }
        b.num("minStock")?.let { p.reorderLevel = it }
        b.str("status")?.uppercase()?.takeIf { it.isNotBlank() }?.let { p.status = it }
        p.updatedAt = nowIso()
        store.touch("PRODUCT", p.id)
        return p
    }

    fun setProductStatus(store: Store, p: Product, status: String): Product {
        p.status = status
        p.updatedAt = nowIso()
        store.touch("PRODUCT", p.id)
        return p
    }

    fun createCustomer(store: Store, b: JsonObject): Customer {
        val name = b.str("name")?.trim()?.takeIf { it.isNotEmpty() } ?: bad("name should not be empty")
        val phone = b.str("phone")?.trim()?.takeIf { it.isNotEmpty() }
        if (phone != null && store.customers.any { it.phone == phone && it.status == "ACTIVE" }) fail(409, "A customer with phone $phone already exists")
        val opening = b.num("openingBalance") ?: 0.0
        val branchId = b.str("branchId")?.takeIf { it.isNotBlank() }?.let { store.branch(it).id }
        val c = Customer(
            store.newId(), "CUS-%04d".format(store.next("customer")), name, phone,
            b.str("alternatePhone"), b.str("email"), b.str("address"), opening, b.num("creditLimit") ?: 0.0,
            b.str("notes"), branchId, status = b.str("status")?.uppercase()?.takeIf { it.isNotBlank() } ?: "ACTIVE",
        )
        store.customers += c
        // An opening balance is money the customer already owes: receivable against capital.
        if (opening > 0) store.postJournal("Opening balance of ${c.name}", listOf(Triple(Acc.RECEIVABLE, opening, 0.0), Triple(Acc.CAPITAL, 0.0, opening)), "CUSTOMER_OPENING", c.id)
        store.touch("CUSTOMER", c.id)
        return c
    }

    fun updateCustomer(store: Store, c: Customer, b: JsonObject): Customer {
        b.str("name")?.trim()?.let { if (it.isEmpty()) bad("name should not be empty"); c.name = it }
        if ("phone" in b) {
            val phone = b.str("phone")?.trim()?.takeIf { it.isNotEmpty() }
            if (phone != null && store.customers.any { it !== c && it.phone == phone && it.status == "ACTIVE" }) fail(409, "A customer with phone $phone already exists")
            c.phone = phone
        }
        for (k in listOf("alternatePhone", "email", "address", "notes")) if (k in b) {
            val v = b.str(k)
            when (k) { "alternatePhone" -> c.alternatePhone = v; "email" -> c.email = v; "address" -> c.address = v; else -> c.notes = v }
        }
        b.num("creditLimit")?.let { c.creditLimit = it }
        b.str("status")?.uppercase()?.takeIf { it.isNotBlank() }?.let { c.status = it }
        c.updatedAt = nowIso()
        store.touch("CUSTOMER", c.id)
        return c
    }

    fun archiveCustomer(store: Store, c: Customer): Customer {
        c.status = "ARCHIVED"
        c.updatedAt = nowIso()
        store.touch("CUSTOMER", c.id)
        return c
    }

    override fun register(r: Router) {
        // ---- categories
        r.get("categories") { req ->
            val store = req.org()
            val page = req.qInt("page", 1); val limit = req.qInt("limit", 50)
            val list = store.categories.filter { c ->
                matches(req.q("search"), c.name, c.description) && (req.q("status")?.let { c.status.equals(it, true) } ?: (c.status != "ARCHIVED"))
            }.sortedBy { it.name.lowercase() }
            paged(list, page, limit) { categoryJson(store, it) }
        }
        r.post("categories") { req ->
            val store = req.org()
            Reply(201, ok(categoryJson(store, createCategory(store, req.body)), "Category created"))
        }

        // ---- products (list for both ProductDto and ArchivableRecordDto readers)
        r.get("products") { req ->
            val store = req.org()
            val page = req.qInt("page", 1); val limit = req.qInt("limit", 50)
            val list = store.products.filter { p ->
                matches(req.q("search"), p.name, p.sku, p.barcode, p.brand) &&
                    (req.q("categoryId")?.let { p.categoryId == it } ?: true) &&
                    (req.q("status")?.let { p.status.equals(it, true) } ?: true)
            }.sortedBy { it.name.lowercase() }
            paged(list, page, limit) { productJson(store, it) }
        }
        r.post("products") { req ->
            val store = req.org()
            Reply(201, ok(productJson(store, createProduct(store, req.body)), "Product created"))
        }
        r.patch("products/{id}") { req ->
            val store = req.org()
            ok(productJson(store, updateProduct(store, store.product(req.path("id")), req.body)), "Product updated")
        }
        r.delete("products/{id}/archive") { req ->
            val store = req.org()
            val p = store.product(req.path("id"))
            if (p.status == "DISCONTINUED") bad("Product is already archived")
            ok(productJson(store, setProductStatus(store, p, "DISCONTINUED")), "Product archived")
        }
        r.post("products/{id}/restore") { req ->
            val store = req.org()
            val p = store.product(req.path("id"))
            if (p.status == "ACTIVE") bad("Product is not archived")
            ok(productJson(store, setProductStatus(store, p, "ACTIVE")), "Product restored")
        }

        // ---- customers
        r.get("organizations/{organizationId}/customers") { req ->
            val store = req.org()
            val page = req.qInt("page", 1); val limit = req.qInt("limit", 50)
            val list = store.customers.filter { c ->
                matches(req.q("search"), c.name, c.phone, c.email, c.customerCode) &&
                    (req.q("status")?.let { c.status.equals(it, true) } ?: (c.status != "ARCHIVED"))
            }.sortedBy { it.name.lowercase() }
            paged(list, page, limit) { customerJson(store, it) }
        }
        r.post("organizations/{organizationId}/customers") { req ->
            val store = req.org()
            Reply(201, ok(customerJson(store, createCustomer(store, req.body)), "Customer created"))
        }
        r.patch("organizations/{organizationId}/customers/{customerId}") { req ->
            val store = req.org()
            ok(customerJson(store, updateCustomer(store, store.customer(req.path("customerId")), req.body)), "Customer updated")
        }
        r.delete("organizations/{organizationId}/customers/{customerId}") { req ->
            val store = req.org()
            val c = store.customer(req.path("customerId"))
            if (c.status == "ARCHIVED") bad("Customer is already archived")
            ok(customerJson(store, archiveCustomer(store, c)), "Customer archived")
        }
    }
}
