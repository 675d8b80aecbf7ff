package cz.dorvezo.android.commonsKt

import android.text.Spannable
import android.text.Spanned

/**
 * Stores information about a generic span - a span bearing an object tag.
 */
class GenericSpanInfo(private val tag: Any, start: Int, end: Int, private val flags: Int) : SpanInfo(start, end) {
    /**
     * The same tag instance is attached again, never a copy.
     */
    companion object {
        /**
         * Creates an instance of this class from an existing instance of [Spanned].
         *
         * Note that the tag here is exactly the object used to bear the span.
         *
         * @param spanned   Spanned object containing the generic span
         * @param tag       Reference to a tag contained by the span
         *
         * @return          A [SpanInfo] object containing information about the parsed span.
         */
        fun createFrom(spanned: Spanned, tag: Any): GenericSpanInfo {
            // Start and end are -1 if tag is not attached to spanned.
            val start = spanned.getSpanStart(tag)
            val end = spanned.getSpanEnd(tag)
            val flags = spanned.getSpanFlags(tag)
            return GenericSpanInfo(tag, start, end, flags)
        }
    }

    override fun setTo(spannable: Spannable) {
        // Removing first detaches the tag from any earlier position, so the stored start, end and
        // flags replace it.
        spannable.removeSpan(tag)
        spannable.setSpan(tag, start, end, flags)
    }
}
