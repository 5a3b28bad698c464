/*
 * A shared callback that ignores its argument and always returns null.
 */
package io.github.obnoza

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
