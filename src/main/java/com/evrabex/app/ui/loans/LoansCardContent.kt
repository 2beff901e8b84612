/*
 * Draws the body of a single loan card in Compose. The header shows the lender icon and name, the
 * installment summary, an optional next-due line and a status pill. Below it come the paid and
 * remaining totals, a progress bar and an action row, and, when expanded, the payment history. The
 * loan, flags and formatter are fixed constructor values read while composing. The MutableState
 * holders are never read here; they are only passed to action objects inside click lambdas.
 */
package com.evrabex.app.ui.loans

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evrabex.app.data.remote.api.FinanceApiService
import com.evrabex.app.data.remote.dto.BusinessLoanDto

import java.text.NumberFormat

import kotlinx.coroutines.CoroutineScope

/** Card content for one loan: summary, progress, actions and the expandable payment list. */
internal class LoansCardContent(
    private val progress: Float,
    private val loan: BusinessLoanDto,
    private val isExpanded: Boolean,
    private val fmt: NumberFormat,
    private val scope: CoroutineScope,
    private val financeApiService: FinanceApiService,
    private val payingLoan: MutableState<BusinessLoanDto?>,
    private val expandedLoanId: MutableState<String?>,
    private val orgId: String,
    private val isLoading: MutableState<Boolean>,
    private val errorMsg: MutableState<String?>,
    private val loans: MutableState<List<BusinessLoanDto>>
) {

    /**
     * Builds the whole card from the constructor values on each composition. A change in expansion
     * or progress only appears when the caller supplies a new instance with new values.
     */
    @Composable
    fun invoke(
        cardScope: ColumnScope
    ) {
        // Outer column that pads the card by 14dp and puts 8dp between the header, totals, bar,
        // action row and history.
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // SpaceBetween keeps the text column at the left and the status pill at the right.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // weight(1f) gives this column all width the pill leaves over, so a long lender
                // name wraps instead of pushing the pill off the card.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // The icon is picked by an exact, case-sensitive match: only lenderType
                        // "BANK" gets AccountBalance, and every other value gets Person.
                        Icon(
                            imageVector = if (loan.lenderType == "BANK") Icons.Default.AccountBalance else Icons.Default.Person,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = Color(0xFFB45309)
                        )
                        Text(
                            text = loan.lenderName,
                            fontWeight = FontWeight.Bold,
                            fontSize = 15.sp,
                            color = Color(0xFF111827)
                        )
                    }
                    // Combines the installment amount with a paid/total counter; e.g. 3 paid of 12
                    // renders as 3/12, and the amount uses fmt's grouping.
                    Text(
                        text = "মাসিক কিস্তি: ৳${fmt.format(loan.monthlyInstallment)} • কিস্তি ${loan.paidInstallmentsCount}/${loan.totalInstallments}",
                        fontSize = 12.sp,
                        color = Color(0xFF4B5563)
                    )
                    // The due line needs a non-null, non-blank date and status exactly "ACTIVE",
                    // so a date left on a completed loan is hidden.
                    val due = loan.nextDueDate
                    if (!due.isNullOrBlank() && loan.status == "ACTIVE") {
                        Text(
                            text = "পরবর্তী কিস্তির তারিখ: ${loan.nextDueDate}",
                            fontSize = 12.sp,
                            color = Color(0xFFD97706),
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
                // A 99dp corner radius exceeds half the pill's height, so both ends are fully
                // round. The fill has two choices: one for "COMPLETED" and one shared by every
                // other status.
                Surface(
                    shape = RoundedCornerShape(99.dp),
                    color = if (loan.status == "COMPLETED") Color(0xFFDCFCE7) else Color(0xFFFEE2E2)
                ) {
                    StatusLabelContent(loan)
                }
            }
            // Paid total at the left, remaining amount at the right, both formatted with the same
            // fmt as the header.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text(
                    text = "দিয়েছি: ৳${fmt.format(loan.totalPaid)}",
                    fontSize = 12.sp,
                    color = Color(0xFF16A34A),
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = "বাকি: ৳${fmt.format(loan.remainingAmount)}",
                    fontSize = 12.sp,
                    color = Color(0xFFDC2626),
                    fontWeight = FontWeight.Bold
                )
            }
            // The progress is given as a lambda and passed through ProgressFraction before the bar
            // reads it. The bar colour follows the same COMPLETED-or-not split as the pill.
            LinearProgressIndicator(
                progress = { ProgressFraction(progress) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .clip(RoundedCornerShape(99.dp)),
                color = if (loan.status == "COMPLETED") Color(0xFF16A34A) else Color(0xFFB45309),
                trackColor = Color(0xFFE5E7EB)
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The pay button exists only for "ACTIVE" loans; other statuses leave just the
                // expand and refresh controls.
                if (loan.status == "ACTIVE") {
                    // Each click builds a new PayLoanAction from this loan and the payingLoan
                    // holder and invokes it at once.
                    Button(
                        onClick = {
                            PayLoanAction(loan, payingLoan)()
                        },
                        modifier = Modifier.height(34.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF16A34A)),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
                    ) {
                        PayButtonLabel()
                    }
                }
                // Passes the isExpanded value captured at composition, together with the loan and
                // the expandedLoanId holder, to a new ToggleExpandAction.
                OutlinedButton(
                    onClick = {
                        ToggleExpandAction(isExpanded, loan, expandedLoanId)()
                    },
                    modifier = Modifier.height(34.dp),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp)
                ) {
                    ExpandLabelContent(isExpanded, loan)
                }
                // The weighted spacer takes all free width, pinning the refresh icon to the row's
                // right end.
                Spacer(modifier = Modifier.weight(1f))
                // Hands the coroutine scope, API service, orgId, loan and the loading, error and
                // list holders to a new RefreshLoanAction per click; these are the same holder
                // objects the caller passed in.
                IconButton(
                    onClick = {
                        RefreshLoanAction(
                           scope,
                           financeApiService,
                           orgId,
                           loan,
                           isLoading,
                           errorMsg,
                           loans
                        )()
                    },
                    modifier = Modifier.size(32.dp)
                ) {
                    RefreshIcon()
                }
            }
            // The divider and payment history appear only while this card is expanded.
            if (isExpanded) {
                HorizontalDivider(color = Color(0xFFE5E7EB))
                // With no payments, one placeholder line replaces the rows.
                if (loan.payments.isEmpty()) {
                    Text(
                        text = "এখনো কোনো কিস্তি পরিশোধ করা হয়নি।",
                        fontSize = 12.sp,
                        color = Color(0xFF6B7280)
                    )
                } else {
                    // Rows follow the order of loan.payments; nothing here sorts or filters them.
                    for (payment in loan.payments) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 2.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top
                        ) {
                            // The note suffix is added only when the note is non-blank. With
                            // method CASH and a blank note the text is the paidAt value plus
                            // "(CASH)"; with a note it also ends in " • " and the note.
                            Text(
                                text = "${payment.paidAt} (${payment.method})${
                                    if (!payment.note.isNullOrBlank()) {
                                        " • ${payment.note}"
                                    } else ""
                                }",
                                fontSize = 11.5.sp,
                                color = Color(0xFF4B5563)
                            )
                            // SpaceBetween pushes the amount to the right edge, opposite the date
                            // and method text.
                            Text(
                                text = "৳${fmt.format(payment.amount)}",
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                                color = Color(0xFF16A34A)
                            )
                        }
                    }
                }
            }
        }
    }
}
