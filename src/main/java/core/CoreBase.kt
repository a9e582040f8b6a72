/*
 * Declares an empty internal class with no members.
 */
package core

internal class CoreBase
