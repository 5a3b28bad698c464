/*
 * Turns a list index into that item's key; an out-of-range index throws.
 */
package io.github.obnoza

internal class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
