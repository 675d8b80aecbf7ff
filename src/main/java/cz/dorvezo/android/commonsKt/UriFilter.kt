/*
 * Narrows a single Uri through a chain of conditions: Uri.filter wraps the Uri in an Optional,
 * runs the given block on a fresh UriFilter, and returns whatever Optional is left. Each condition
 * replaces the held Optional through Optional.filter, so conditions combine as AND, and once one
 * fails the result stays empty whatever later calls do.
 */
package cz.dorvezo.android.commonsKt

import android.net.Uri
import java.util.Optional
import java.util.regex.Pattern

class UriFilter private constructor(private var uri : Optional<Uri>) {
    fun absolute() = with(Uri::isAbsolute)
    fun relative() = with(Uri::isRelative)
    fun hierarchical() = with(Uri::isHierarchical)
    fun notHierarchical() = without(Uri::isHierarchical)
    fun opaque() = with(Uri::isOpaque)
    fun notOpaque() = without(Uri::isOpaque)
    fun withScheme(vararg schemes : String) = with { it.scheme in schemes }
    fun withoutScheme(vararg schemes : String) = without { it.scheme in schemes }
    /**
     * Regex.matches requires the whole string form of the Uri to match, not only a part of it.
     */
    fun withPattern(pattern: Pattern) = with { pattern.toRegex().matches(it.toString()) }
    fun withoutPattern(pattern: Pattern) = without { pattern.toRegex().matches(it.toString()) }
    fun startWith(prefix: String) = with { it.toString().startsWith(prefix) }
    fun notStartWith(prefix: String) = without { it.toString().startsWith(prefix) }

    fun with(condition: (Uri) -> Boolean) {
        uri = uri.filter { condition(it) }
    }
    fun without(condition: (Uri) -> Boolean) {
        uri = uri.filter { !condition(it) }
    }

    companion object {
        fun Uri.filter(resolve: UriFilter.() -> Unit) : Optional<Uri> =
            UriFilter(Optional.of(this)).also(resolve).uri
        fun Uri.with(resolve: (Uri) -> Boolean) = filter { with(resolve) }
        fun Uri.without(resolve: (Uri) -> Boolean) = filter { without(resolve) }
    }
}
