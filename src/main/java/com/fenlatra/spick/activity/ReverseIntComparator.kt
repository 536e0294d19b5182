package com.fenlatra.spick.activity

/**
 * Sorts in descending order.
 */
class ReverseIntComparator : Comparator<Int> {
    override fun compare(a: Int, b: Int) = compareValues(b, a)
}
