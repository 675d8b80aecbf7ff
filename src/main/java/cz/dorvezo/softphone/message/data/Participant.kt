/*
 * Holds a display name and a URI and carries them through a Parcel. writeToParcel and
 * createFromParcel must keep the same field order.
 */
package cz.dorvezo.softphone.message.data

import android.os.Parcel
import android.os.Parcelable

/**
 * A party of a conversation or a picked contact: the name shown and the number or URI reached.
 */
data class Participant(
    val displayName: String,
    val uri: String,
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(displayName)
        dest.writeString(uri)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Participant> = object : Parcelable.Creator<Participant> {
            override fun createFromParcel(source: Parcel) =
                Participant(source.readString().orEmpty(), source.readString().orEmpty())

            override fun newArray(size: Int): Array<Participant?> = arrayOfNulls(size)
        }
    }
}
