/*
 * Draws a five-tab bottom bar whose highlight is driven entirely by the caller. BebshaBottomNavBar
 * compares currentTab with each AppNavTab value to choose a filled or outlined icon and a selected
 * flag, then hands both to the private BottomNavItem, which tints the icon and label and reports
 * taps. The bar keeps no selection state of its own. A tap only calls onTabSelected, and the
 * highlight moves only after the caller passes the new tab back in as currentTab.
 */
package com.evrabex.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Bottom navigation bar with five tabs:
 * হোম, বিক্রি (POS), ইনভেন্টরি, রিপোর্ট, মেনু.
 */
@Composable
fun BebshaBottomNavBar(
    currentTab: AppNavTab,
    onTabSelected: (AppNavTab) -> Unit,
    modifier: Modifier = Modifier
) {
    // Both tints are passed unchanged to every item, so changing either value recolours the icon
    // and label of all five tabs together.
    val activeColor = Color(0xFFD97706)
    val inactiveColor = Color(0xFF78716C)

    // Modifier order matters here. Background and border come before navigationBarsPadding, so
    // they are painted across the system navigation-bar inset too, while the inset padding and the
    // extra 6 dp top and 4 dp bottom padding only push the items up.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(Color(0xFFFCFBF9))
            .border(1.dp, Color(0xFFECE7E0))
            .navigationBarsPadding()
            .padding(top = 6.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.SpaceAround,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each item gets weight 1f, so the five tabs split the row width equally; because the
        // weights take the whole width, SpaceAround has no spare space left to distribute.
        BottomNavItem(
            label = "হোম",
            icon = if (currentTab == AppNavTab.HOME) Icons.Filled.Home else Icons.Outlined.Home,
            isSelected = currentTab == AppNavTab.HOME,
            activeColor = activeColor,
            inactiveColor = inactiveColor,
            onClick = { onTabSelected(AppNavTab.HOME) },
            modifier = Modifier.weight(1f)
        )
        BottomNavItem(
            label = "বিক্রি (POS)",
            icon = if (currentTab == AppNavTab.SALES) Icons.Filled.ShoppingCart else Icons.Outlined.ShoppingCart,
            isSelected = currentTab == AppNavTab.SALES,
            activeColor = activeColor,
            inactiveColor = inactiveColor,
            onClick = { onTabSelected(AppNavTab.SALES) },
            modifier = Modifier.weight(1f)
        )
        BottomNavItem(
            label = "ইনভেন্টরি",
            icon = if (currentTab == AppNavTab.INVENTORY) Icons.Filled.Inventory2 else Icons.Outlined.Inventory2,
            isSelected = currentTab == AppNavTab.INVENTORY,
            activeColor = activeColor,
            inactiveColor = inactiveColor,
            onClick = { onTabSelected(AppNavTab.INVENTORY) },
            modifier = Modifier.weight(1f)
        )
        BottomNavItem(
            label = "রিপোর্ট",
            icon = if (currentTab == AppNavTab.REPORTS) Icons.Filled.BarChart else Icons.Outlined.BarChart,
            isSelected = currentTab == AppNavTab.REPORTS,
            activeColor = activeColor,
            inactiveColor = inactiveColor,
            onClick = { onTabSelected(AppNavTab.REPORTS) },
            modifier = Modifier.weight(1f)
        )
        // If currentTab equals none of the five values checked here, every item draws its outlined
        // icon in the inactive tint.
        BottomNavItem(
            label = "মেনু",
            icon = if (currentTab == AppNavTab.MORE) Icons.Filled.GridView else Icons.Outlined.GridView,
            isSelected = currentTab == AppNavTab.MORE,
            activeColor = activeColor,
            inactiveColor = inactiveColor,
            onClick = { onTabSelected(AppNavTab.MORE) },
            modifier = Modifier.weight(1f)
        )
    }
}

/**
 * Renders one tab as an icon stacked over its label. isSelected alone switches the tint and font
 * weight, while the filled-or-outlined icon choice is already made by the caller.
 */
@Composable
private fun BottomNavItem(
    label: String,
    icon: ImageVector,
    isSelected: Boolean,
    activeColor: Color,
    inactiveColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // With indication = null, a tap draws no ripple or press highlight; the remembered
    // MutableInteractionSource survives recomposition. Because clickable precedes padding, the tap
    // target is the whole weighted column including its 6 dp vertical padding.
    Column(
        modifier = modifier
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick
            )
            .padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // contentDescription reuses the visible label, so accessibility services announce the same
        // text shown under the icon.
        Icon(
            imageVector = icon,
            contentDescription = label,
            modifier = Modifier.size(24.dp),
            tint = if (isSelected) activeColor else inactiveColor
        )
        // A selected tab's label changes from Medium to Bold as well as changing colour, so
        // selection is not shown by colour alone.
        Text(
            text = label,
            modifier = Modifier.padding(top = 3.dp),
            color = if (isSelected) activeColor else inactiveColor,
            fontSize = 11.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
        )
    }
}
