package cz.dorvezo.softphone.browser.ipc.capability

import cz.dorvezo.softphone.browser.ipc.mediator.IPCCapability
import org.json.JSONObject
import java.util.function.Consumer

/**
 * The page's web conference: "enter" (which runs [onEnterConference]) and "leave".
 */
class DefaultConferencingCapability(
    private val onEnterConference: () -> Unit,
) : IPCCapability.Conferencing {
    @Volatile
    private var inConference = false

    override fun getName(): String = "conferencing"

    override fun isInConference(): Boolean = inConference

    override fun handle(method: String, params: JSONObject, reply: Consumer<Any?>): Boolean {
        when (method) {
            "enter" -> {
                inConference = true
                onEnterConference()
            }
            "leave" -> inConference = false
            else -> return false
        }
        reply.accept(inConference)
        return true
    }
}
