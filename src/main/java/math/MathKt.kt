/*
 * Returns the smaller of two Ints; on a tie it returns a.
 */
package math

fun min (a: Int, b:Int): Int{
    return if(a > b ) b else a;
}
