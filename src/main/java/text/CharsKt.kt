/*
 * Compares two chars, optionally ignoring case by checking their upper-cased forms and then the
 * lower-cased forms of those; identical chars always match.
 */
package text

fun equalsChar(first: Char, second: Char, ignoreCase: Boolean): Boolean {
    if (first == second) return true
    if (!ignoreCase) return false
    val firstUpper = first.toUpperCase()
    val secondUpper = second.toUpperCase()
    return firstUpper == secondUpper || firstUpper.toLowerCase() == secondUpper.toLowerCase()
}
