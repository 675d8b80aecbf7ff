package cz.dorvezo.softphone.browser.ipc.mediator

import cz.dorvezo.softphone.contact.ContactPicker
import org.json.JSONObject
import java.util.function.Consumer

/** "contactSelect.select": the picked contact (`{"displayName", "uri"}`), or null. */
class DefaultContactSelect(private val contactPicker: ContactPicker) : IPCCapability {
    override fun getName(): String = "contactSelect"

    override fun handle(method: String, params: JSONObject, reply: Consumer<Any?>): Boolean {
        if (method != "select") return false
        contactPicker.pickContact { participant ->
            reply.accept(participant?.let { JSONObject().put("displayName", it.displayName).put("uri", it.uri) })
        }
        return true
    }
}
