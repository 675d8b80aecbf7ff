package cz.dorvezo.android.commonsKt

import android.text.Spannable

/**
 * A span saved from a [android.text.Spanned] (its range and what it needs to be set again).
 */
abstract class SpanInfo(val start: Int, val end: Int) {
    /** Sets this span on [spannable] again. */
    abstract fun setTo(spannable: Spannable)
}
