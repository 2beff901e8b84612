package com.evrabex.app.ui.capital

/**
 * Source of introduced funds — determines the credit-side account.
 *  - OWNER / PARTNER → Owner's Equity (3000)
 *  - LOAN            → Liability (first liability account)
 */
enum class FundSource(
    val label: String,
    val descriptionPrefix: String
) {
    /**
     * isCapitalEntry recognises saved entries by these prefixes, so changing a prefix stops older
     * entries from matching.
     */
    OWNER("মালিকের নিজস্ব টাকা", "মূলধন / ফান্ড জমা"),
    PARTNER("অংশীদারের বিনিয়োগ", "মূলধন / ফান্ড জমা"),
    LOAN("ব্যাংক / ব্যক্তিগত লোন", "লোন তহবিল জমা")
}
