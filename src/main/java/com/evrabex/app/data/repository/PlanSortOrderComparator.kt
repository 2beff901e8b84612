/*
 * Orders plan records ascending by sortOrder, so lower values come first in sorted lists.
 */
package com.evrabex.app.data.repository

import com.evrabex.app.data.remote.dto.PlanRecordDto

internal class PlanSortOrderComparator : Comparator<PlanRecordDto> {
    override fun compare(a: PlanRecordDto, b: PlanRecordDto): Int =
        compareValues(a.sortOrder, b.sortOrder)
}
