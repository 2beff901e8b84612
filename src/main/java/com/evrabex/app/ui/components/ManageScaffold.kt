/*
 * Shared frame for the management screens, built on a Material 3 Scaffold. The caller owns the
 * message: this composable only shows it in a snackbar and reports back once it has gone, so the
 * caller can clear it.
 */
package com.evrabex.app.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

/**
 * Scaffold of the management screens: a top bar with back, title and actions, an optional FAB,
 * and a snackbar that shows a one-shot message and then calls onMessageConsumed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ManageScaffold(
    title: String,
    onNavigateBack: () -> Unit,
    modifier: Modifier = Modifier,
    message: String? = null,
    onMessageConsumed: () -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {},
    floatingActionButton: @Composable () -> Unit = {},
    content: @Composable (PaddingValues) -> Unit,
) {
    // The host is remembered so that it survives recompositions and a snackbar in progress is not
    // lost.
    val snackbarHostState = remember { SnackbarHostState() }
    // The effect is keyed on message. A new non-null value restarts it and cancels any snackbar
    // still showing, while setting the same value again does not show it a second time.
    LaunchedEffect(message) {
        if (message != null) {
            snackbarHostState.showSnackbar(message)
            // showSnackbar suspends until the snackbar is dismissed or times out, so the consume
            // callback runs only after it has gone. If the effect is cancelled first, the callback
            // is not called.
            onMessageConsumed()
        }
    }
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = actions,
            )
        },
        floatingActionButton = floatingActionButton,
        snackbarHost = { SnackbarHost(snackbarHostState) },
        content = content,
    )
}
