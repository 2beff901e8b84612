/*
 * Keeps all loan state in remembered MutableState objects inside LoansScreen and calls
 * FinanceApiService directly. The organization id is read once from SecureStorage. A
 * LaunchedEffect does the first load, and refresh, retry and every successful create or payment
 * run the same loadLoans against the shared state. The two dialogs build request DTOs and hand
 * them back together with their own error and saving states. The screen's coroutine can then drive
 * the dialog's spinner and show its failure, while a success closes the dialog, sets the scaffold
 * message and reloads.
 */
package com.evrabex.app.ui.loans

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evrabex.app.data.local.SecureStorage
import com.evrabex.app.data.remote.api.FinanceApiService
import com.evrabex.app.data.remote.dto.BusinessLoanDto
import com.evrabex.app.data.remote.dto.CreateLoanRequestDto
import com.evrabex.app.data.remote.dto.RecordLoanPaymentRequestDto
import com.evrabex.app.domain.model.AppPaymentMethod
import com.evrabex.app.ui.components.ChoiceChips
import com.evrabex.app.ui.components.FormField
import com.evrabex.app.ui.components.ManageScaffold
import com.evrabex.app.ui.components.ScreenStateBox
import com.evrabex.app.ui.theme.errorRed
import java.text.NumberFormat
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Business loans (ঋণ): the list (GET O/loans), taking a new loan, paying an installment, each
 * card's payment list and refresh. Works on the finance API directly, without a ViewModel.
 */
@Composable
fun LoansScreen(
    financeApiService: FinanceApiService,
    secureStorage: SecureStorage,
    onBack: () -> Unit
) {
    // The id is remembered without a key, so it is read once while the screen stays in
    // composition; a later change of active organization is not seen here.
    val orgId = remember { secureStorage.getActiveOrganizationId().orEmpty() }
    val scope = rememberCoroutineScope()
    // US grouping formats the remaining amount, e.g. 150000 as 150,000.
    val fmt = remember { NumberFormat.getNumberInstance(Locale.US) }
    // These are kept as MutableState objects, not delegated vars, because loadLoans and the card
    // content receive them and write through them.
    val loans = remember { mutableStateOf<List<BusinessLoanDto>>(emptyList()) }
    val isLoading = remember { mutableStateOf(true) }
    val errorMsg = remember { mutableStateOf<String?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val payingLoan = remember { mutableStateOf<BusinessLoanDto?>(null) }
    // A single id means at most one card is expanded at a time.
    val expandedLoanId = remember { mutableStateOf<String?>(null) }
    // showCreate is a delegated var because only this function reads and writes it.
    var showCreate by remember { mutableStateOf(false) }

    // Runs when the screen enters composition; because orgId never changes here, it runs only
    // once.
    LaunchedEffect(orgId) { loadLoans(financeApiService, orgId, isLoading, errorMsg, loans) }

    ManageScaffold(
        title = "ঋণ",
        onNavigateBack = onBack,
        message = message.value,
        onMessageConsumed = { message.value = null },
        actions = {
            IconButton(onClick = { scope.launch { loadLoans(financeApiService, orgId, isLoading, errorMsg, loans) } }) {
                Icon(Icons.Filled.Refresh, contentDescription = "সব রিফ্রেশ")
            }
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { showCreate = true }) { Icon(Icons.Filled.Add, contentDescription = "ঋণ যোগ করুন") }
        }
    ) { padding ->
        ScreenStateBox(
            isLoading = isLoading.value,
            errorMessage = errorMsg.value,
            isEmpty = loans.value.isEmpty(),
            emptyMessage = "কোনো ঋণ নেই। + চেপে যোগ করুন।",
            contentPadding = padding,
            onRetry = { scope.launch { loadLoans(financeApiService, orgId, isLoading, errorMsg, loans) } }
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                items(loans.value, key = { it.id }) { loan ->
                    val progress = if (loan.totalPayable > 0) (loan.totalPaid / loan.totalPayable).toFloat() else 0f
                    Card(modifier = Modifier.fillMaxWidth()) {
                        // LoansCardContent returns a lambda that is invoked with the card's
                        // ColumnScope as receiver; it gets the shared states and the scope, so it
                        // can read and write them.
                        LoansCardContent(
                            progress, loan, expandedLoanId.value == loan.id, fmt, scope, financeApiService,
                            payingLoan, expandedLoanId, orgId, isLoading, errorMsg, loans
                        ).invoke(this)
                    }
                }
            }
        }
    }

    if (showCreate) {
        CreateLoanDialog(
            onDismiss = { showCreate = false },
            onSave = { request, error, saving ->
                scope.launch {
                    // saving is raised before the call and lowered after either outcome, which
                    // keeps the dialog's save button disabled while the request runs.
                    saving.value = true
                    try {
                        val res = financeApiService.createLoan(orgId, request)
                        if (res.isSuccessful) {
                            // On success the dialog closes first, the message is set, and the list
                            // reloads through the shared loading state.
                            showCreate = false
                            message.value = "ঋণ যোগ হয়েছে"
                            loadLoans(financeApiService, orgId, isLoading, errorMsg, loans)
                        } else {
                            // A non-2xx response keeps the dialog open and shows the HTTP status
                            // code in its error text, e.g. (422).
                            error.value = "ঋণ যোগ করা যায়নি (${res.code()})"
                        }
                    } catch (e: Exception) {
                        // A thrown exception also keeps the dialog open, with the exception's
                        // message as the error.
                        error.value = e.message
                    }
                    // This runs after both branches because every exception is caught above.
                    saving.value = false
                }
            }
        )
    }

    // The dialog exists while payingLoan holds a loan; cancel and a successful payment both close
    // it by clearing that state.
    payingLoan.value?.let { loan ->
        PayInstallmentDialog(
            loan = loan,
            fmt = fmt,
            onDismiss = { payingLoan.value = null },
            onPay = { request, error, saving ->
                scope.launch {
                    saving.value = true
                    try {
                        // The payment is posted under the loan's own id, captured when the dialog
                        // was opened.
                        val res = financeApiService.recordLoanPayment(orgId, loan.id, request)
                        if (res.isSuccessful) {
                            payingLoan.value = null
                            message.value = "কিস্তি পরিশোধ হয়েছে"
                            loadLoans(financeApiService, orgId, isLoading, errorMsg, loans)
                        } else {
                            error.value = "কিস্তি পরিশোধ করা যায়নি (${res.code()})"
                        }
                    } catch (e: Exception) {
                        error.value = e.message
                    }
                    saving.value = false
                }
            }
        )
    }
}

