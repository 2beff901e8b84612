package com.evrabex.app.ui.ledger

/** আইটেমের ডিফল্ট `contentType`: সবসময় null ফেরত দেয়। */
class NullContentTypeLambda : Function1<Any?, Void?> {
    /**
     * Returning null puts every item in one shared content-type group.
     */
    override fun invoke(item: Any?): Void? = null
}
