/*
 * Converts each emitted list of customer entities into domain customers and forwards it
 * downstream. Client-created records that duplicate a server record by phone or normalized name
 * are removed first.
 */
package com.evrabex.app.data.repository

import com.evrabex.app.data.local.entity.CustomerEntity
import com.evrabex.app.domain.model.Customer
import kotlinx.coroutines.flow.FlowCollector

class ObserveCustomersCollector(private val collector: FlowCollector<List<Customer>>) : FlowCollector<List<CustomerEntity>> {
    override suspend fun emit(value: List<CustomerEntity>) {
        // Client-created customers are dropped when a server customer has the same phone or name
        val serverPhones = value.filter { !it.id.startsWith("cust_client_") && !it.phone.isNullOrBlank() }.mapNotNull { it.phone }.toSet()
        // A server customer is one whose id lacks the "cust_client_" prefix. Names are trimmed and
        // lowercased so that case and surrounding spaces are ignored.
        val serverNames = value.filter { !it.id.startsWith("cust_client_") }.map { it.name.trim().lowercase() }.toSet()
        
        val uniqueList = value.filter { entity ->
            if (!entity.id.startsWith("cust_client_")) return@filter true
            // A client customer with a null or blank phone can only be dropped by a name match.
            // For example, a client "Ali" with no phone stays unless a server customer named " ali
            // " exists.
            val isDuplicatePhone = !entity.phone.isNullOrBlank() && serverPhones.contains(entity.phone)
            val isDuplicateName = serverNames.contains(entity.name.trim().lowercase())
            !isDuplicatePhone && !isDuplicateName
        }.map { entity ->
            Customer(
                id = entity.id,
                organizationId = entity.organizationId,
                branchId = entity.branchId,
                customerCode = entity.customerCode,
                name = entity.name,
                avatar = entity.avatar,
                phone = entity.phone,
                alternatePhone = entity.alternatePhone,
                email = entity.email,
                address = entity.address,
                openingBalance = entity.openingBalance,
                creditLimit = entity.creditLimit,
                notes = entity.notes,
                status = entity.status
            )
        }
        // One list is emitted per upstream emission, in input order.
        collector.emit(uniqueList)
    }
}
