package cz.dorvezo.softphone.browser.jni

/**
 * The native answer to "which JavaScript goes into this page".
 */
sealed class InjectionResult {
    /** Evaluated at every page start. */
    class InjectionSnippet(val snippet: String) : InjectionResult()

    /** The page must not be loaded; the tab shows the error. */
    class InjectionError(val title: String?, val description: String?) : InjectionResult()

    object NoInjection : InjectionResult()
}
