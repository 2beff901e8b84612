package com.evrabex.app.ui.report

/**
 * Tabs of the Financial Report screen, each with its display label.
 */
enum class FinancialReportTab(val label: String) {
    /**
     * Declaration order fixes each tab's ordinal and entries order, so reordering shifts both.
     */
    PROFIT_LOSS("লাভ-ক্ষতি"),
    PRODUCT_PROFIT("পণ্যভিত্তিক লাভ"),
    PURCHASES("ক্রয়"),
    EXPENSES("খরচ"),
    INVENTORY("স্টক"),
}
