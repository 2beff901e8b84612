package com.evrabex.app.ui.ledger

/** ইনডেক্স থেকে সেই আইটেমের `contentType` বের করে। */
class ItemContentTypeLambda(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Looks the item up by index, then maps it; out-of-range indices throw.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
