/*
 * Holder for one saved search: a row id and the search text, both set after construction.
 */
package app.model

/** A saved store search (a row of the store_search table). */
class SearchHistory {
    var id: Long = 0
    var query: String? = null
}
