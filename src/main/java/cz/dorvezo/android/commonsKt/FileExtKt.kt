package cz.dorvezo.android.commonsKt

import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.text.TextUtils
import android.webkit.MimeTypeMap
import java.io.File

/**
 * Prefers the provider's display name for content URIs. A failed query or no row falls back to the
 * last path segment, but an empty display name returns null.
 */
fun getFileNameFromUri(context: Context, uri: Uri): String? {
    if ("content" == uri.scheme) {
        try {
            val cursor = context.contentResolver.query(
                uri,  // The content URI of the file, not the MediaStore content URI
                arrayOf(OpenableColumns.DISPLAY_NAME),  // The columns we want to receive (where supported)
                null, null, null,
            )
            cursor.use { cursor ->
                if (cursor?.moveToFirst() == true) {
                    val name = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME))
                    return if (!TextUtils.isEmpty(name)) parseFileName(context, name!!, uri) else null
                }
            }
        } catch (e: Exception) {
            // falls back to the last path segment
        }
    }

    return uri.lastPathSegment
}

fun parseFileName(context: Context, rawName: String, uri: Uri): String {
    // Trailing empty pieces are dropped, so "file." counts as having no extension.
    val segments: List<String> = rawName.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }
    // Only dotless names get an extension from the MIME type, e.g. "photo" with image/jpeg becomes
    // "photo.jpg". Up to API 26 that type is guessed from the name itself, which has no extension.
    if (segments.size < 2 && Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
        val mimeType = getMimeType(context, uri)
        if (mimeType != null) {
            return parseFileName(rawName, mimeType)
        }
    }

    return rawName
}

fun parseFileName(rawName: String, mimeType: String): String {
    val segments: List<String> = rawName.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }
    if (segments.size < 2) {
        val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
        if (!TextUtils.isEmpty(ext)) {
            return String.format("%s.%s", rawName, ext)
        }
    }

    return rawName
}

fun getMimeType(context: Context, contentUri: Uri): String? {
    // Up to API 26 the type is guessed from the file name; later versions ask the content
    // resolver.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
        val fileName = getFileNameFromUri(context, contentUri)
        if (fileName != null) {
            return getMimeType(fileName)
        }
    } else {
        return context.contentResolver.getType(contentUri)
    }

    return null
}

fun getMimeType(fileName: String): String {
    val extension = getFileExtension(fileName)
    if (extension.isNotEmpty()) {
        // These extensions are mapped explicitly before MimeTypeMap; unresolved types give
        // application/octet-stream, never null.
        val result = when (extension) {
            "heif" -> "image/heif"
            "log" -> "text/plain"
            "ogg" -> "audio/ogg"
            else -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        }

        if (!TextUtils.isEmpty(result)) {
            return result!!
        }
    }
    return "application/octet-stream" // file type not resolved
}

fun getFileExtension(filename: String): String {
    if (TextUtils.isEmpty(filename)) {
        return ""
    }

    val dot = filename.lastIndexOf(".")
    val sep = filename.lastIndexOf(File.separator)
    // A dot before the last separator belongs to a directory, so "dir.d/file" has no extension;
    // "a.tar.gz" gives "gz".
    return if (dot >= 0 && dot > sep) filename.substring(dot).replace(".", "") else ""
}
