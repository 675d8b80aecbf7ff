/*
 * A Kotlin fun interface, so a lambda can stand for it.
 */
package cz.dorvezo.provisioning

/**
 * Told after each provisioning that was applied.
 */
fun interface ProvisioningCallback {
    fun onProvisioningChanged()
}
