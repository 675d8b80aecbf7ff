/*
 * Shows device contacts filtered by a search box and returns the picked participants to the
 * caller. The config arrives as a Parcelable inside a bundle extra; without one, defaults are
 * used. Every search reloads the contacts and rebuilds the adapter. The selected set is kept apart
 * from the list's check state and reapplied after each reload, so checks survive filtering. In
 * single-select mode a tap finishes at once; in multi-select mode taps toggle the set and the done
 * button returns it, under the same bundle extra key used for input.
 */
package cz.dorvezo.softphone.contact

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.AbsListView
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.BundleCompat
import androidx.core.widget.doAfterTextChanged
import cz.dorvezo.gui.softphone.databinding.ActivityContactPickerBinding
import cz.dorvezo.softphone.message.data.Participant

/**
 * Lists the device's contacts with search; returns the one tapped (single selection) or the ones
 * checked, up to [ContactPicker.ContactPickerConfig.maxNumberSelect] (multi selection).
 */
class ContactPickerActivity : AppCompatActivity() {
    private lateinit var binding: ActivityContactPickerBinding
    private lateinit var config: ContactPicker.ContactPickerConfig
    private var shown: List<Participant> = emptyList()
    /**
     * Insertion-ordered, so the returned list keeps the order of picking, starting with the
     * default selection.
     */
    private val selected = LinkedHashSet<Participant>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        config = intent.getBundleExtra(EXTRA_DATA)?.let {
            BundleCompat.getParcelable(it, EXTRA_CONFIG, ContactPicker.ContactPickerConfig::class.java)
        } ?: ContactPicker.ContactPickerConfig()
        // The preset selection is added before the first show so that its rows come up checked.
        selected += config.defaultSelection
        binding = ActivityContactPickerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle(config.titleRes)
        binding.contactPickerList.choiceMode =
            if (config.multiSelect) AbsListView.CHOICE_MODE_MULTIPLE else AbsListView.CHOICE_MODE_NONE
        // Done is enabled only for multi-select, because single selection returns on the tap
        // itself.
        binding.contactPickerDone.isEnabled = config.multiSelect
        binding.contactPickerSearch.doAfterTextChanged { show(it?.toString().orEmpty()) }
        binding.contactPickerList.setOnItemClickListener { _, _, position, _ -> onPicked(shown[position], position) }
        binding.contactPickerDone.setOnClickListener { finishWith(selected.toList()) }
        show("")
    }

    private fun show(query: String) {
        shown = DeviceContacts.load(this, query)
        val layout = if (config.multiSelect) android.R.layout.simple_list_item_multiple_choice
        else android.R.layout.simple_list_item_1
        binding.contactPickerList.adapter =
            ArrayAdapter(this, layout, shown.map { "${it.displayName}  ${it.uri}" })
        // Checks are re-derived from selected on every reload, since the new adapter starts with
        // nothing checked and positions shift with the query.
        shown.forEachIndexed { i, p -> binding.contactPickerList.setItemChecked(i, p in selected) }
    }

    private fun onPicked(participant: Participant, position: Int) {
        if (!config.multiSelect) {
            finishWith(listOf(participant))
            return
        }
        if (participant in selected) {
            selected -= participant
        } else if (selected.size < config.maxNumberSelect) {
            selected += participant
        }
        binding.contactPickerList.setItemChecked(position, participant in selected)
    }

    private fun finishWith(participants: List<Participant>) {
        val data = Bundle().apply { putParcelableArrayList(EXTRA_LIST, ArrayList(participants)) }
        setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_DATA, data))
        finish()
    }

    private companion object {
        const val EXTRA_DATA = "picker_data"
        const val EXTRA_CONFIG = "extra_config"
        const val EXTRA_LIST = "extra_participant_list"
    }
}
