package cz.dorvezo.softphone.browser.ipc.jni

import cz.dorvezo.ali.Log
import cz.dorvezo.ali.logging.LogSink
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager
import cz.dorvezo.softphone.browser.ipc.mediator.IPCMediatorScope
import cz.dorvezo.softphone.browser.ipc.mediator.NativeIPCMediatorRegistry
import org.json.JSONObject
import java.io.File

/**
 * Stand-in for the native engine's IPC mediator of one web view.
 *
 * Protocol (JSON text both ways): the page calls
 * `{"id": 1, "capability": "deviceInfo", "method": "get", "params": {...}}` and is answered
 * `{"id": 1, "result": ...}` or `{"id": 1, "error": "..."}`; the app tells the page
 * `{"event": "leaveConferencingRoom"}`.
 */
class NativeIPCMediator(
    private val scope: IPCMediatorScope,
    private val onSend: NativeIPCMediatorRegistry.OnSend,
) {
    private var closed = false

    fun onReceive(message: String) {
        val call = try {
            JSONObject(message)
        } catch (e: Exception) {
            onSend.onSend(JSONObject().put("error", "malformed message").toString())
            return
        }
        val id = call.opt("id")
        val name = call.optString("capability")
        val method = call.optString("method")
        val capability = scope.ipcCapabilities.firstOrNull { it.name == name }
        val handled = capability?.handle(method, call.optJSONObject("params") ?: JSONObject()) { result ->
            if (!closed) {
                onSend.onSend(JSONObject().put("id", id).put("result", result ?: JSONObject.NULL).toString())
            }
        } ?: false
        if (!handled) {
            onSend.onSend(JSONObject().put("id", id).put("error", "unknown method $name.$method").toString())
        }
    }

    fun onLeaveConferencingRoom() {
        onSend.onSend(JSONObject().put("event", "leaveConferencingRoom").toString())
    }

    /** Writes the app's cached log to a file and gives it as a content Uri other apps may read. */
    fun onExportLogs(callback: NativeExportLogsResultCallback) {
        val dir = File(scope.context.cacheDir, "logs").apply { mkdirs() }
        val file = File(dir, "webview-${scope.webViewToken}.txt")
        val lines = mutableListOf<Array<Any>>()
        val cache = Log.getCache()
        cache.dumpAllAndWipe(LogSink { logScope, level, name, timestamp, _, msg -> lines.add(arrayOf(logScope, level, name, timestamp, msg)) })
        file.printWriter().use { out ->
            for (line in lines) {
                @Suppress("UNCHECKED_CAST")
                out.println("${line[3]} ${(line[0] as Array<String>).joinToString("/")} ${line[2]}: ${line[4]}")
                cache.log(line[0] as Array<String>, line[1] as Int, line[2] as String?, line[3] as Long, true, line[4] as String?)
            }
        }
        callback.onResult(FileStorageManager.getInstance().saveToCache(file, file.name))
    }

    internal fun close() {
        closed = true
    }
}
