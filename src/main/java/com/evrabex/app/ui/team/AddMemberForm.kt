/*
 * Holds the values typed while adding a team member; roleId stays null until a role is picked.
 */
package com.evrabex.app.ui.team

data class AddMemberForm(
    val email: String = "",
    val name: String = "",
    val roleId: String? = null
)
