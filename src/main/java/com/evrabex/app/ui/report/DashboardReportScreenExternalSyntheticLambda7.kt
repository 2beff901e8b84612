/*
 * Captures two Strings, two Booleans, a Long and two Ints, and when invoked with a Composer and
 * changed flags forwards them in order to FinancialAlertCard$lambda$7, returning its result.
 */
package com.evrabex.app.ui.report

import androidx.compose.runtime.Composer

class DashboardReportScreenExternalSyntheticLambda7(
    val `f$0`: String,
    val `f$1`: String,
    val `f$2`: Boolean,
    val `f$3`: Boolean,
    val `f$4`: Long,
    val `f$5`: Int,
    val `f$6`: Int
) : Function2<Composer, Int, Any?> {

    override fun invoke(composer: Composer, changed: Int): Any? {
        return `FinancialAlertCard$lambda$7`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, composer, changed)
    }
}
