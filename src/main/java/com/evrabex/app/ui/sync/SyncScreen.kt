package com.evrabex.app.ui.sync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evrabex.app.data.local.entity.SyncQueueStatus
import com.evrabex.app.domain.model.SyncQueueItem
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Offline sync: the status, the queue of pending operations, sync now, and retry for a failed
 * item.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SyncScreen(
    vm: SyncViewModel,
    onBack: () -> Unit,
) {
    val ui by vm.uiState.collectAsStateWithLifecycle()
    val status by vm.syncStatus.collectAsStateWithLifecycle()
    val queue by vm.queueItems.collectAsStateWithLifecycle()
    val syncing = ui.isSyncing || status.isSyncing

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("সিঙ্ক") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "ফিরে যান")
                    }
                },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("সিঙ্ক অবস্থা", fontWeight = FontWeight.SemiBold)
                        Text("অপেক্ষমাণ: ${status.pendingCount}")
                        Text(
                            "শেষ সিঙ্ক: " + if (status.lastSyncTimestamp > 0) {
                                SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(status.lastSyncTimestamp))
                            } else "এখনো হয়নি"
                        )
                        status.lastDownloadCursor?.let { Text("ডাউনলোড কার্সর: $it", fontSize = 12.sp) }
                        status.lastError?.let { Text("শেষ ত্রুটি: $it", color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
                    }
                }
            }
            item {
                Button(onClick = vm::triggerSyncNow, enabled = !syncing, modifier = Modifier.fillMaxWidth()) {
                    if (syncing) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    else Text("এখনই সিঙ্ক করুন")
                }
            }
            if (ui.errorMessage != null || ui.infoMessage != null) {
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            ui.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                            ui.infoMessage?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
                        }
                        TextButton(onClick = vm::clearMessages) { Text("ঠিক আছে") }
                    }
                }
            }
            item { Text("সিঙ্ক কিউ (${queue.size})", fontWeight = FontWeight.SemiBold) }
            if (queue.isEmpty()) {
                item { Text("কিউতে কিছু নেই", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
            items(queue, key = { it.operationId }) { item ->
                SyncQueueRow(item = item, onRetry = { vm.retryQueueItem(item.operationId) })
            }
        }
    }
}

@Composable
private fun SyncQueueRow(item: SyncQueueItem, onRetry: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("${item.entityType} · ${item.action}", fontWeight = FontWeight.Medium)
                Text("${item.status} · চেষ্টা ${item.retryCount}", fontSize = 12.sp)
                item.lastError?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
            }
            if (item.status == SyncQueueStatus.CONFLICT || item.status == SyncQueueStatus.REJECTED) {
                OutlinedButton(onClick = onRetry) { Text("আবার চেষ্টা") }
            }
        }
    }
}
