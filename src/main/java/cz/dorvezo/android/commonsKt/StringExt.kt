package cz.dorvezo.android.commonsKt

import android.text.Spannable
import android.text.Spanned
import android.text.TextUtils
import android.util.Base64
import java.io.InputStream
import java.util.Locale

/**
 * Null if empty or just the value if not
 */
fun String.nullIfEmpty(): String? = if (TextUtils.isEmpty(this)) null else this
fun Spanned.getSelectionSpan(): SelectionSpanInfo = SelectionSpanInfo.createFrom(this)
fun Spanned.getAllSpans(): List<SpanInfo> = getSpans(Any::class.java)
fun Spanned.getSpans(type: Class<Any>): List<SpanInfo> = getSpans(0, length, type).map { GenericSpanInfo.createFrom(this, it) }
fun Spannable.setSpans(spans: List<SpanInfo>): Unit = spans.forEach { it.setTo(this) }
/**
 * Splits at the last match only: "a.b.c" split by "." gives ["a.b", "c"]. With no match, it
 * returns a one-element array holding the whole string.
 */
fun String.splitByLast(s: String): Array<String?> = with(lastIndexOf(s)) {
    if (this < 0) arrayOf(this@splitByLast)
    else arrayOf(substring(0, this), substring(this + s.length))
}

fun String.splitByLast(ch: Char) = splitByLast(ch.toString())
fun String.capitalize(locale: Locale = Locale.getDefault()) =
    replaceFirstChar { if (it.isLowerCase()) it.titlecase(locale) else it.toString() }

/**
 * Reads the stream to its end. use closes the stream even if reading or encoding throws.
 */
fun InputStream.encodeAsString(encoderFlag: Int = Base64.NO_WRAP) = use {
    val bytes = it.readBytes()
    Base64.encodeToString(bytes, encoderFlag)
}
