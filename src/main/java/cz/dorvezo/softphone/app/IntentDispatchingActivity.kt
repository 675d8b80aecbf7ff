/*
 * Base activity that gives its screens a contact picker and a file chooser.
 */
package cz.dorvezo.softphone.app

import cz.dorvezo.app.Activity
import cz.dorvezo.softphone.contact.ContactPicker
import cz.dorvezo.util.FileChooser
import cz.dorvezo.util.FileChooserOwner

/**
 * An activity whose screens may pick contacts and files: both launchers are registered as the
 * activity is constructed, before it starts.
 */
open class IntentDispatchingActivity : Activity(), ContactPickerOwner, FileChooserOwner {
    /**
     * Created as properties so they exist during construction, since their result launchers must
     * be registered before the activity starts.
     */
    override val contactPicker: ContactPicker = ContactPicker(this)
    override val fileChooser: FileChooser? = FileChooser(this)
}
