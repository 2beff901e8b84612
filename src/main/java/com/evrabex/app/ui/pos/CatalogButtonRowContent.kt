/*
 * Draws the inside of a catalog button as one full-width row. The left side shows a cart icon and
 * the item count, and the right side shows the grand total and a forward arrow. Both values come
 * in through the constructor already worked out, and the total arrives as a string that is already
 * formatted.
 */
package com.evrabex.app.ui.pos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class CatalogButtonRowContent(
    private val totalItemsCount: Int,
    private val grandTotalStr: String,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // SpaceBetween pushes the two inner groups to opposite edges, and fillMaxWidth gives the
        // row the width that this spacing needs.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Icon(Icons.Default.ShoppingCart, null, tint = Color.White)
                Spacer(Modifier.width(8.dp))
                // The count goes into the label unchanged, so a zero count is shown as it is.
                Text("$totalItemsCount টি পণ্য", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 14.sp)
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // The total goes after the taka sign with no further formatting.
                Text("৳ $grandTotalStr", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                Spacer(Modifier.width(6.dp))
                Icon(Icons.AutoMirrored.Filled.ArrowForward, null, tint = Color.White)
            }
        }
    }
}
