/*
 * Posts and removes notifications keyed by a Type's id, with an optional tag, and reports each
 * post to the Callback. Callback.resolveType maps an active notification's id back to its Type, so
 * hideAllNonPersistent can keep the persistent ones.
 */
package cz.dorvezo.softphone.notification.impl

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Parcelable

/**
 * Posts notifications by type: the notify id is the type's id, the tag optional. Hiding a type
 * removes every notification with its id, whatever the tag.
 */
class NotificationEmitter private constructor(
    private val context: Context,
    private val callback: Callback,
) {
    interface Type : Parcelable {
        val id: Int
        val isPersistentAcrossSessions: Boolean
        val displayName: String
    }

    interface Callback {
        fun resolveType(id: Int): Type
        fun onEmitted(type: Type, notification: Notification)
    }

    private val manager: NotificationManager
        get() = context.getSystemService(NotificationManager::class.java)

    fun show(type: Type, notification: Notification) {
        manager.notify(type.id, notification)
        callback.onEmitted(type, notification)
    }

    fun show(tag: String, type: Type, notification: Notification) {
        manager.notify(tag, type.id, notification)
        callback.onEmitted(type, notification)
    }

    fun hide(type: Type) {
        // cancel with an id alone removes only the untagged notification, so active notifications
        // are matched by id and each is cancelled with its own tag.
        manager.activeNotifications
            .filter { it.id == type.id }
            .forEach { manager.cancel(it.tag, it.id) }
    }

    fun hideAll() {
        manager.cancelAll()
    }

    fun hideAllNonPersistent() {
        manager.activeNotifications
            .filter { !callback.resolveType(it.id).isPersistentAcrossSessions }
            .forEach { manager.cancel(it.tag, it.id) }
    }

    /**
     * Matches the tag only, under any type id.
     */
    fun isShown(tag: String): Boolean = manager.activeNotifications.any { it.tag == tag }

    companion object {
        @JvmStatic
        fun create(context: Context, callback: Callback): NotificationEmitter = NotificationEmitter(context, callback)
    }
}
