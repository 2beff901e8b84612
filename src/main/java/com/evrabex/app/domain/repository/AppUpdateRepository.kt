/*
 * Declares one suspending update check whose successful Result may hold null.
 */
package com.evrabex.app.domain.repository

import com.evrabex.app.domain.model.AppUpdateInfo

interface AppUpdateRepository {
    suspend fun checkForUpdate(): Result<AppUpdateInfo?>
}
