/*
 * Four payment methods, with CREDIT listed alongside CASH, CARD and MOBILE_BANKING.
 */
package com.evrabex.app.domain.model

enum class PaymentOption {
    CASH,
    CARD,
    MOBILE_BANKING,
    CREDIT
}
