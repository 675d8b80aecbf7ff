package cz.dorvezo.android.commonsKt

import android.net.Uri
import cz.dorvezo.commons.util.HashUtil
import java.util.Optional

fun Uri.convertToRFC2396(): Optional<Uri> {
    val uriStr = this.toString()
    val scheme = this.scheme
    if (scheme == null) {
        return if (uriStr.startsWith("://")) {
            Optional.of(this)
        } else if (uriStr.startsWith("//")) {
            Optional.of(Uri.parse(":$uriStr"))
        } else {
            Optional.of(Uri.parse("://$uriStr"))
        }
    } else {
        return if (!uriStr.startsWith("//", scheme.length + 1)) {
            Optional.of(Uri.parse("$scheme://${uriStr.substring(scheme.length + 1)}"))
        } else {
            Optional.of(this)
        }
    }
}

inline fun <T, R> Optional<T>.mapNonNull(crossinline mapper: (T) -> R?): Optional<R> =
    map {
        mapper(it)
    }.flatMap {
        if (it != null) Optional.of(it) else Optional.empty()
    }

/**
 * Folds the SHA-1 digest of this string into a single long value.
 */
fun String.digestSHA1ToLong(): Long {
    var hashResultLong = 0L
    HashUtil.getDigest(HashUtil.Algorithm.SHA1).digest(this.toByteArray()).forEach {
        // Digest bytes are signed (-128..127), and the long silently wraps on overflow. For
        // example, bytes [1, 2] give 0*31+1 = 1, then 1*31+2 = 33.
        hashResultLong = hashResultLong * 31 + it
    }

    return hashResultLong
}
