package tv.dratenix.napis

/**
 * 答えの見せ方。
 */
enum class RevealAnswer {
    /** まだ答えを見せなくてよい。 */
    NO,
    /** 答えはすぐ見せてよい。 */
    YES,
    /** 答えは回答権が締め切られるまで見せてはならないが、答えが必要になったら見せてよい。 */
    YES_IF_CLOSED,
}
