/*
 * Implemented by searchable tabs, which return the client that the search view talks to.
 */
package cz.dorvezo.softphone.widget.search

/**
 * A home tab that can be searched: the action bar hands its client to the search view.
 */
interface SearchSupport {
    fun getSearchClient(): SearchClient
}
