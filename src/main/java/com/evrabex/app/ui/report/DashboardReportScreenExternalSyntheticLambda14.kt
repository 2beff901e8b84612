/*
 * Captures a ReportViewModel, a FinanceApiService, a SecureStorage, seven no-argument callbacks,
 * one single-argument callback, a Modifier and three Ints, and replays them whenever Compose
 * invokes it with a Composer and changed flags.
 */
package com.evrabex.app.ui.report

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.evrabex.app.data.local.SecureStorage
import com.evrabex.app.data.remote.api.FinanceApiService

class DashboardReportScreenExternalSyntheticLambda14(
    val `f$0`: ReportViewModel,
    val `f$1`: FinanceApiService,
    val `f$2`: SecureStorage,
    val `f$3`: () -> Unit,
    val `f$4`: () -> Unit,
    val `f$5`: () -> Unit,
    val `f$6`: () -> Unit,
    val `f$7`: () -> Unit,
    val `f$8`: () -> Unit,
    val `f$9`: () -> Unit,
    val `f$10`: Function1<*, Unit>,
    val `f$11`: Modifier,
    val `f$12`: Int,
    val `f$13`: Int,
    val `f$14`: Int
) : Function2<Composer, Int, Any?> {

    /**
     * Forwards all fifteen fields in declaration order, then composer and changed, to
     * DashboardReportScreen$lambda$14 and returns its result.
     */
    override fun invoke(composer: Composer, changed: Int): Any? {
        return `DashboardReportScreen$lambda$14`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, composer, changed)
    }
}
