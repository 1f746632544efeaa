/*
 * Appends a value via transform if given, else as characters or text.
 */
package c.j

public fun <T> Appendable.appendElement(o: T, transform: ((T) -> CharSequence)?) {
    when {
        transform != null -> append(transform(o))
        o is CharSequence? -> append(o)
        o is Char -> append(o)
        else -> append(o.toString())
    }
}
