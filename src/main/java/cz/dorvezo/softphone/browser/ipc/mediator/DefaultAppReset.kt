package cz.dorvezo.softphone.browser.ipc.mediator

import android.content.Context
import cz.dorvezo.reset.Necromancer
import cz.dorvezo.startup.Embryo
import org.json.JSONObject
import java.util.function.Consumer

/** "appReset.reset" / "appReset.logout": the reset flows, with their questions. */
class DefaultAppReset(private val context: Context) : IPCCapability {
    override fun getName(): String = "appReset"

    override fun handle(method: String, params: JSONObject, reply: Consumer<Any?>): Boolean {
        val necromancer = Embryo.getService(Necromancer::class.java)
        when (method) {
            "reset" -> necromancer.startResetFlow(true)
            "logout" -> necromancer.startLogoutFlow(true)
            else -> return false
        }
        reply.accept(true)
        return true
    }
}
