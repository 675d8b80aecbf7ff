/*
 * Checks runtime permissions with a workaround for API 30 exactly: permissions listed in
 * checkFailurePermissions are checked through AppOpsManager instead of the package grant. If the
 * app ops service is missing, the check falls back to testPermission, which needs the normal grant
 * and, for READ_PHONE_STATE, a TelecomManager call that succeeds. Every other permission or API
 * level uses the inherited Api24 check.
 */
package cz.dorvezo.android.commonsKt

import android.Manifest.permission.READ_PHONE_STATE
import android.app.AppOpsManager
import android.content.Context
import android.os.Build
import android.telecom.TelecomManager
import android.util.Log

import androidx.core.content.ContextCompat

class Api30 : Api24() {
    override fun checkSelfPermission(context: Context, id: String): Boolean =
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R)
            if (checkFailurePermissions.containsKey(id))
                try {
                    checkWithAppOps(context, checkFailurePermissions[id]!!)
                } catch (e: IllegalStateException) {
                    Log.e(
                        this::class.simpleName.toString(),
                        "Failed to confirm app ops permission for : $id due to ${e.message}",
                        e.cause
                    )
                    testPermission(context, id)
                }
            else super.checkSelfPermission(context, id)
        else super.checkSelfPermission(context, id)

    /**
     * Only MODE_ALLOWED counts as granted, so other modes such as ignored or default return false;
     * throws when the app ops service is unavailable.
     */
    @Throws(IllegalStateException::class)
    private fun checkWithAppOps(context: Context, permission: String) =
        (ContextCompat.getSystemService(context, AppOpsManager::class.java)?.unsafeCheckOpNoThrow(
            permission,
            context.applicationInfo.uid,
            context.packageName
        ) ?: throw IllegalStateException("Missing app ops manager.")) == AppOpsManager.MODE_ALLOWED

    // Fallback check: the permission must be granted and, for phone state, actually usable.
    private fun testPermission(context: Context, permission: String): Boolean {
        if (!super.checkSelfPermission(context, permission)) return false
        var result = true
        if (permission == READ_PHONE_STATE) {
            try {
                // The result is discarded; the call only probes whether phone state can actually
                // be read, and any exception marks the permission unusable.
                ContextCompat.getSystemService(context, TelecomManager::class.java)!!.selfManagedPhoneAccounts
            } catch (e: Exception) {
                result = false
            }
        }
        if (!result)
            Log.w(this::class.simpleName.toString(), "Permission granted test failed : $permission ")

        return result
    }

    companion object {
        // Permissions verified through app ops on API 30, mapped to their app op names.
        private val checkFailurePermissions = mutableMapOf(
            READ_PHONE_STATE to AppOpsManager.OPSTR_READ_PHONE_STATE
        )
    }
}
