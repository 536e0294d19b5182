package com.fenlatra.spick.activity

/**
 * Sorts in descending order. Elements must be Numbers, or the cast throws.
 */
class ReverseIntComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T) = compareValues((b as Number).toInt(), (a as Number).toInt())
}
