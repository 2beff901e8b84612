/*
 * Keeps local category, product and customer tables in step with the master-data API, and reads or
 * changes inventory through the API alone. Observers read DAO flows that run a duplicate cleanup
 * when collection starts, and the refresh methods pull one server page and upsert it. The three
 * create methods and updateProduct write the local row first, record a PENDING entry in the
 * optional sync queue, then call the server. The reply settles both: the server row is swapped in
 * and the entry marked synced, the row is removed or reverted and the entry rejected on a 4xx, or
 * both are left as they are when the server fails otherwise. Inventory reads go to the server and
 * fall back to an in-memory cache that lasts as long as this instance.
 */
package com.evrabex.app.data.repository

import com.evrabex.app.data.local.dao.CategoryDao
import com.evrabex.app.data.local.dao.CustomerDao
import com.evrabex.app.data.local.dao.ProductDao
import com.evrabex.app.data.local.dao.SyncQueueDao
import com.evrabex.app.data.local.entity.CategoryEntity
import com.evrabex.app.data.local.entity.CustomerEntity
import com.evrabex.app.data.local.entity.ProductEntity
import com.evrabex.app.data.local.entity.SyncQueueAction
import com.evrabex.app.data.local.entity.SyncQueueEntity
import com.evrabex.app.data.local.entity.SyncQueueEntityType
import com.evrabex.app.data.local.entity.SyncQueueStatus
import com.evrabex.app.data.remote.api.MasterDataApiService
import com.evrabex.app.data.remote.dto.CreateCategoryRequestDto
import com.evrabex.app.data.remote.dto.CreateProductRequestDto
import com.evrabex.app.data.remote.dto.CreateCustomerRequestDto
import com.evrabex.app.data.remote.dto.StockAdjustRequestDto
import com.evrabex.app.data.remote.dto.StockInRequestDto
import com.evrabex.app.domain.model.Category
import com.evrabex.app.domain.model.Customer
import com.evrabex.app.domain.model.InventoryItem
import com.evrabex.app.domain.model.InventoryMovement
import com.evrabex.app.domain.model.Product
import com.evrabex.app.domain.repository.MasterDataRepository
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.serialization.json.Json

/**
 * When syncQueueDao is left at its null default, every insertOperation, markSynced and markFailed
 * call below is skipped through the safe call. Local drafts and optimistic updates are still
 * written, so nothing records them for a later sync.
 */