/** Loads the organization's loans into the shared list state; failures land in errorMsg. */
internal suspend fun loadLoans(
    financeApiService: FinanceApiService,
    orgId: String,
    isLoading: MutableState<Boolean>,
    errorMsg: MutableState<String?>,
    loans: MutableState<List<BusinessLoanDto>>
) {
    // Resetting before the call makes a retry hide the old error and show the loading state.
    isLoading.value = true
    errorMsg.value = null
    try {
        val res = financeApiService.getLoans(orgId)
        if (res.isSuccessful) {
            // A successful response with no body or no data yields an empty list, which shows the
            // empty message.
            loans.value = res.body()?.data ?: emptyList()
        } else {
            // On an error status the previous list is kept and only errorMsg is set.
            errorMsg.value = "ঋণের তালিকা আনা যায়নি (${res.code()})"
        }
    } catch (e: Exception) {
        // Falls back to a fixed text when the exception has no message.
        errorMsg.value = e.message ?: "ঋণের তালিকা আনা যায়নি"
    }
    // This is reached on every path because exceptions are caught, so loading never stays on after
    // a failure.
    isLoading.value = false
}

@Composable
private fun CreateLoanDialog(
    onDismiss: () -> Unit,
    onSave: (CreateLoanRequestDto, MutableState<String?>, MutableState<Boolean>) -> Unit
) {
    // Defaults: lender type BANK, 12 installments, the loan taken today and the first installment
    // one month on, both as ISO yyyy-mm-dd from LocalDate.toString.
    var lenderType by remember { mutableStateOf("BANK") }
    var lenderName by remember { mutableStateOf("") }
    var lenderPhone by remember { mutableStateOf("") }
    var principal by remember { mutableStateOf("") }
    var interestRate by remember { mutableStateOf("") }
    var installments by remember { mutableStateOf("12") }
    var takenDate by remember { mutableStateOf(LocalDate.now().toString()) }
    var firstInstallmentDate by remember { mutableStateOf(LocalDate.now().plusMonths(1).toString()) }
    var notes by remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }

    // These values are recomputed from the text on each recomposition, and unparseable text counts
    // as 0. Interest is a flat share of principal: 100000 at 10% over 12 installments gives a
    // total of 110000 and 9166.666… per month.
    val principalValue = principal.toDoubleOrNull() ?: 0.0
    val rateValue = interestRate.toDoubleOrNull() ?: 0.0
    val count = installments.toIntOrNull() ?: 0
    val totalPayable = principalValue + principalValue * rateValue / 100
    val monthly = if (count > 0) totalPayable / count else 0.0

    // Outside taps are ignored while saving, so a save in flight keeps its dialog.
    AlertDialog(
        onDismissRequest = { if (!saving.value) onDismiss() },
        title = { Text("নতুন ঋণ") },
        confirmButton = {
            TextButton(
                onClick = {
                    error.value = null
                    onSave(
                        CreateLoanRequestDto(
                            lenderType = lenderType,
                            lenderName = lenderName.trim(),
                            lenderPhone = lenderPhone.trim().ifBlank { null },
                            principalAmount = principalValue,
                            interestRate = rateValue,
                            totalPayable = totalPayable,
                            totalInstallments = count,
                            monthlyInstallment = monthly,
                            takenDate = takenDate.trim(),
                            firstInstallmentDate = firstInstallmentDate.trim(),
                            notes = notes.trim().ifBlank { null }
                        ),
                        error, saving
                    )
                },
                enabled = !saving.value && lenderName.isNotBlank() && principalValue > 0 && count > 0
            ) { Text(if (saving.value) "সেভ হচ্ছে…" else "সেভ") }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !saving.value) { Text("বাতিল") } },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                ChoiceChips(
                    options = listOf("BANK", "PERSON"),
                    selected = lenderType,
                    label = { if (it == "BANK") "ব্যাংক" else "ব্যক্তি" },
                    onSelect = { lenderType = it }
                )
                FormField(lenderName, { lenderName = it }, "ঋণদাতার নাম *")
                FormField(lenderPhone, { lenderPhone = it }, "ফোন")
                FormField(principal, { principal = it }, "মূল টাকা *", numeric = true)
                FormField(interestRate, { interestRate = it }, "সুদের হার (%)", numeric = true)
                FormField(installments, { installments = it }, "কিস্তির সংখ্যা *", numeric = true)
                FormField(takenDate, { takenDate = it }, "ঋণ নেওয়ার তারিখ (yyyy-mm-dd)")
                FormField(firstInstallmentDate, { firstInstallmentDate = it }, "প্রথম কিস্তির তারিখ (yyyy-mm-dd)")
                FormField(notes, { notes = it }, "নোট")
                // The preview rounds to two decimals; String.format follows the device's default
                // locale.
                Text(
                    "মোট পরিশোধযোগ্য: ৳${"%.2f".format(totalPayable)} • মাসিক কিস্তি: ৳${"%.2f".format(monthly)}",
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
                error.value?.let { Text(it, color = errorRed, fontSize = 13.sp) }
            }
        }
    )
}

