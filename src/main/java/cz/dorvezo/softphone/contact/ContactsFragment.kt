/*
 * The contacts tab renders the device contacts and reloads them each time the home action bar's
 * search state changes. The binding exists only between onCreateView and onDestroyView, so updates
 * that arrive after the view is gone are dropped. Back first closes an active search, then falls
 * back to the home fragment's handling.
 */
package cz.dorvezo.softphone.contact

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import cz.dorvezo.gui.softphone.databinding.FragmentContactsBinding
import cz.dorvezo.softphone.app.HomeFragment
import cz.dorvezo.softphone.widget.HomeActionBarSearchClient
import cz.dorvezo.softphone.widget.search.SearchClient
import cz.dorvezo.softphone.widget.search.SearchSupport

/**
 * The contacts tab: the device's contacts, narrowed by the action bar's search.
 */
class ContactsFragment : HomeFragment(), SearchSupport {
    private val searchClient = HomeActionBarSearchClient(this)
    private var binding: FragmentContactsBinding? = null

    override fun getSearchClient(): SearchClient = searchClient

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val newBinding = FragmentContactsBinding.inflate(inflater, container, false)
        binding = newBinding
        // Observed with the view's lifecycle, so updates stop when the view is destroyed; any
        // state other than a text search, idle included, shows all contacts.
        searchClient.state.observe(viewLifecycleOwner) { state ->
            show((state as? SearchClient.SearchState.TextSearch)?.query.orEmpty())
        }
        return newBinding.root
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    override fun onBackPressed(): Boolean {
        // A state not yet set counts as idle.
        if ((searchClient.state.value ?: SearchClient.SearchState.Idle).isActive) {
            searchClient.onNavigateBack()
            return true
        }
        return super.onBackPressed()
    }

    private fun show(query: String) {
        // Returns without loading when the view no longer exists.
        val list = binding?.contactsList ?: return
        val contacts = DeviceContacts.load(requireContext(), query)
        list.adapter = ArrayAdapter(
            requireContext(), android.R.layout.simple_list_item_1,
            contacts.map { "${it.displayName}  ${it.uri}" }
        )
    }
}