class MasterDataRepositoryImpl(
        private val masterDataApiService: MasterDataApiService,
        private val categoryDao: CategoryDao,
        private val productDao: ProductDao,
        private val customerDao: CustomerDao,
        private val syncQueueDao: SyncQueueDao? = null,
        private val json: Json =
                Json {
                    /**
                     * This class only encodes with json, and ignoreUnknownKeys and isLenient only
                     * affect decoding. Of these three options, only encodeDefaults shapes the
                     * queued payloads: it writes DTO properties even when they hold their default
                     * values.
                     */
                    ignoreUnknownKeys = true
                    isLenient = true
                    encodeDefaults = true
                }
) : MasterDataRepository {

    // Inventory lists cached per organization and branch, keyed as "org|branch". For example, org
    // "o1" with branchId null gives "o1|", the same key as an empty branchId. It is a concurrent
    // map because getInventory may run on several IO threads at once. Entries are never evicted
    // while the instance lives.
    private val cachedInventory = java.util.concurrent.ConcurrentHashMap<String, List<InventoryItem>>()

    override fun observeCategories(organizationId: String, searchQuery: String?): Flow<List<Category>> {
        // A null or blank query selects the full list. Any other query is trimmed before the
        // search, so "  tea " searches for "tea".
        val flow =
                if (searchQuery.isNullOrBlank()) {
                    categoryDao.getCategoriesFlow(organizationId)
                } else {
                    categoryDao.searchCategoriesFlow(organizationId, searchQuery.trim())
                }
        // onStart runs its block before the upstream flow is collected, and it runs again for
        // every new collector. Each subscriber therefore triggers one cleanup call before it
        // receives its first list.
        val safeFlow = flow.onStart { categoryDao.cleanupDuplicateClientCategories(organizationId) }
        return ObserveCategoriesFlow(safeFlow)
    }

    override fun observeProducts(
            organizationId: String,
            searchQuery: String?,
            categoryId: String?
    ): Flow<List<Product>> {
        // The search takes priority over the category. With searchQuery "milk" and categoryId
        // "c1", only the search flow is used and the category is ignored. The category filter
        // applies only when the query is null or blank.
        val flow =
                when {
                    !searchQuery.isNullOrBlank() ->
                            productDao.searchProductsFlow(organizationId, searchQuery.trim())
                    !categoryId.isNullOrBlank() ->
                            productDao.getProductsByCategoryFlow(organizationId, categoryId)
                    else -> productDao.getProductsFlow(organizationId)
                }
        // As with categories, the product cleanup runs once per collection, before the first
        // emission.
        val safeFlow = flow.onStart { productDao.cleanupDuplicateClientProducts(organizationId) }
        return ObserveProductsFlow(safeFlow)
    }

    // Same branching as observeCategories: a blank query gives the full list, and any other query
    // is trimmed.
    override fun observeCustomers(organizationId: String, searchQuery: String?): Flow<List<Customer>> {
        val flow =
                if (searchQuery.isNullOrBlank()) {
                    customerDao.getCustomersFlow(organizationId)
                } else {
                    customerDao.searchCustomersFlow(organizationId, searchQuery.trim())
                }
        val safeFlow = flow.onStart { customerDao.cleanupDuplicateClientCustomers(organizationId) }
        return ObserveCustomersFlow(safeFlow)
    }

    override suspend fun refreshCategories(organizationId: String): Result<Unit> =
            withContext(Dispatchers.IO) {
                try {
                    // Only the first page of at most 100 categories is requested. Anything the
                    // server holds beyond that is not fetched by this call.
                    val response = masterDataApiService.getCategories(page = 1, limit = 100)
                    // A 2xx reply with a null body is treated as a failure and reported with its
                    // status code.
                    if (response.isSuccessful && response.body() != null) {
                        val fetched =
                                response.body()!!.data.map { dto ->
                                    CategoryEntity(
                                            id = dto.id,
                                            organizationId = organizationId,
                                            name = dto.name,
                                            slug = dto.slug,
                                            description = dto.description,
                                            parentId = dto.parentId,
                                            status = dto.status,
                                            createdAt = dto.createdAt,
                                            updatedAt = dto.updatedAt
                                    )
                                }
                        // An empty page skips the upsert but still runs the cleanup and returns
                        // success. The upsert only adds or overwrites rows, so rows missing from
                        // the reply are not removed by it.
                        if (fetched.isNotEmpty()) {
                            categoryDao.upsertCategories(fetched)
                        }

                        // Clean up any duplicates of client categories automatically
                        categoryDao.cleanupDuplicateClientCategories(organizationId)
                        Result.success(Unit)
                    } else {
                        Result.failure(Exception("Failed to fetch categories: ${response.code()}"))
                    }
                } catch (e: Exception) {
                    // This catch covers network and parsing errors as well as DAO failures, and
                    // turns each into a failed Result rather than a thrown exception.
                    Result.failure(e)
                }
            }

    override suspend fun refreshProducts(organizationId: String): Result<Unit> =
            withContext(Dispatchers.IO) {
                try {
                    // Same single page of at most 100 as refreshCategories. The category name is
                    // copied from the nested category object when the server includes it.
                    val response =
                            masterDataApiService.getProducts(
                                    page = 1,
                                    limit = 100
                            )
                    if (response.isSuccessful && response.body() != null) {
                        val fetched =
                                response.body()!!.data.map { dto ->
                                    ProductEntity(
                                            id = dto.id,
                                            organizationId = organizationId,
                                            categoryId = dto.categoryId,
                                            categoryName = dto.category?.name,
                                            name = dto.name,
                                            sku = dto.sku,
                                            barcode = dto.barcode,
                                            brand = dto.brand,
                                            unit = dto.unit,
                                            purchasePrice = dto.purchasePrice,
                                            sellingPrice = dto.sellingPrice,
                                            taxRate = dto.taxRate,
                                            minStock = dto.minStock,
                                            status = dto.status,
                                            createdAt = dto.createdAt,
                                            updatedAt = dto.updatedAt
                                    )
                                }
                        // As with categories, an empty page skips the upsert while the cleanup
                        // still runs.
                        if (fetched.isNotEmpty()) {
                            productDao.upsertProducts(fetched)
                        }

                        // Clean up any duplicates of client products automatically
                        productDao.cleanupDuplicateClientProducts(organizationId)
                        Result.success(Unit)
                    } else {
                        Result.failure(Exception("Failed to fetch products: ${response.code()}"))
                    }
                } catch (e: Exception) {
                    Result.failure(e)
                }
            }

    override suspend fun refreshCustomers(organizationId: String): Result<Unit> =
            withContext(Dispatchers.IO) {
                try {
                    // Unlike the category and product requests, this one sends organizationId to
                    // the API as well as the page and limit.
                    val response =
                            masterDataApiService.getCustomers(
                                    organizationId = organizationId,
                                    page = 1,
                                    limit = 100
                            )
                    if (response.isSuccessful && response.body() != null) {
                        val fetched =
                                response.body()!!.data.map { dto ->
                                    CustomerEntity(
                                            id = dto.id,
                                            organizationId = organizationId,
                                            branchId = dto.branchId,
                                            customerCode = dto.customerCode,
                                            name = dto.name,
                                            avatar = dto.avatar,
                                            phone = dto.phone,
                                            alternatePhone = dto.alternatePhone,
                                            email = dto.email,
                                            address = dto.address,
                                            openingBalance = dto.openingBalance,
                                            creditLimit = dto.creditLimit,
                                            notes = dto.notes,
                                            status = dto.status,
                                            createdAt = dto.createdAt,
                                            updatedAt = dto.updatedAt
                                    )
                                }
                        // An empty page skips the upsert, and the cleanup and success result
                        // follow anyway.
                        if (fetched.isNotEmpty()) {
                            customerDao.upsertCustomers(fetched)
                        }
                        
                        // Clean up any duplicates of client customers automatically
                        customerDao.cleanupDuplicateClientCustomers(organizationId)

                        Result.success(Unit)
                    } else {
                        Result.failure(Exception("Failed to fetch customers: ${response.code()}"))
                    }
                } catch (e: Exception) {
                    Result.failure(e)
                }
            }

    // The three refreshes run one after another. Each catches its own exceptions and returns a
    // Result, so one failure does not stop the others.
    override suspend fun refreshAll(organizationId: String): Result<Unit> =
            withContext(Dispatchers.IO) {
                val catResult = refreshCategories(organizationId)
                val prodResult = refreshProducts(organizationId)
                val custResult = refreshCustomers(organizationId)

                // Report failure only if all fail
                if (catResult.isFailure && prodResult.isFailure && custResult.isFailure) {
                    Result.failure(
                            catResult.exceptionOrNull()
                                    ?: Exception("Failed to sync master data")
                    )
                } else {
                    Result.success(Unit)
                }
            }

    override suspend fun createProduct(
        organizationId: String,
        name: String,
        categoryId: String?,
        sku: String?,
        barcode: String?,
        brand: String?,
        unit: String,
        purchasePrice: Double,
        sellingPrice: Double,
        taxRate: Double,
        minStock: Int,
        status: String
    ): Result<Product> = withContext(Dispatchers.IO) {
        // This one key goes both into the queue entry and into the network request, so the queued
        // CREATE and the direct call carry the same key.
        val idempotencyKey = UUID.randomUUID().toString()
        val dto =
                CreateProductRequestDto(
                        name = name,
                        categoryId = categoryId,
                        sku = sku,
                        barcode = barcode,
                        brand = brand,
                        unit = unit,
                        purchasePrice = purchasePrice,
                        sellingPrice = sellingPrice,
                        taxRate = taxRate,
                        minStock = minStock,
                        status = status
                )

        // 1. Generate local entity with UUID
        val localId = "prod_client_${UUID.randomUUID()}"
        // The prod_client_ prefix on localId marks a draft. updateProduct checks this prefix to
        // decide whether a server call is possible, and it leaves serverId null for such ids.
        val now = Instant.now().toString()

        // categoryName is null here because only the category ID is known locally. It is filled in
        // only when a server reply supplies the nested category.
        val localEntity =
            ProductEntity(
                id = localId,
                organizationId = organizationId,
                categoryId = categoryId,
                categoryName = null,
                name = name,
                sku = sku,
                barcode = barcode,
                brand = brand,
                unit = unit,
                purchasePrice = purchasePrice,
                sellingPrice = sellingPrice,
                taxRate = taxRate,
                minStock = minStock,
                status = status,
                createdAt = now,
                updatedAt = now
            )

        // 2. Save to Local DB instantly
        productDao.upsertProducts(listOf(localEntity))

        // This draft is what the caller receives on every path except a server-confirmed create or
        // a 4xx rejection.
        val localDomain =
            Product(
                id = localId,
                organizationId = organizationId,
                categoryId = categoryId,
                categoryName = null,
                name = name,
                sku = sku,
                barcode = barcode,
                brand = brand,
                unit = unit,
                purchasePrice = purchasePrice,
                sellingPrice = sellingPrice,
                taxRate = taxRate,
                minStock = minStock,
                status = status
            )

        // 3. Queue sync operation
        val operationId = UUID.randomUUID().toString()
        // A failure to encode or insert the queue entry is only logged. The draft row stays and
        // the network call is still made, though the operationId then matches no stored entry.
        try {
            val payloadString = json.encodeToString(CreateProductRequestDto.serializer(), dto)
            val entry = SyncQueueEntity(
                operationId = operationId,
                organizationId = organizationId,
                entityType = SyncQueueEntityType.PRODUCT,
                action = SyncQueueAction.CREATE,
                clientId = localId, // Local ID
                serverId = null,
                idempotencyKey = idempotencyKey,
                payloadJson = payloadString,
                status = SyncQueueStatus.PENDING,
                retryCount = 0,
                lastError = null,
                createdAt = System.currentTimeMillis(),
                updatedAt = System.currentTimeMillis()
            )
            syncQueueDao?.insertOperation(entry)
        } catch (e: Exception) {
            android.util.Log.e("MasterDataRepo", "Failed to enqueue product sync operation", e)
        }

        // 4. Network call
        try {
            val response =
                    masterDataApiService.createProduct(request = dto, idempotencyKey = idempotencyKey)
            // A 2xx reply with a null body falls into the else branch. Its code is not in
            // 400..499, so for example a 204 without a body returns the draft and leaves the entry
            // PENDING.
            if (response.isSuccessful && response.body() != null) {
                val resDto = response.body()!!.data
                // A reply without data keeps the draft row and leaves the queue entry PENDING.
                if (resDto != null) {
                    // If the server's organizationId is null or blank, the caller's value is used.
                    // The returned Product gets safeOrgId, while the stored row below always keeps
                    // the caller's organizationId.
                    val safeOrgId = if (resDto.organizationId.isNullOrBlank()) organizationId else resDto.organizationId
                    // On success this writes a second row keyed by the server id and then drops
                    // the draft row keyed by localId, so the product is not listed under two
                    // ids.
                    val domainProduct =
                            Product(
                                    id = resDto.id,
                                    organizationId = safeOrgId,
                                    categoryId = resDto.categoryId,
                                    categoryName = resDto.category?.name,
                                    name = resDto.name,
                                    sku = resDto.sku,
                                    barcode = resDto.barcode,
                                    brand = resDto.brand,
                                    unit = resDto.unit,
                                    purchasePrice = resDto.purchasePrice,
                                    sellingPrice = resDto.sellingPrice,
                                    taxRate = resDto.taxRate,
                                    minStock = resDto.minStock,
                                    status = resDto.status
                            )

                    // Replace local draft in DB with server generated ID
                    productDao.upsertProducts(
                            listOf(
                            ProductEntity(
                                id = resDto.id,
                                organizationId = organizationId,
                                categoryId = resDto.categoryId,
                                categoryName = resDto.category?.name,
                                name = resDto.name,
                                sku = resDto.sku,
                                barcode = resDto.barcode,
                                brand = resDto.brand,
                                unit = resDto.unit,
                                purchasePrice = resDto.purchasePrice,
                                sellingPrice = resDto.sellingPrice,
                                taxRate = resDto.taxRate,
                                minStock = resDto.minStock,
                                status = resDto.status,
                                createdAt = resDto.createdAt,
                                updatedAt = resDto.updatedAt
                            )
                        )
                    )

                    // The draft is deleted only after the server row has been upserted. An
                    // observer sees either the draft or the server row at each step, and never
                    // neither.
                    productDao.deleteProductById(localId)
                    // Update sync operation matched to this
                    syncQueueDao?.markSynced(operationId, resDto.id)

                    Result.success(domainProduct)
                } else {
                    Result.success(localDomain)
                }
            } else {
                val code = response.code()
                // The error body is read into a string once, and that string is reused for the
                // log, the queue entry and the failure message.
                val error = response.errorBody()?.string()
                android.util.Log.e("MasterDataRepo", "createProduct API failed $code: $error")
                
                // If 4xx validation error
                if (code in 400..499) {
                    // Remove local draft from UI (it failed server validation)
                    productDao.deleteProductById(localId)
                    // The entry is marked REJECTED with the raw error body as its error, which may
                    // be null if the reply had no body.
                    syncQueueDao?.markFailed(operationId, SyncQueueStatus.REJECTED, error)
                    // A null error body leaves the message as "Validation error (422): " with an
                    // empty tail.
                    Result.failure(Exception("Validation error ($code): ${error ?: ""}"))
                } else {
                    // Offline / fallback on backend downtime
                    Result.success(localDomain)
                }
            }
        } catch (e: Exception) {
            // Any exception thrown in the try block lands here. The draft is returned and the
            // queue entry is left PENDING, with no markFailed call.
            android.util.Log.w("MasterDataRepo", "createProduct network failed; saved offline: ${e.message}")
            // Return local entity gracefully
            Result.success(localDomain)
        }
    }

    override suspend fun updateProduct(
        organizationId: String,
        productId: String,
        name: String,
        categoryId: String?,
        sku: String?,
        barcode: String?,
        brand: String?,
        unit: String,
        purchasePrice: Double,
        sellingPrice: Double,
        taxRate: Double,
        minStock: Int,
        status: String
    ): Result<Product> = withContext(Dispatchers.IO) {
        // The existing row is read before the optimistic overwrite. It supplies the categoryName
        // and createdAt that are kept, and it is the snapshot restored on a 4xx.
        val oldEntity = productDao.getProductById(productId, organizationId)
        val idempotencyKey = UUID.randomUUID().toString()

        val dto = CreateProductRequestDto(
            name = name,
            categoryId = categoryId,
            sku = sku,
            barcode = barcode,
            brand = brand,
            unit = unit,
            purchasePrice = purchasePrice,
            sellingPrice = sellingPrice,
            taxRate = taxRate,
            minStock = minStock,
            status = status
        )

        val now = Instant.now().toString()
        // createdAt keeps the stored value when a row exists. It falls back to the current instant
        // when no row is found for this id and organization.
        val updatedEntity = ProductEntity(
            id = productId,
            organizationId = organizationId,
            categoryId = categoryId,
            categoryName = oldEntity?.categoryName,
            name = name,
            sku = sku,
            barcode = barcode,
            brand = brand,
            unit = unit,
            purchasePrice = purchasePrice,
            sellingPrice = sellingPrice,
            taxRate = taxRate,
            minStock = minStock,
            status = status,
            createdAt = oldEntity?.createdAt ?: now,
            updatedAt = now
        )

        // 1. Optimistic update in local DB
        productDao.upsertProducts(listOf(updatedEntity))

        val localDomain = Product(
            id = productId,
            organizationId = organizationId,
            categoryId = categoryId,
            categoryName = oldEntity?.categoryName,
            name = name,
            sku = sku,
            barcode = barcode,
            brand = brand,
            unit = unit,
            purchasePrice = purchasePrice,
            sellingPrice = sellingPrice,
            taxRate = taxRate,
            minStock = minStock,
            status = status
        )

        // 2. Queue sync operation
        val operationId = UUID.randomUUID().toString()
        // This runs before the draft check below, so editing a product that has never synced still
        // queues an UPDATE. Its serverId is null because a prod_client_ id has no server
        // counterpart.
        try {
            // The update payload reuses the create request DTO, so the queued UPDATE has the same
            // shape as a queued CREATE.
            val payloadString = json.encodeToString(CreateProductRequestDto.serializer(), dto)
            val entry = SyncQueueEntity(
                operationId = operationId,
                organizationId = organizationId,
                entityType = SyncQueueEntityType.PRODUCT,
                action = SyncQueueAction.UPDATE,
                clientId = productId,
                serverId = if (productId.startsWith("prod_client_")) null else productId,
                idempotencyKey = idempotencyKey,
                payloadJson = payloadString,
                status = SyncQueueStatus.PENDING,
                createdAt = System.currentTimeMillis(),
                updatedAt = System.currentTimeMillis()
            )
            // A null syncQueueDao skips this insert. Any exception from encoding or insertion is
            // logged, and the optimistic row stays.
            syncQueueDao?.insertOperation(entry)
        } catch (e: Exception) {
            android.util.Log.e("MasterDataRepo", "Failed to enqueue product update sync operation", e)
        }

        // 3. Network call
        if (productId.startsWith("prod_client_")) {
            // Still local draft, never synced
            return@withContext Result.success(localDomain)
        }

        try {
            // Unlike the create calls, this request sends no idempotency key. The key generated
            // above is stored only in the queue entry.
            val response = masterDataApiService.updateProduct(id = productId, request = dto)
            // As in createProduct, a 2xx reply with a null body goes to the else branch and
            // returns the optimistic product with the entry still PENDING.
            if (response.isSuccessful && response.body() != null) {
                val resDto = response.body()!!.data
                if (resDto != null) {
                    val safeOrgId = if (resDto.organizationId.isNullOrBlank()) organizationId else resDto.organizationId
                    val domainProduct = Product(
                        id = resDto.id,
                        organizationId = safeOrgId,
                        categoryId = resDto.categoryId,
                        categoryName = resDto.category?.name,
                        name = resDto.name,
                        sku = resDto.sku,
                        barcode = resDto.barcode,
                        brand = resDto.brand,
                        unit = resDto.unit,
                        purchasePrice = resDto.purchasePrice,
                        sellingPrice = resDto.sellingPrice,
                        taxRate = resDto.taxRate,
                        minStock = resDto.minStock,
                        status = resDto.status
                    )

                    // Update with actual server response
                    productDao.upsertProducts(
                        listOf(
                            ProductEntity(
                                id = resDto.id,
                                organizationId = organizationId,
                                categoryId = resDto.categoryId,
                                categoryName = resDto.category?.name,
                                name = resDto.name,
                                sku = resDto.sku,
                                barcode = resDto.barcode,
                                brand = resDto.brand,
                                unit = resDto.unit,
                                purchasePrice = resDto.purchasePrice,
                                sellingPrice = resDto.sellingPrice,
                                taxRate = resDto.taxRate,
                                minStock = resDto.minStock,
                                status = resDto.status,
                                createdAt = resDto.createdAt,
                                updatedAt = resDto.updatedAt
                            )
                        )
                    )
                    // The server row is upserted under resDto.id and the entry is marked synced
                    // with that id. No row is deleted here, unlike the create path.
                    syncQueueDao?.markSynced(operationId, resDto.id)
                    Result.success(domainProduct)
                } else {
                    Result.success(localDomain)
                }
            } else {
                val code = response.code()
                val error = response.errorBody()?.string()
                android.util.Log.e("MasterDataRepo", "updateProduct HTTP $code: $error")
                
                // If 4xx validation error
                if (code in 400..499) {
                    // The revert happens only when a row existed before the edit. If
                    // getProductById returned null, the optimistic row stays even though the
                    // server rejected it.
                    if (oldEntity != null) {
                        // Revert UI change
                        productDao.upsertProducts(listOf(oldEntity))
                    }
                    // The queue entry is marked REJECTED whether or not a revert happened.
                    syncQueueDao?.markFailed(operationId, SyncQueueStatus.REJECTED, error)
                    Result.failure(Exception("Validation error ($code): ${error ?: ""}"))
                } else {
                    // Offline / fallback on backend downtime
                    Result.success(localDomain)
                }
            }
        } catch (e: Exception) {
            // A thrown exception keeps the optimistic row and the PENDING entry, and returns the
            // local product as a success.
            android.util.Log.w("MasterDataRepo", "updateProduct network failed; saved offline: ${e.message}")
            // Return local entity gracefully
            Result.success(localDomain)
        }
    }

    // Follows createProduct: a cat_client_ draft, a queued CREATE with one idempotency key, then
    // the network call. Status is always "active"; slug stays empty and parentId null until the
    // server replies.
    override suspend fun createCategory(
        organizationId: String,
        name: String,
        description: String
    ): Result<Category> = withContext(Dispatchers.IO) {
        // The same key goes into the queue entry and the createCategory request.
        val idempotencyKey = UUID.randomUUID().toString()
        val dto = CreateCategoryRequestDto(
            name = name,
            description = description,
            status = "active"
        )

        // 1. Generate local entity with UUID
        val localId = "cat_client_${UUID.randomUUID()}"
        val now = Instant.now().toString()

        // The cat_client_ prefix marks this row as a draft. Its slug is an empty string until a
        // server row replaces it.
        val localEntity = CategoryEntity(
            id = localId,
            organizationId = organizationId,
            name = name,
            slug = "",
            description = description,
            parentId = null,
            status = "active",
            createdAt = now,
            updatedAt = now
        )

        // 2. Save to Local DB instantly
        categoryDao.upsertCategories(listOf(localEntity))

        val localDomain = Category(
            id = localId,
            organizationId = organizationId,
            name = name,
            slug = "",
            description = description,
            parentId = null,
            status = "active"
        )

        // 3. Queue sync operation
        val operationId = UUID.randomUUID().toString()
        // An encoding or insert failure is only logged, and the draft and the network call go
        // ahead.
        try {
            val payloadString = json.encodeToString(CreateCategoryRequestDto.serializer(), dto)
            val entry = SyncQueueEntity(
                operationId = operationId,
                organizationId = organizationId,
                entityType = SyncQueueEntityType.CATEGORY,
                action = SyncQueueAction.CREATE,
                clientId = localId, // Local ID
                serverId = null,
                idempotencyKey = idempotencyKey,
                payloadJson = payloadString,
                status = SyncQueueStatus.PENDING,
                retryCount = 0,
                lastError = null,
                createdAt = System.currentTimeMillis(),
                updatedAt = System.currentTimeMillis()
            )
            syncQueueDao?.insertOperation(entry)
        } catch (e: Exception) {
            android.util.Log.e("MasterDataRepo", "Failed to enqueue category sync operation", e)
        }

        // 4. Network call
        try {
            // The request sends only the DTO and the idempotency key; organizationId is not passed
            // to this call.
            val response = masterDataApiService.createCategory(request = dto, idempotencyKey = idempotencyKey)
            // A 2xx reply with a null body, or with null data, returns the draft and leaves the
            // entry PENDING.
            if (response.isSuccessful && response.body() != null) {
                val resDto = response.body()!!.data
                if (resDto != null) {
                    // A blank or null server organizationId falls back to the caller's. The stored
                    // row below uses the caller's value in every case.
                    val safeOrgId = if (resDto.organizationId.isNullOrBlank()) organizationId else resDto.organizationId
                    val domainCat = Category(
                        id = resDto.id,
                        organizationId = safeOrgId,
                        name = resDto.name,
                        slug = resDto.slug,
                        description = resDto.description,
                        parentId = resDto.parentId,
                        status = resDto.status
                    )

                    // Replace local draft in DB with server generated ID
                    categoryDao.upsertCategories(
                        listOf(
                            CategoryEntity(
                                id = resDto.id,
                                organizationId = organizationId,
                                name = resDto.name,
                                slug = resDto.slug,
                                description = resDto.description,
                                parentId = resDto.parentId,
                                status = resDto.status,
                                createdAt = resDto.createdAt,
                                updatedAt = resDto.updatedAt
                            )
                        )
                    )

                    // The server row is written first and the draft is deleted second, so
                    // observers see the category under at least one id throughout.
                    categoryDao.deleteCategoryById(localId)
                    // Update sync operation matched to this
                    syncQueueDao?.markSynced(operationId, resDto.id)

                    Result.success(domainCat)
                } else {
                    Result.success(localDomain)
                }
            } else {
                val code = response.code()
                val error = response.errorBody()?.string()
                android.util.Log.e("MasterDataRepo", "createCategory API failed $code: $error")
                
                // If 4xx validation error
                if (code in 400..499) {
                    // Remove local draft from UI (it failed server validation)
                    categoryDao.deleteCategoryById(localId)
                    syncQueueDao?.markFailed(operationId, SyncQueueStatus.REJECTED, error)
                    Result.failure(Exception("Validation error ($code): ${error ?: ""}"))
                } else {
                    // Offline / fallback on backend downtime
                    Result.success(localDomain)
                }
            }
        } catch (e: Exception) {
            // Exceptions keep the draft and the PENDING entry, and return success with the local
            // category.
            android.util.Log.w("MasterDataRepo", "createCategory network failed; saved offline: ${e.message}")
            // Return local entity gracefully
            Result.success(localDomain)
        }
    }

    // Follows createProduct with a cust_client_ draft. customerCode stays empty and branchId, avatar
    // and address null until the server replies.
    override suspend fun createCustomer(
        organizationId: String,
        name: String,
        phone: String?,
        alternatePhone: String?,
        email: String?,
        notes: String?,
        creditLimit: Double,
        openingBalance: Double
    ): Result<Customer> = withContext(Dispatchers.IO) {
        // One key is shared by the queue entry and the createCustomer request.
        val idempotencyKey = UUID.randomUUID().toString()
        val dto = CreateCustomerRequestDto(
            name = name,
            phone = phone?.takeIf { it.isNotBlank() },
            alternatePhone = alternatePhone?.takeIf { it.isNotBlank() },
            email = email?.takeIf { it.isNotBlank() },
            notes = notes?.takeIf { it.isNotBlank() },
            creditLimit = creditLimit,
            openingBalance = openingBalance,
            status = "active"
        )

        // 1. Generate local entity with UUID
        val localId = "cust_client_${UUID.randomUUID()}"
        val now = Instant.now().toString()

        // The cust_client_ prefix marks the draft. Its opening balance and credit limit are taken
        // as given, and the server reply later overwrites them.
        val localEntity = CustomerEntity(
            id = localId,
            organizationId = organizationId,
            branchId = null,
            customerCode = "",
            name = name,
            avatar = null,
            phone = phone?.takeIf { it.isNotBlank() },
            alternatePhone = alternatePhone?.takeIf { it.isNotBlank() },
            email = email?.takeIf { it.isNotBlank() },
            address = null,
            openingBalance = openingBalance,
            creditLimit = creditLimit,
            notes = notes?.takeIf { it.isNotBlank() },
            status = "active",
            createdAt = now,
            updatedAt = now
        )

        // 2. Save to Local DB instantly
        customerDao.upsertCustomers(listOf(localEntity))

        val localDomain = Customer(
            id = localId,
            organizationId = organizationId,
            branchId = null,
            customerCode = "",
            name = name,
            avatar = null,
            phone = phone?.takeIf { it.isNotBlank() },
            alternatePhone = alternatePhone?.takeIf { it.isNotBlank() },
            email = email?.takeIf { it.isNotBlank() },
            address = null,
            openingBalance = openingBalance,
            creditLimit = creditLimit,
            notes = notes?.takeIf { it.isNotBlank() },
            status = "active"
        )

        // 3. Queue sync operation
        val operationId = UUID.randomUUID().toString()
        // Enqueue failures are only logged. The draft stays and the call below still runs.
        try {
            val payloadString = json.encodeToString(CreateCustomerRequestDto.serializer(), dto)
            val entry = SyncQueueEntity(
                operationId = operationId,
                organizationId = organizationId,
                entityType = SyncQueueEntityType.CUSTOMER,
                action = SyncQueueAction.CREATE,
                clientId = localId, // Local ID
                serverId = null,
                idempotencyKey = idempotencyKey,
                payloadJson = payloadString,
                status = SyncQueueStatus.PENDING,
                retryCount = 0,
                lastError = null,
                createdAt = System.currentTimeMillis(),
                updatedAt = System.currentTimeMillis()
            )
            syncQueueDao?.insertOperation(entry)
        } catch (e: Exception) {
            android.util.Log.e("MasterDataRepo", "Failed to enqueue customer sync operation", e)
        }

        // 4. Network call
        try {
            // Unlike the category and product creates, this call passes organizationId to the API
            // together with the idempotency key.
            val response = masterDataApiService.createCustomer(
                organizationId = organizationId,
                request = dto,
                idempotencyKey = idempotencyKey
            )
            // A 2xx reply with a null body, or with null data, leaves the draft and a PENDING
            // entry, and returns the local customer.
            if (response.isSuccessful && response.body() != null) {
                val resDto = response.body()!!.data
                if (resDto != null) {
                    // The caller's organizationId stands in when the server's is null or blank,
                    // and only for the returned Customer. The stored row always uses the caller's
                    // value.
                    val safeOrgId = if (resDto.organizationId.isNullOrBlank()) organizationId else resDto.organizationId
                    val domainCustomer = Customer(
                        id = resDto.id,
                        organizationId = safeOrgId,
                        branchId = resDto.branchId,
                        customerCode = resDto.customerCode,
                        name = resDto.name,
                        avatar = resDto.avatar,
                        phone = resDto.phone,
                        alternatePhone = resDto.alternatePhone,
                        email = resDto.email,
                        address = resDto.address,
                        openingBalance = resDto.openingBalance,
                        creditLimit = resDto.creditLimit,
                        notes = resDto.notes,
                        status = resDto.status
                    )

                    // Replace local draft in DB with server generated ID
                    customerDao.upsertCustomers(
                        listOf(
                            CustomerEntity(
                                id = resDto.id,
                                organizationId = organizationId,
                                branchId = resDto.branchId,
                                customerCode = resDto.customerCode,
                                name = resDto.name,
                                avatar = resDto.avatar,
                                phone = resDto.phone,
                                alternatePhone = resDto.alternatePhone,
                                email = resDto.email,
                                address = resDto.address,
                                openingBalance = resDto.openingBalance,
                                creditLimit = resDto.creditLimit,
                                notes = resDto.notes,
                                status = resDto.status,
                                createdAt = resDto.createdAt,
                                updatedAt = resDto.updatedAt
                            )
                        )
                    )

                    // The server row is upserted before the draft is deleted, so the customer
                    // never drops out of the observed list.
                    customerDao.deleteCustomerById(localId)
                    // Update sync operation matched to this
                    syncQueueDao?.markSynced(operationId, resDto.id)

                    Result.success(domainCustomer)
                } else {
                    Result.success(localDomain)
                }
            } else {
                val code = response.code()
                val error = response.errorBody()?.string()
                android.util.Log.e("MasterDataRepo", "createCustomer API failed $code: $error")
                
                // If 4xx validation error
                if (code in 400..499) {
                    // Remove local draft from UI (it failed server validation)
                    customerDao.deleteCustomerById(localId)
                    syncQueueDao?.markFailed(operationId, SyncQueueStatus.REJECTED, error)
                    Result.failure(Exception("Validation error ($code): ${error ?: ""}"))
                } else {
                    // Offline / fallback on backend downtime
                    Result.success(localDomain)
                }
            }
        } catch (e: Exception) {
            // Exceptions return the draft as a success and leave the queue entry as it was
            // inserted.
            android.util.Log.w("MasterDataRepo", "createCustomer network failed; saved offline: ${e.message}")
            // Return local entity gracefully
            Result.success(localDomain)
        }
    }

    // It returns live server data, else the in-memory cache, else a failure: the stock is not
    // known.
    override suspend fun getInventory(
        organizationId: String,
        search: String?,
        branchId: String?
    ): Result<List<InventoryItem>> = withContext(Dispatchers.IO) {
        return@withContext try {
            // The search and branch filters go to the server. organizationId is not sent; here it
            // is only used for the local product lookup and the cache key.
            val response = masterDataApiService.getInventory(
                search = search,
                branchId = branchId
            )
            if (response.isSuccessful && response.body() != null) {
                // Build a lookup of local products by ID so we can enrich
                // inventory items that come back without populated nested objects.
                val localProductsById = try {
                    // If the local product read throws, the map is empty. Enrichment then falls
                    // through to the embedded data or the fixed defaults below.
                    productDao.getProductsList(organizationId).associateBy { it.id }
                } catch (_: Exception) { emptyMap() }

                // Each field prefers the embedded product, then the local product, then a default.
                // With no embedded product and no local row, the name becomes "Product" and the
                // unit "pcs".
                val items = response.body()!!.data.map { dto ->
                    val embedded = dto.product
                    val localProd = localProductsById[dto.productId]
                    // minStock uses embedded.minStock whenever an embedded product exists.
                    // Otherwise the elvis chain applies: dto.minQuantity converted with toInt(),
                    // then the local minStock, then 5. For example, no embedded product, a null
                    // minQuantity and no local row give 5. sellingPrice skips an embedded price of
                    // 0 or less: an embedded 0.0 with a local 12.5 gives 12.5, and no local row
                    // gives 0.0.
                    InventoryItem(
                        id = dto.id,
                        productId = dto.productId,
                        productName = embedded?.name ?: localProd?.name ?: "Product",
                        sku = embedded?.sku ?: localProd?.sku,
                        barcode = embedded?.barcode ?: localProd?.barcode,
                        branchId = dto.branchId,
                        branchName = dto.branch?.name,
                        quantity = dto.quantity,
                        unit = embedded?.unit ?: localProd?.unit ?: "pcs",
                        minStock = if (embedded != null) embedded.minStock else dto.minQuantity?.toInt() ?: localProd?.minStock ?: 5,
                        sellingPrice = if (embedded != null && embedded.sellingPrice > 0) embedded.sellingPrice else localProd?.sellingPrice ?: 0.0,
                        categoryName = embedded?.category?.name ?: localProd?.categoryName
                    )
                }
                // Only a non-empty list is cached, so an empty answer does not overwrite the last
                // known list. The cache is keyed by organization and branch, and only unsearched
                // lists are stored.
                if (items.isNotEmpty() && search.isNullOrBlank()) {
                    // The key is built the same way as in both fallbacks below, so a cache write
                    // here is found by the later reads for the same organization and branch.
                    cachedInventory["$organizationId|${branchId.orEmpty()}"] = items
                }
                // A successful reply returns the fresh items even when the list is empty, and the
                // cache is then left untouched.
                Result.success(items)
            } else {
                // Fallback: use cached inventory if available
                val cached = cachedInventory["$organizationId|${branchId.orEmpty()}"]
                // The fallback filters the cached list by name and SKU only. It does not match on
                // barcode.
                if (cached != null) {
                    val filtered = if (search.isNullOrBlank()) cached else cached.filter {
                        it.productName.contains(search, ignoreCase = true) ||
                        (it.sku?.contains(search, ignoreCase = true) == true)
                    }
                    Result.success(filtered)
                } else {
                    // With no cached list for this key, a non-2xx or body-less reply becomes a
                    // failure that carries the status code.
                    Result.failure(Exception("Failed to load inventory (${response.code()})"))
                }
            }
        } catch (e: Exception) {
            // Fallback: use cached inventory if available
            val cached = cachedInventory["$organizationId|${branchId.orEmpty()}"]
            // Exceptions use the same cache fallback as a failed reply. A search is applied
            // locally to the cached list, and with no cached list the original exception is
            // returned.
            if (cached != null) {
                val filtered = if (search.isNullOrBlank()) cached else cached.filter {
                    it.productName.contains(search, ignoreCase = true) ||
                    (it.sku?.contains(search, ignoreCase = true) == true)
                }
                Result.success(filtered)
            } else {
                Result.failure(e)
            }
        }
    }

    override suspend fun getInventoryMovements(
        organizationId: String,
        branchId: String?,
        productId: String?,
        movementType: String?
    ): Result<List<InventoryMovement>> = withContext(Dispatchers.IO) {
        return@withContext try {
            // Movements are neither cached nor stored locally, so any non-2xx reply or exception
            // becomes a failure. organizationId is not passed to this request.
            val response = masterDataApiService.getMovements(
                branchId = branchId,
                productId = productId,
                movementType = movementType
            )
            if (response.isSuccessful && response.body() != null) {
                // A missing product name becomes "Product", and the user is shown by name, or by
                // email when the name is null.
                val items = response.body()!!.data.map { dto ->
                    InventoryMovement(
                        id = dto.id,
                        productId = dto.productId,
                        productName = dto.product?.name ?: "Product",
                        branchId = dto.branchId,
                        branchName = dto.branch?.name,
                        quantity = dto.quantity,
                        movementType = dto.movementType,
                        reason = dto.reason,
                        referenceType = dto.referenceType,
                        referenceId = dto.referenceId,
                        userName = dto.user?.name ?: dto.user?.email,
                        createdAt = dto.createdAt
                    )
                }
                Result.success(items)
            } else {
                Result.failure(Exception("Failed to load movements (${response.code()})"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun adjustInventory(
        organizationId: String,
        productId: String,
        branchId: String,
        quantity: Double,
        reason: String?
    ): Result<Unit> = withContext(Dispatchers.IO) {
        return@withContext try {
            // The quantity argument is sent in the quantityDelta field of the request.
            val dto = StockAdjustRequestDto(
                productId = productId,
                branchId = branchId,
                quantityDelta = quantity,
                reason = reason
            )
            // The adjustment is online-only: there is no local write or queue entry.
            // cachedInventory keeps its old quantities until the next successful unsearched
            // getInventory for that key.
            val response = masterDataApiService.adjustInventory(dto)
            // Only the status is checked; a 2xx reply counts as success whether or not it has a
            // body.
            if (response.isSuccessful) {
                Result.success(Unit)
            } else {
                // The raw error body is the message when the reply has one. Otherwise the message
                // names the status code, for example "Stock adjustment failed (409)".
                val errorMsg = response.errorBody()?.string() ?: "Stock adjustment failed (${response.code()})"
                Result.failure(Exception(errorMsg))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun stockIn(
        organizationId: String,
        productId: String,
        branchId: String,
        quantity: Double,
        note: String?
    ): Result<Unit> = withContext(Dispatchers.IO) {
        return@withContext try {
            // The quantity goes into the DTO's quantity field unchanged, and the note is passed
            // through even when it is null.
            val dto = StockInRequestDto(
                productId = productId,
                branchId = branchId,
                quantity = quantity,
                note = note
            )
            // Like adjustInventory, this is online-only and does not update the local tables, the
            // sync queue or cachedInventory.
            val response = masterDataApiService.stockIn(dto)
            if (response.isSuccessful) {
                Result.success(Unit)
            } else {
                // The server's error text is preferred. Without a body the message falls back to
                // the status code, for example "Stock in failed (500)".
                val errorMsg = response.errorBody()?.string() ?: "Stock in failed (${response.code()})"
                Result.failure(Exception(errorMsg))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