@Composable
private fun PayInstallmentDialog(
    loan: BusinessLoanDto,
    fmt: NumberFormat,
    onDismiss: () -> Unit,
    onPay: (RecordLoanPaymentRequestDto, MutableState<String?>, MutableState<Boolean>) -> Unit
) {
    // Form state is keyed on loan.id, so opening a different loan resets it. The amount starts at
    // the lesser of the monthly installment and the remaining amount, e.g. a 9166.67 installment
    // with 5000 left gives 5000. stripTrailingZeros with toPlainString turns 5000.0 into "5000"
    // rather than "5000.0" or "5E+3".
    var amount by remember(loan.id) {
        mutableStateOf(minOf(loan.monthlyInstallment, loan.remainingAmount).toBigDecimal().stripTrailingZeros().toPlainString())
    }
    var paidAt by remember(loan.id) { mutableStateOf(LocalDate.now().toString()) }
    var method by remember(loan.id) { mutableStateOf(AppPaymentMethod.CASH) }
    var note by remember(loan.id) { mutableStateOf("") }
    val error = remember(loan.id) { mutableStateOf<String?>(null) }
    val saving = remember(loan.id) { mutableStateOf(false) }
    // Unparseable text counts as 0, which keeps the pay button disabled.
    val amountValue = amount.toDoubleOrNull() ?: 0.0

    AlertDialog(
        onDismissRequest = { if (!saving.value) onDismiss() },
        title = { Text("কিস্তি পরিশোধ — ${loan.lenderName}") },
        confirmButton = {
            TextButton(
                onClick = {
                    error.value = null
                    onPay(RecordLoanPaymentRequestDto(amountValue, paidAt.trim(), method.apiValue, note.trim().ifBlank { null }), error, saving)
                },
                enabled = !saving.value && amountValue > 0
            ) { Text(if (saving.value) "সেভ হচ্ছে…" else "পরিশোধ করুন") }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !saving.value) { Text("বাতিল") } },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // This uses the screen's US-grouped formatter rather than String.format.
                Text("বাকি: ৳${fmt.format(loan.remainingAmount)}", fontSize = 13.sp)
                FormField(amount, { amount = it }, "টাকার পরিমাণ *", numeric = true)
                FormField(paidAt, { paidAt = it }, "তারিখ (yyyy-mm-dd)")
                // One chip per AppPaymentMethod entry, with CASH preselected by the state above.
                ChoiceChips(
                    options = AppPaymentMethod.entries,
                    selected = method,
                    label = { it.displayName },
                    onSelect = { method = it }
                )
                FormField(note, { note = it }, "নোট")
                error.value?.let { Text(it, color = errorRed, fontSize = 13.sp) }
            }
        }
    )
}
