package com.evrabex.app.ui.capital

/** Where the introduced funds were deposited. */
enum class FundMethod(val label: String) {
    /**
     * Labels are display text only. Account selection keys on the constant.
     */
    CASH("নগদ"),
    BANK("ব্যাংক")
}
