/*
 * Lists the history filters and converts between a filter, its name and a numeric id. Each
 * conversion has a fallback: an unknown name gives NONE and an unknown id gives ALL.
 */
package cz.dorvezo.softphone.history.data

/**
 * The history tab's filters; the id is the filter menu item's id.
 */
enum class EventHistoryFilter {
    /**
     * Order matters, because ids derive from the ordinal.
     */
    ALL, MISSED, RECORDED, NONE;

    companion object {
        /** The filter of that name (case ignored); NONE for an unknown one. */
        @JvmStatic
        fun from(name: String): EventHistoryFilter =
            entries.firstOrNull { it.name.equals(name.trim(), ignoreCase = true) } ?: NONE

        /**
         * ALL is 1, MISSED 2, RECORDED 3, NONE 4, so reordering the entries changes every id.
         */
        @JvmStatic
        fun getId(filter: EventHistoryFilter): Int = filter.ordinal + 1

        @JvmStatic
        fun fromId(id: Int): EventHistoryFilter = entries.firstOrNull { getId(it) == id } ?: ALL
    }
}
