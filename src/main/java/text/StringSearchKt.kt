package text

import math.min

/** Returns the index of the last character in the character sequence or -1 if it is empty. */
val CharSequence.lastIndex: Int
    get() = this.length - 1


/** Returns the part after the last occurrence of [delimiter], or [missingDelimiterValue] if there is none. */
 fun String.substringAfterLast(delimiter: Char, missingDelimiterValue: String = this): String {
    val index = lastIndexOf(delimiter)
    return if (index == -1) missingDelimiterValue else substring(index + 1, length)
}

/** Returns the last index at or before [startIndex] of any of the given [chars],
 * or -1 if none such character was found. */
fun CharSequence.lastIndexOfAny(chars: CharArray, startIndex: Int, ignoreCase: Boolean): Int {
    if (!ignoreCase && chars.size == 1 && this is String) {
        val char = chars.single()
        return (this as java.lang.String).lastIndexOf(char.toInt(), startIndex)
    }
    for (index in min(startIndex, this.lastIndex) downTo 0) {
        val charAtIndex = this[index]
        if (chars.any { equalsChar(it, charAtIndex, ignoreCase) })
            return index
    }
    return -1
}

fun CharSequence.lastIndexOf(char: Char, startIndex: Int = this.lastIndex, ignoreCase: Boolean = false): Int {
    return if (!ignoreCase && this is String)
        (this as java.lang.String).lastIndexOf(char.toInt(), startIndex)
    else
        lastIndexOfAny(charArrayOf(char), startIndex, ignoreCase)
}
