package com.example.suchi

/** Default per-item lambda for lazy list items: always returns null. */
object NullKeyFunction : Function1<Any?, Any?> {
    /**
     * Returning null gives the item no custom key, so the list uses its default.
     */
    override fun invoke(item: Any?): Any? = null
}
