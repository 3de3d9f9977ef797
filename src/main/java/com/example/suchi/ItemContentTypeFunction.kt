/*
 * Turns a per-item content-type lambda into an index-based lookup over items.
 */
package com.example.suchi

class ItemContentTypeFunction(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
