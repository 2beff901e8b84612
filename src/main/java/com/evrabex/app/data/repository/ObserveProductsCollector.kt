/*
 * Turns each emitted list of product entities into domain products for a downstream collector.
 * Local entries whose id starts with "prod_client_" are dropped once a server entry shares their
 * SKU, barcode or name. The order of the remaining entries is kept.
 */
package com.evrabex.app.data.repository

import com.evrabex.app.data.local.entity.ProductEntity
import com.evrabex.app.domain.model.Product
import kotlinx.coroutines.flow.FlowCollector

class ObserveProductsCollector(private val downstream: FlowCollector<List<Product>>) : FlowCollector<List<ProductEntity>> {
    override suspend fun emit(value: List<ProductEntity>) {
        // Exclude optimistic local products that already have a matching SKU, barcode or name in the server products list
        val serverSkus = value.filter { !it.id.startsWith("prod_client_") && !it.sku.isNullOrBlank() }.mapNotNull { it.sku }.toSet()
        val serverBarcodes = value.filter { !it.id.startsWith("prod_client_") && !it.barcode.isNullOrBlank() }.mapNotNull { it.barcode }.toSet()
        // Names are trimmed and lowercased before comparison, so a local "Milk " matches a server
        // "milk". Unlike SKU and barcode, blank names are not excluded from the set.
        val serverNames = value.filter { !it.id.startsWith("prod_client_") }.map { it.name.trim().lowercase() }.toSet()

        val deduplicated = value.filter { entity ->
            if (entity.id.startsWith("prod_client_")) {
                // The blank check stops a null or empty SKU from ever counting as a match. The
                // same holds for the barcode below.
                val matchesSku = !entity.sku.isNullOrBlank() && entity.sku in serverSkus
                val matchesBarcode = !entity.barcode.isNullOrBlank() && entity.barcode in serverBarcodes
                val matchesName = entity.name.trim().lowercase() in serverNames
                // A single match on any one of the three keys is enough to drop the local entry.
                !matchesSku && !matchesBarcode && !matchesName
            } else {
                true // Keep server products always
            }
        }

        // There is exactly one downstream emission per upstream list, even when the filtered list
        // is empty.
        downstream.emit(
            deduplicated.map { entity ->
                Product(
                    entity.id,
                    entity.organizationId,
                    entity.categoryId,
                    entity.categoryName,
                    entity.name,
                    entity.sku,
                    entity.barcode,
                    entity.brand,
                    entity.unit,
                    entity.purchasePrice,
                    entity.sellingPrice,
                    entity.taxRate,
                    entity.minStock,
                    entity.status
                )
            }
        )
    }
}
