/*
 * Maps home-screen tabs to the string ids that name them outside the code, with a lookup from such
 * an id back to the tab.
 */
package cz.dorvezo.softphone.tabs.data

/**
 * The home screen's tabs that the engine names; [tabId] is the id the engine and the settings
 * use (e.g. in a "show tab" URL command).
 */
enum class AndroidTabId(val tabId: String) {
    Contacts("contacts"),
    History("history"),
    QuickDial("quickdial"),
    Browser("browser"),
    LinkupMessaging("linkup_messaging"),
    Conferencing("conferencing");

    /**
     * Example: "QuickDial" and "quickdial" both give QuickDial. A null or unknown id gives null,
     * since no tabId equals null.
     */
    companion object {
        /** The tab with that id (case ignored), or null. */
        @JvmStatic
        fun fromTabId(tabId: String?): AndroidTabId? = entries.firstOrNull { it.tabId.equals(tabId, ignoreCase = true) }
    }
}
