package com.example.suchi

/**
 * Turns an index into the key lambda's result for items[index].
 */
class ItemKeyFunction(
    private val key: Function1<Any, Any>,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
