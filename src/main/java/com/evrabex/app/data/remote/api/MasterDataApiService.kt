/*
 * Defines the Retrofit calls for categories, products, customers and inventory stock. Only the
 * customer paths include organizations/{organizationId}; the category, product and inventory paths
 * name no organization in the URL. Every call returns Response, so error statuses arrive as
 * values. Null query or header arguments are left out of the request.
 */
package com.evrabex.app.data.remote.api

import com.evrabex.app.data.remote.dto.CategoryEnvelopeDto
import com.evrabex.app.data.remote.dto.CategoryPageEnvelope
import com.evrabex.app.data.remote.dto.CreateCategoryRequestDto
import com.evrabex.app.data.remote.dto.CreateCustomerRequestDto
import com.evrabex.app.data.remote.dto.CreateProductRequestDto
import com.evrabex.app.data.remote.dto.CustomerCreateResponseDto
import com.evrabex.app.data.remote.dto.CustomerPageEnvelope
import com.evrabex.app.data.remote.dto.InventoryItemDto
import com.evrabex.app.data.remote.dto.InventoryMovementDto
import com.evrabex.app.data.remote.dto.PageDto
import com.evrabex.app.data.remote.dto.ProductEnvelopeDto
import com.evrabex.app.data.remote.dto.ProductPageEnvelope
import com.evrabex.app.data.remote.dto.StockAdjustRequestDto
import com.evrabex.app.data.remote.dto.StockInRequestDto
import com.evrabex.app.data.remote.dto.UpdateCustomerRequestDto
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface MasterDataApiService {

    /**
     * Lists default to page 1 with 50 items, and a null search sends no search filter.
     */
    @GET("categories")
    suspend fun getCategories(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 50,
        @Query("search") search: String? = null,
    ): Response<CategoryPageEnvelope>

    /**
     * The create calls accept an optional Idempotency-Key header, and passing null omits it, so
     * the caller must supply a key for one to be sent.
     */
    @POST("categories")
    suspend fun createCategory(
        @Body request: CreateCategoryRequestDto,
        @Header("Idempotency-Key") idempotencyKey: String? = null,
    ): Response<CategoryEnvelopeDto>

    @GET("products")
    suspend fun getProducts(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 50,
        @Query("search") search: String? = null,
        @Query("categoryId") categoryId: String? = null,
    ): Response<ProductPageEnvelope>

    @POST("products")
    suspend fun createProduct(
        @Body request: CreateProductRequestDto,
        @Header("Idempotency-Key") idempotencyKey: String? = null,
    ): Response<ProductEnvelopeDto>

    /**
     * Updates reuse CreateProductRequestDto as the PATCH body, so every field that DTO serializes
     * is sent on each update.
     */
    @PATCH("products/{id}")
    suspend fun updateProduct(
        @Path("id") id: String,
        @Body request: CreateProductRequestDto,
    ): Response<ProductEnvelopeDto>

    @GET("organizations/{organizationId}/customers")
    suspend fun getCustomers(
        @Path("organizationId") organizationId: String,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 50,
        @Query("search") search: String? = null,
    ): Response<CustomerPageEnvelope>

    @POST("organizations/{organizationId}/customers")
    suspend fun createCustomer(
        @Path("organizationId") organizationId: String,
        @Body request: CreateCustomerRequestDto,
        @Header("Idempotency-Key") idempotencyKey: String? = null,
    ): Response<CustomerCreateResponseDto>

    /**
     * Creating and updating a customer both decode CustomerCreateResponseDto; the update takes a
     * separate UpdateCustomerRequestDto body and has no Idempotency-Key.
     */
    @PATCH("organizations/{organizationId}/customers/{customerId}")
    suspend fun updateCustomer(
        @Path("organizationId") organizationId: String,
        @Path("customerId") customerId: String,
        @Body request: UpdateCustomerRequestDto,
    ): Response<CustomerCreateResponseDto>

    /**
     * Inventory and movements decode a generic PageDto, rather than the named page envelopes used
     * by the category, product and customer lists.
     */
    @GET("inventory")
    suspend fun getInventory(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 50,
        @Query("search") search: String? = null,
        @Query("branchId") branchId: String? = null,
    ): Response<PageDto<InventoryItemDto>>

    /**
     * All four filters are optional; for example, setting productId and movementType with branchId
     * null sends only those two filters.
     */
    @GET("inventory/movements")
    suspend fun getMovements(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 50,
        @Query("branchId") branchId: String? = null,
        @Query("productId") productId: String? = null,
        @Query("movementType") movementType: String? = null,
    ): Response<PageDto<InventoryMovementDto>>

    /**
     * Stock-in and adjust return the raw OkHttp ResponseBody unparsed, and the caller must read or
     * close it to release the connection.
     */
    @POST("inventory/stock-in")
    suspend fun stockIn(@Body request: StockInRequestDto): Response<ResponseBody>

    @POST("inventory/adjust")
    suspend fun adjustInventory(@Body request: StockAdjustRequestDto): Response<ResponseBody>
}
