/*
 * Launches ContactPickerActivity for a result and hands back the contacts the user picked. The
 * constructor registers ContactPickerContract with the given caller and connects it to a
 * QueueingCallbackDispatcher. The QueueingActivityResultLauncher uses that dispatcher to start the
 * request and to pass the result to the callback supplied with it. ContactPickerConfig reaches the
 * activity as a Parcelable inside a Bundle stored under "picker_data", and the picked participants
 * come back as a Parcelable list in a Bundle under the same key. pickContact is a single-choice
 * wrapper over pickContacts.
 */
package cz.dorvezo.softphone.contact

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.contract.ActivityResultContract
import androidx.annotation.StringRes
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.libsoftphone.contacts.ContactContentFilter
import cz.dorvezo.libsoftphone.contacts.ContactSource
import cz.dorvezo.softphone.message.data.Participant
import cz.dorvezo.util.QueueingActivityResultLauncher
import cz.dorvezo.util.QueueingCallbackDispatcher

/**
 * Registration happens in init, so when the caller is an activity or fragment this object must be
 * created before that caller is started, as AndroidX requires for registerForActivityResult.
 */
class ContactPicker(activityResultCaller: ActivityResultCaller) {
    private val launcher: QueueingActivityResultLauncher<ContactPickerConfig, List<Participant>?>

    init {
        // The result callback is registered before the dispatcher exists, so it is resolved lazily
        lateinit var queueingCallbackDispatcher: QueueingCallbackDispatcher<ContactPickerConfig, List<Participant>?>
        // The callback reads the lateinit dispatcher only when a result arrives. A result can only
        // follow a launch, and launching goes through the dispatcher assigned below, so the
        // dispatcher is set by then.
        val launcherRequest = activityResultCaller.registerForActivityResult(
            ContactPickerContract()
        ) { result ->
            queueingCallbackDispatcher.onResult(result)
        }
        // The dispatcher's launch action starts the one registered request with whatever config it
        // is given.
        queueingCallbackDispatcher = QueueingCallbackDispatcher { input: ContactPickerConfig ->
            launcherRequest.launch(input)
        }

        launcher = QueueingActivityResultLauncher(queueingCallbackDispatcher)
    }

    /**
     * Limits the selection to one and reduces the list result to its first participant. A picker
     * that returns no list and a picker that returns an empty list both reach onResult as null.
     */
    fun pickContact(config: ContactPickerConfig = ContactPickerConfig(), onResult: (Participant?) -> Unit) {
        val multipleResultCallback: (List<Participant>?) -> Unit = { participants : List<Participant>? ->
            onResult(participants?.firstOrNull())
        }
        pickContacts(config = config.withMaxNumberSelect(maxNumberSelect = 1), onResult = multipleResultCallback)
    }

    /**
     * Config and callback are handed to the launcher as one request. parseResult produces null for
     * the list when the picker ends without a usable result.
     */
    fun pickContacts(config: ContactPickerConfig = ContactPickerConfig(), onResult: (List<Participant>?) -> Unit) {
        launcher.launch(config, onResult)
    }

    private class ContactPickerContract : ActivityResultContract<ContactPickerConfig, List<Participant>?>() {
        override fun createIntent(
            context: Context,
            input: ContactPickerConfig,
        ): Intent {
            // This is an explicit intent to ContactPickerActivity. The config is nested in a
            // Bundle under "extra_config", and that Bundle is stored as the "picker_data" extra;
            // the activity must read back the same keys.
            val intent = Intent(context, ContactPickerActivity::class.java)

            val data = Bundle()
            data.putParcelable("extra_config", input)
            intent.putExtra("picker_data", data)
            return intent
        }

        /**
         * getParcelableArrayList(String) is deprecated from API 33 in favour of the class-typed
         * overload, hence the suppression.
         */
        @Suppress("DEPRECATION")
        override fun parseResult(resultCode: Int, intent: Intent?): List<Participant>? {
            // Any result code other than RESULT_OK yields null rather than an empty list. For
            // example, RESULT_CANCELED after the user backs out gives null.
            if (resultCode != Activity.RESULT_OK) {
                return null
            }

            if (intent == null) {
                return null
            }

            // A missing "picker_data" Bundle or a missing "extra_participant_list" entry also
            // yields null.
            val bundle = intent.getBundleExtra("picker_data")
            return bundle?.getParcelableArrayList("extra_participant_list")
        }
    }

