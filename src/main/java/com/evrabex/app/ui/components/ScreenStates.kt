/*
 * Shared placeholders for list screens. ScreenStateBox picks one of loading, error, empty or
 * content, and the other composables are the pieces that it and the screens draw. Each one fills
 * the space it is given and centres its message.
 */
package com.evrabex.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shows, in this order of precedence, a loading spinner, the error with a retry button, the empty
 * message, or the content.
 */
@Composable
fun ScreenStateBox(
    isLoading: Boolean,
    errorMessage: String?,
    isEmpty: Boolean,
    emptyMessage: String,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    onRetry: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // Padding is applied inside fillMaxSize, so every state view is laid out within the padded
    // area.
    Box(modifier = modifier.fillMaxSize().padding(contentPadding)) {
        // The branches are checked from top to bottom, so loading hides an error and an error
        // hides emptiness. For example, isLoading true together with an error message still shows
        // only the spinner.
        when {
            isLoading -> FullScreenLoading()
            errorMessage != null -> Column(
                modifier = Modifier.align(Alignment.Center).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(errorMessage, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
                // Without an onRetry, the error is shown with no button.
                if (onRetry != null) {
                    OutlinedButton(onClick = onRetry) { Text("আবার চেষ্টা করুন") }
                }
            }
            // This branch is reached only when the box is neither loading nor showing an error.
            // Content is composed only when isEmpty is false.
            isEmpty -> EmptyStateView(message = emptyMessage)
            else -> content()
        }
    }
}

/** A centred progress indicator filling the available space. */
@Composable
fun FullScreenLoading(modifier: Modifier = Modifier) {
    // The spinner takes the whole of whatever space the parent gives; inside ScreenStateBox that
    // is the padded box.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

/** An error message on a tinted strip. */
@Composable
fun ErrorBanner(message: String, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.errorContainer,
        contentColor = MaterialTheme.colorScheme.onErrorContainer,
        shape = MaterialTheme.shapes.small,
    ) {
        Text(message, modifier = Modifier.padding(12.dp), fontSize = 13.sp)
    }
}

/** A centred message for a list with nothing in it. */
@Composable
fun EmptyStateView(message: String, modifier: Modifier = Modifier) {
    Box(modifier = modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Text(
            message,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}
