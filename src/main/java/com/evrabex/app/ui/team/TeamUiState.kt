/*
 * State for the team screen: the loaded members and roles, loading and adding flags, general
 * messages, and an optional add form with its own error text.
 */
package com.evrabex.app.ui.team

import com.evrabex.app.domain.model.Member
import com.evrabex.app.domain.model.RoleItem

data class TeamUiState(
    val isLoading: Boolean = false,
    val members: List<Member> = emptyList(),
    val roles: List<RoleItem> = emptyList(),
    val errorMessage: String? = null,
    val message: String? = null,
    val addForm: AddMemberForm? = null,
    val addError: String? = null,
    val isAdding: Boolean = false
)
