/*
 * Names the kinds of notification in three forms, all of them NotificationEmitter.Type and
 * Parcelable. Fixed enum entries carry hard-coded ids. Dynamic types are made at runtime from a
 * display name, and their id comes from a SHA-1 digest of that name. Unknown types wrap a bare id.
 * Each form writes a different payload to a Parcel, and its Creator must read the fields back in
 * the same order. createFromId turns an id back into an enum entry, or into an unknown type if no
 * entry has that id.
 */
package cz.dorvezo.softphone.notification

import android.os.Parcel
import android.os.Parcelable
import cz.dorvezo.softphone.notification.impl.NotificationEmitter
import cz.dorvezo.util.digestSHA1ToInt

enum class NotificationType(
    override val id: Int,
    override val isPersistentAcrossSessions: Boolean = false
) : NotificationEmitter.Type {

    MessageGeneral(100),
    MessageAutoHide(101),
    MissedCall(200),
    CallInProgress(300),
    CallPutOnHold(301),
    CallIncoming(302),
    CallIncomingAnsweredElsewhere(303),
    CallIncomingAutoAnswered(304),
    Voicemail(400),
    Push(500),
    /**
     * AppUpdate and Logout are the only entries that set the persistence flag; every other entry
     * uses the default of false.
     */
    AppUpdate(600, true),
    Logout(700, true),
    BroadcastFail(-521101307),
    Chime(102);

    /**
     * The display name joins the entry name and id, for example "MissedCall[200]".
     */
    override val displayName: String
        get() = "$name[$id]"

    data class DynamicNotificationType(
        override val displayName: String,
        override val isPersistentAcrossSessions: Boolean
    ) : NotificationEmitter.Type {

        /**
         * The id is not in the primary constructor, so it is not parcelled and is recomputed from
         * the display name after unparcelling. Equal display names always give equal ids.
         */
        override val id = digestSHA1ToInt(displayName)

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(displayName)
            // The flag is stored as 1 or 0, and any non-zero int reads back as true.
            dest.writeInt(if (isPersistentAcrossSessions) 1 else 0)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<DynamicNotificationType> = Creator()
        }

        class Creator : Parcelable.Creator<DynamicNotificationType> {
            override fun createFromParcel(parcel: Parcel): DynamicNotificationType {
                return DynamicNotificationType(
                    displayName = parcel.readString()!!,
                    isPersistentAcrossSessions = parcel.readInt() != 0
                )
            }

            override fun newArray(size: Int): Array<DynamicNotificationType?> {
                return arrayOfNulls<DynamicNotificationType?>(size)
            }
        }
    }

    data class UnknownNotificationType (
        override val id: Int,
        override val isPersistentAcrossSessions: Boolean
    ) : NotificationEmitter.Type {

        /**
         * For example, an id of 42 gives "Unknown[42]".
         */
        override val displayName = "Unknown[$id]"

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(id)
            dest.writeInt(if (isPersistentAcrossSessions) 1 else 0)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<UnknownNotificationType> = Creator()
        }

        class Creator : Parcelable.Creator<UnknownNotificationType> {
            override fun createFromParcel(parcel: Parcel): UnknownNotificationType {
                return UnknownNotificationType(
                    id = parcel.readInt(),
                    isPersistentAcrossSessions = parcel.readInt() != 0
                )
            }

            override fun newArray(size: Int): Array<UnknownNotificationType?> {
                return arrayOfNulls<UnknownNotificationType?>(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Only the entry name is written, so id and persistence come from the entry itself.
        // valueOf throws if the name matches no entry.
        dest.writeString(name)
    }

    class Creator : Parcelable.Creator<NotificationType> {
        override fun createFromParcel(parcel: Parcel): NotificationType {
            return NotificationType.valueOf(parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<NotificationType?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NotificationType> = Creator()

        @JvmStatic
        @JvmOverloads
        fun createDynamic(displayName: String, isPersistentAcrossSessions: Boolean = false): NotificationEmitter.Type {
            return DynamicNotificationType(displayName, isPersistentAcrossSessions)
        }

        // Known ids map to their enum entry, anything else becomes an UnknownNotificationType
        @JvmStatic
        @JvmOverloads
        fun createFromId(id: Int, isPersistentAcrossSessions: Boolean = false): NotificationEmitter.Type {
            // When the id matches an entry, the flag argument is ignored; for example,
            // createFromId(600, false) still returns AppUpdate, which is persistent.
            return entries.firstOrNull { it.id == id } ?: UnknownNotificationType(id, isPersistentAcrossSessions)
        }
    }
}
