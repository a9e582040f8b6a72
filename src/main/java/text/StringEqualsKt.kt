/*
 * Compares nullable strings: two nulls match, and otherwise it uses equals or equalsIgnoreCase,
 * depending on ignoreCase.
 */
package text

fun String?.equals(other: String?, ignoreCase: Boolean): Boolean {
    return if (this == null) other == null else
        if (!ignoreCase)
            this.equals(other)
        else
            (this as java.lang.String).equalsIgnoreCase(other)
}
