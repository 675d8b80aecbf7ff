package cz.dorvezo.android.commonsKt

import android.text.Selection
import android.text.Spannable
import android.text.Spanned

class SelectionSpanInfo(
    start: Int,
    end: Int,
    private val startFlags: Int,
    private val endFlags: Int,
) : SpanInfo(start, end) {
    /** Is this selection representing caret (no text is selected) */
    val isCaret : Boolean get() = start == end

    override fun setTo(spannable: Spannable) {
        // Both selection markers are cleared, then placed again as zero-length spans with their
        // saved flags; a text that had no selection (-1) gets none.
        removeFrom(spannable)
        if (start < 0) return
        spannable.setSpan(Selection.SELECTION_START, start, start, startFlags)
        spannable.setSpan(Selection.SELECTION_END, end, end, endFlags)
    }

    companion object {
        /**
         * When the text has no selection, getSpanStart returns -1, so start and end are both -1
         * and isCaret is true.
         */
        fun createFrom(
            spanned: Spanned
        ) = SelectionSpanInfo(
            spanned.getSpanStart(Selection.SELECTION_START),
            spanned.getSpanStart(Selection.SELECTION_END),
            spanned.getSpanFlags(Selection.SELECTION_START),
            spanned.getSpanFlags(Selection.SELECTION_END)
        )

        fun removeFrom(
            spannable: Spannable
        ) {
            spannable.removeSpan(Selection.SELECTION_START)
            spannable.removeSpan(Selection.SELECTION_END)
        }
    }
}