    /**
     * Parameters of the contact picker.
     *
     * @param defaultSelection the participants selected by default.
     * @param searchSuggestions optional regex-based suggestions for the search text.
     * @param enablePhoneNumberSelect whether the user may select phone numbers.
     * @param filterToSelectedType whether only contacts of the type of [defaultSelection] are shown.
     * @param maxNumberSelect the max numbers the user can select.
     * @param contactSources The sources of contacts.
     * @param contentFilters The content filters to apply, or null for no filtering.
     * @param titleRes The title of the contact picker.
     */
    data class ContactPickerConfig(
        val defaultSelection: List<Participant> = emptyList(),
        val searchSuggestions: SearchSuggestions? = null,
        val enablePhoneNumberSelect: Boolean = true,
        val filterToSelectedType: Boolean = false,
        val maxNumberSelect: Int = 50,
        val contactSources: Set<ContactSource> = ContactSource.entries.toSet(),
        val contentFilters: Set<ContactContentFilter>? = null,
        val titleRes: Int = if (maxNumberSelect > 1) R.string.select_contacts else R.string.select_contact,
    ) : Parcelable {

        /**
         * Each with* method returns a modified copy and leaves this instance unchanged, so calls
         * can be chained starting from ContactPickerConfig().
         */
        fun withDefaultSelection(defaultSelection: List<Participant>): ContactPickerConfig {
            return copy(
                defaultSelection = defaultSelection,
            )
        }

        fun withSearchSuggestions(searchSuggestions: SearchSuggestions?): ContactPickerConfig {
            return copy(
                searchSuggestions = searchSuggestions
            )
        }

        fun withPhoneNumberSelectEnabled(enabled: Boolean): ContactPickerConfig {
            return copy(
                enablePhoneNumberSelect = enabled
            )
        }

        fun withMaxNumberSelect(maxNumberSelect: Int): ContactPickerConfig {
            return copy(maxNumberSelect = maxNumberSelect)
        }

        fun withContentFilters(vararg filters: ContactContentFilter): ContactPickerConfig {
            // Called with no arguments, this stores an empty set, which is distinct from the null
            // default.
            return copy(contentFilters = filters.toHashSet())
        }

        fun withContactSources(vararg sources: ContactSource): ContactPickerConfig {
            return copy(contactSources = sources.toHashSet())
        }

        fun withTitle(@StringRes titleRes: Int): ContactPickerConfig {
            return copy(titleRes = titleRes)
        }

        /**
         * True only when more than one selection is allowed. A limit of 1, 0 or a negative value
         * gives false.
         */
        val multiSelect : Boolean
            get() = maxNumberSelect > 1

        override fun describeContents(): Int  = 0

        /**
         * Fields are written in a fixed order that createFromParcel reads back exactly. Nullable
         * fields are preceded by a 1/0 presence flag, and enums are written by name. For example,
         * two default participants and no suggestions start the parcel as 2, participant,
         * participant, 0, followed by the two boolean flags as ints.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(defaultSelection.size)
            defaultSelection.forEach {
                dest.writeParcelable(it, flags)
            }
            if (searchSuggestions == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                searchSuggestions.writeToParcel(dest, flags)
            }
            dest.writeInt(if (enablePhoneNumberSelect) 1 else 0)
            dest.writeInt(if (filterToSelectedType) 1 else 0)
            dest.writeInt(maxNumberSelect)

            dest.writeInt(contactSources.size)
            for (contactSource in contactSources) {
                // Reading uses ContactSource.valueOf on this name, so a name that matches no
                // constant throws IllegalArgumentException.
                dest.writeString(contactSource.name)
            }
            if (contentFilters == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(contentFilters.size)
                for (filter in contentFilters) {
                    dest.writeString(filter.name)
                }
            }
            dest.writeInt(titleRes)
        }

        class Creator : Parcelable.Creator<ContactPickerConfig> {
            override fun createFromParcel(source: Parcel): ContactPickerConfig {
                val defaultSelectionSize = source.readInt()
                val defaultSelection = mutableListOf<Participant>()
                repeat(defaultSelectionSize) {
                    // Elements are read with this class's class loader, and a null element fails
                    // the !!.
                    defaultSelection += source.readParcelable<Participant>(ContactPickerConfig::class.java.classLoader)!!
                }
                val searchSuggestions = if (source.readInt() != 0) {
                    SearchSuggestions.CREATOR.createFromParcel(source)
                } else {
                    null
                }
                val enablePhoneNumberSelect = source.readInt() != 0
                val filterToSelectedType = source.readInt() != 0
                val maxNumberSelect = source.readInt()

                val contactSourceCount = source.readInt()
                val contactSources = mutableSetOf<ContactSource>()
                repeat(contactSourceCount) {
                    contactSources += ContactSource.valueOf(source.readString()!!)
                }
                val contentFilters = if (source.readInt() != 0) {
                    val contentFilterSize = source.readInt()
                    val ret = mutableSetOf<ContactContentFilter>()
                    repeat(contentFilterSize) {
                        ret += ContactContentFilter.valueOf(source.readString()!!)
                    }
                    ret
                } else {
                    null
                }
                // titleRes is read from the parcel and passed explicitly, so the default
                // expression based on maxNumberSelect is not applied when unparcelling.
                val titleRes = source.readInt()
                return ContactPickerConfig(
                    defaultSelection = defaultSelection,
                    searchSuggestions = searchSuggestions,
                    enablePhoneNumberSelect = enablePhoneNumberSelect,
                    filterToSelectedType = filterToSelectedType,
                    maxNumberSelect = maxNumberSelect,
                    contactSources = contactSources,
                    contentFilters = contentFilters,
                    titleRes = titleRes,
                )
            }

            override fun newArray(size: Int): Array<ContactPickerConfig?> {
                return arrayOfNulls(size)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<ContactPickerConfig> = Creator()
        }
    }

    data class SearchSuggestions(
        val regex: Regex,
    ) : Parcelable {

        override fun describeContents(): Int  = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // kotlin.text.Regex is Serializable on the JVM, so the pattern and its options travel
            // through Java serialization and are cast back to Regex on read.
            dest.writeSerializable(regex)
        }
        class Creator : Parcelable.Creator<SearchSuggestions> {
            override fun createFromParcel(source: Parcel): SearchSuggestions {
                return SearchSuggestions(
                    regex = source.readSerializable() as Regex
                )
            }

            override fun newArray(size: Int): Array<SearchSuggestions?> {
                return arrayOfNulls(size)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<SearchSuggestions> = Creator()
        }
    }
}
