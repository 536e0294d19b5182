/*
 * Plain holder for one push entry: the constructor takes the two fields every entry has, and the
 * rest stay null until the parser sets them.
 */
package app.core.base.model

/** One entry of the member's push list (GET v1/member/push-list). */
class PushItem(val idx: Int, val memberUuid: String) {
    var postUuid: String? = null
    var type: String? = null
    // The feed id that a feed push opens.
    var data: Int? = null
    var content: String? = null
    var wdate: String? = null
    var pic: String? = null
}
