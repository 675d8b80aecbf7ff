package cz.dorvezo

/** FileProvider caches each authority's roots in a static map that outlives a test's files and cache dirs. */
fun clearFileProviderRoots() =
    (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        .get(null) as MutableMap<*, *>).clear()
