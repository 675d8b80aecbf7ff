/*
 * Exercises the Telecom-backed PhoneAccountService against Robolectric's TelecomManager. It covers
 * syncing under each callIntegrationMode value, switching between self-managed and system-managed
 * phone accounts, refusing a switch without READ_PHONE_STATE, and doing nothing on a device
 * without connection services. Results are read from TelecomUtil.getAllOurPhoneAccounts and
 * TelecomManager, not from the service.
 */
package cz.dorvezo.softphone.telecom

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.telecom.PhoneAccount
import android.telecom.TelecomManager
import androidx.test.core.app.ApplicationProvider
import cz.dorvezo.libsoftphone.telecom.TelecomUtil
import cz.dorvezo.preferences.GuiSoftphonePreferences
import cz.dorvezo.startup.Embryo
import cz.dorvezo.telecom.PhoneAccountService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhoneAccountServiceImplTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val telecom = context.getSystemService(TelecomManager::class.java)

    @Before
    fun grant() {
        // The permission is granted before every test; noPermissionLeavesTheAccountsAlone revokes
        // it itself to provoke the failure.
        shadowOf(context as Application).grantPermissions(Manifest.permission.READ_PHONE_STATE)
    }

    /** The factory ran at start; with connection services it is the Telecom one. */
    private fun service(): PhoneAccountService {
        // The feature must be set before create() so that the factory picks the Telecom
        // implementation; attach then hands it the context.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_CONNECTION_SERVICE, true)
        return PhoneAccountServiceImpl.create().also { it.attach(context) }
    }

    @Test
    fun bestEffortSyncLeavesOneSelfManagedAccount() {
        GuiSoftphonePreferences.instance().callIntegrationMode.set("bestEffort")
        val service = service()
        // Syncing twice must still leave a single account, so a repeated sync does not add a
        // second one.
        service.trySync()
        service.trySync()

        val ours = TelecomUtil.getAllOurPhoneAccounts(context)
        assertEquals(1, ours.size)
        assertTrue(telecom.getPhoneAccount(ours[0]).hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED))
        assertEquals(ConnectionService::class.java.name, ours[0].componentName.className)
        // With a self-managed account the app keeps its own call screen.
        assertFalse(service.shouldUseSystemCallUI())

        GuiSoftphonePreferences.instance().callIntegrationMode.set("off")
        // Switching the preference to "off" must remove every account of ours on the next sync.
        service.trySync()
        assertTrue(TelecomUtil.getAllOurPhoneAccounts(context).isEmpty())
    }

    @Test
    fun managedAccountIsFoundDisabledAndUsedOnceTheUserEnablesIt() {
        GuiSoftphonePreferences.instance().callIntegrationMode.set("managed")
        val service = service()
        service.changePhoneAccountMode(PhoneAccountService.PhoneAccountMode.SystemManaged)
        val handle = TelecomUtil.getAllOurPhoneAccounts(context).single()
        // A system-managed account starts disabled, and until the user enables it the system call
        // UI is not used.
        assertFalse(telecom.getPhoneAccount(handle).isEnabled)
        assertFalse(service.shouldUseSystemCallUI())
        // the user enables it in the system's calling accounts
        telecom.registerPhoneAccount(telecom.getPhoneAccount(handle).toBuilder().setIsEnabled(true).build())
        assertTrue(service.shouldUseSystemCallUI())

        GuiSoftphonePreferences.instance().callIntegrationMode.set("off")
        service.trySync()
        assertEquals(null, telecom.getPhoneAccount(handle))
    }

    @Test
    fun noPermissionLeavesTheAccountsAlone() {
        val service = service()
        service.changePhoneAccountMode(PhoneAccountService.PhoneAccountMode.SelfManaged)
        shadowOf(context as Application).denyPermissions(Manifest.permission.READ_PHONE_STATE)
        try {
            // Without the permission, the change must throw PhoneAccountException with this exact
            // message. Reaching the next line means no exception was thrown, and the test fails.
            service.changePhoneAccountMode(PhoneAccountService.PhoneAccountMode.SystemManaged)
            throw AssertionError("no exception")
        } catch (e: PhoneAccountService.PhoneAccountException) {
            assertEquals("Precondition checks failed", e.message)
        }
        // The self-managed account registered before the failed switch must still be there.
        assertEquals(1, TelecomUtil.getAllOurPhoneAccounts(context).size)
    }

    @Test
    fun withoutTelecomEverythingIsANoOp() {
        // The feature is not set here, so the service from Embryo is the one created at start
        // without connection services, and changing its mode registers nothing.
        val service = Embryo.getService(PhoneAccountService::class.java)
        service.changePhoneAccountMode(PhoneAccountService.PhoneAccountMode.SelfManaged)
        assertTrue(TelecomUtil.getAllOurPhoneAccounts(context).isEmpty())
    }
}
