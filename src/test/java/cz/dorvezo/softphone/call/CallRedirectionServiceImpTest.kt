/*
 * Runs CallRedirectionServiceImp through Robolectric's ShadowCallRedirectionService to see whether
 * a native outgoing call is redirected to the app's phone account or placed unmodified. A change
 * to catchNewNativeOutgoingCall takes effect only after
 * CallRedirectionServiceImp.updatePreferences is called, so every test calls it before placing a
 * call. Setup gives the device the telephony and connection-service features, the call-redirection
 * role and READ_PHONE_STATE, and switches the app's phone account to self-managed mode.
 */
package cz.dorvezo.softphone.call

import android.Manifest
import android.app.Application
import android.app.role.RoleManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.telecom.PhoneAccountHandle
import androidx.test.core.app.ApplicationProvider
import cz.dorvezo.libsoftphone.call.GSMCallsService
import cz.dorvezo.libsoftphone.call.GSMCallsServiceImpl
import cz.dorvezo.libsoftphone.support.SDKServices
import cz.dorvezo.preferences.GuiSoftphonePreferences
import cz.dorvezo.softphone.telecom.PhoneAccountServiceImpl
import cz.dorvezo.telecom.PhoneAccountService
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCallRedirectionService
import org.robolectric.shadows.ShadowCallRedirectionService.RedirectionResult.RedirectionResultType

@RunWith(RobolectricTestRunner::class)
class CallRedirectionServiceImpTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val number = Uri.parse("tel:123456")
    /**
     * The call starts on a SIM account of another package, so a redirect is detected by its target
     * account belonging to the app's package.
     */
    private val simHandle = PhoneAccountHandle(android.content.ComponentName("com.android.phone", "Sim"), "sim")

    @Before
    fun device() {
        val pm = shadowOf(context.packageManager)
        pm.setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        pm.setSystemFeature(PackageManager.FEATURE_CONNECTION_SERVICE, true)
        shadowOf(context.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_CALL_REDIRECTION)
        shadowOf(context as Application).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        PhoneAccountServiceImpl.create().apply { attach(context) }
            .changePhoneAccountMode(PhoneAccountService.PhoneAccountMode.SelfManaged)
    }

    private fun placeCall(uri: Uri = number): ShadowCallRedirectionService.RedirectionResult {
        // Each call gets a fresh service instance.
        val service = Robolectric.setupService(CallRedirectionServiceImp::class.java)
        val shadow = Shadow.extract<ShadowCallRedirectionService>(service)
        shadow.placeCall(uri, simHandle, true)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The result is read only after idling the main looper, so a decision posted there has
        // been made.
        return shadow.redirectionResult.get()
    }

    @Test
    fun nativeCallIsRedirectedWhenTheSettingSaysSo() {
        GuiSoftphonePreferences.instance().catchNewNativeOutgoingCall.set("enabled")
        CallRedirectionServiceImp.updatePreferences()
        val result = placeCall()
        assertEquals(RedirectionResultType.REDIRECT_CALL, result.redirectionResultType)
        assertEquals(context.packageName, result.redirectCallArgs.get().targetPhoneAccount.componentName.packageName)
    }

    @Test
    fun nativeCallIsPlacedUnmodifiedOtherwise() {
        GuiSoftphonePreferences.instance().catchNewNativeOutgoingCall.set("disabled")
        CallRedirectionServiceImp.updatePreferences()
        assertEquals(RedirectionResultType.PLACE_CALL_UNMODIFIED, placeCall().redirectionResultType)

        // a call the app itself placed is never redirected
        GuiSoftphonePreferences.instance().catchNewNativeOutgoingCall.set("enabled")
        CallRedirectionServiceImp.updatePreferences()
        (SDKServices.get(GSMCallsService::class.java) as GSMCallsServiceImpl).ignoreRedirection(number)
        assertEquals(RedirectionResultType.PLACE_CALL_UNMODIFIED, placeCall().redirectionResultType)
        assertEquals(RedirectionResultType.REDIRECT_CALL, placeCall().redirectionResultType)
    }
}
