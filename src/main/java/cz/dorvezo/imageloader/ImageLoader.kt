/*
 * Wraps a Glide RequestManager made from the application context, so requests are not tied to one
 * screen's lifecycle. asStreamPartyAvatar turns a party's contact into a contact photo URI and
 * returns a bitmap request that starts only when the caller loads it into a target. clear cancels
 * such a request. BitmapImageTarget lets callers handle only the finished bitmap.
 */
package cz.dorvezo.imageloader

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.ContactsContract
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import cz.dorvezo.libsoftphone.contacts.ContactSource
import cz.dorvezo.libsoftphone.event.StreamParty
import cz.dorvezo.libsoftphone.internal.contacts.ContactsUtil

/**
 * Loads images (contact avatars) through Glide.
 */
class ImageLoader private constructor(private val requests: RequestManager) {

    /** [highResolution]: the full contact photo rather than its thumbnail. */
    data class AvatarParams(val highResolution: Boolean)

    /** The party's address-book photo; a party without a contact loads nothing (the error image). */
    fun asStreamPartyAvatar(party: StreamParty, params: AvatarParams): RequestBuilder<Bitmap> {
        val contact = party.contactId
        val photo = if (contact != null && contact.source == ContactSource.ADDRESS_BOOK) {
            // The photo path is appended to the contact's lookup URI: DISPLAY_PHOTO for the
            // full-size image, CONTENT_DIRECTORY for the thumbnail.
            Uri.withAppendedPath(
                Uri.parse(ContactsUtil.getLookupUri(contact.id)),
                if (params.highResolution) ContactsContract.Contacts.Photo.DISPLAY_PHOTO else ContactsContract.Contacts.Photo.CONTENT_DIRECTORY
            )
        } else {
            null
        }
        return requests.asBitmap().load(photo)
    }

    fun clear(target: Target<*>) {
        requests.clear(target)
    }

    /** A target that hands the loaded bitmap to [onBitmapLoaded]. */
    abstract class BitmapImageTarget : CustomTarget<Bitmap>() {
        abstract fun onBitmapLoaded(resource: Bitmap)

        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            onBitmapLoaded(resource)
        }

        /**
         * The target holds no bitmap of its own, so there is nothing to drop when Glide clears the
         * load.
         */
        override fun onLoadCleared(placeholder: Drawable?) {
        }
    }

    companion object {
        @JvmStatic
        fun create(context: Context): ImageLoader = ImageLoader(Glide.with(context.applicationContext))
    }
}
