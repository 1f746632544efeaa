/*
 * Null-aware string equality and region matching that switch between case-sensitive and
 * case-insensitive java.lang.String methods.
 */
package c.j

public fun String?.equals(other: String?, ignoreCase: Boolean = false): Boolean {
    // Two nulls count as equal, and a null receiver never equals a non-null string.
    if (this == null)
        return other == null

    return if (!ignoreCase) this.equals(other) else (this as java.lang.String).equalsIgnoreCase(other)
}

@Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
public fun String.regionMatches(thisOffset: Int, other: String, otherOffset: Int, length: Int, ignoreCase: Boolean): Boolean =
    if (!ignoreCase)
        (this as java.lang.String).regionMatches(thisOffset, other, otherOffset, length)
    else
        (this as java.lang.String).regionMatches(ignoreCase, thisOffset, other, otherOffset, length)
