package com.evrabex.app.printer

/**
 * লেবেল স্টিকার প্রিন্টের জন্য প্রয়োজনীয় তথ্য।
 *
 * @param name প্রোডাক্ট বা প্রোডাক্ট ভেরিয়েন্টের নাম
 * @param barcode প্রিন্ট করার বারকোড
 * @param priceText লেবেলের জন্য ফরম্যাটেড প্রাইস স্ট্রিং - ঐচ্ছিক
 */
data class ProductLabel(
    val name: String,
    val barcode: String,
    val priceText: String? = null
)
