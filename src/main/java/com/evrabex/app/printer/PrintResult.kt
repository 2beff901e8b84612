package com.evrabex.app.printer

/**
 * প্রিন্ট অপারেশনের ফলাফল — সফল, ব্যর্থ, বা পারমিশন রিকোয়ার্ড।
 */
sealed class PrintResult {
    /** প্রিন্ট সফল হয়েছে */
    data object Success : PrintResult()

    /** ব্লুটুথ পারমিশন দেওয়া নেই — এই permission গুলো রিকোয়েস্ট করা দরকার */
    data class PermissionRequired(val requiredPermissions: List<String>) : PrintResult()

    /** প্রিন্ট ব্যর্থ হয়েছে — কারণ সহ */
    data class Failure(val reason: String) : PrintResult()
}
