/*
 * Checks how NotificationType turns ids into types: a catalogue id gives the shared catalogue
 * object, any other id gives a type labelled with its number, and a dynamic type takes its id from
 * its name. Both kinds must compare equal after a Parcel round trip.
 */
package cz.dorvezo.softphone.notification

import android.os.Parcel
import cz.dorvezo.softphone.notification.impl.NotificationEmitter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric supplies a working android.os.Parcel, which typesSurviveAParcel needs on the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class NotificationTypeTest {
    @Test
    fun idsMapToTheCatalogueElseUnknown() {
        assertSame(NotificationType.Logout, NotificationType.createFromId(700))
        // Even with false as the second argument, id 700 comes back persistent, so the catalogue
        // entry decides this flag.
        assertTrue(NotificationType.createFromId(700, false).isPersistentAcrossSessions)
        val unknown = NotificationType.createFromId(42)
        assertEquals("Unknown[42]", unknown.displayName)
        assertFalse(unknown.isPersistentAcrossSessions)
    }

    @Test
    fun dynamicIdsComeFromTheName() {
        // Two separate calls with the same name must agree on the id, so the id comes from the
        // name and not from a counter.
        assertEquals(NotificationType.createDynamic("stream-1").id, NotificationType.createDynamic("stream-1").id)
        assertNotEquals(NotificationType.createDynamic("stream-1").id, NotificationType.createDynamic("stream-2").id)
    }

    @Test
    fun typesSurviveAParcel() {
        for (type in listOf<NotificationEmitter.Type>(NotificationType.CallIncoming, NotificationType.createDynamic("x", true))) {
            val parcel = Parcel.obtain()
            parcel.writeParcelable(type, 0)
            parcel.setDataPosition(0)
            val back = parcel.readParcelable<NotificationEmitter.Type>(javaClass.classLoader)
            assertEquals(type, back)
            assertEquals(type.id, back!!.id)
            parcel.recycle()
        }
    }
}
