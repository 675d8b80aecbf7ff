/*
 * Restarts the app process with a new cloud account. After the inherited termination preparation,
 * it builds a VIEW intent aimed at the LoginAlias component and attaches the account as a
 * provisioning link when one can be formatted. It then enables that component and hands the intent
 * to ProcessPhoenix.
 */
package cz.dorvezo.cloudsoftphone.reset

import android.content.ComponentName
import android.content.Intent
import android.net.Uri

import com.jakewharton.processphoenix.ProcessPhoenix

import cz.dorvezo.ali.Log
import cz.dorvezo.ali.sm.ServiceResolver
import cz.dorvezo.cloudsoftphone.provisioning.ThemedCloudAccountFactory
import cz.dorvezo.deeplink.SupportedSchemesService
import cz.dorvezo.deeplink.entity.SupportedScheme
import cz.dorvezo.deeplink.entity.ThemedCloudAccount
import cz.dorvezo.reset.TerminatorImpl
import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.util.Util

class CloudTerminatorImpl : TerminatorImpl(), CloudTerminator {
    private lateinit var supportedSchemesService: SupportedSchemesService

    override fun acquireDependencies(resolver: ServiceResolver<ApplicationServices.Service>) {
        super.acquireDependencies(resolver)

        supportedSchemesService = resolver.getService(SupportedSchemesService::class.java)
    }

    override fun restartProcessWithNewAccount(cloudAccount: ThemedCloudAccount) {
        LOG.info("Restarting process with new account")
        prepareForProcessTermination()

        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.setPackage(packageName)
        intent.component = ComponentName(this, "cz.dorvezo.cloudsoftphone.LoginAlias")

        val supportedScheme = supportedSchemesService.getAnySupportedScheme(SupportedScheme.Type.Provisioning)
        // The scheme is null when the service returns no provisioning scheme; if no link results,
        // the intent is sent without data.
        val link = ThemedCloudAccountFactory.formatCSCLink(cloudAccount, supportedScheme?.value)
        if (link != null) {
            intent.data = Uri.parse(link)
        }

        // The component is enabled before the rebirth, because an intent aimed at a disabled
        // component cannot start it.
        Util.enableComponent("cz.dorvezo.cloudsoftphone.LoginAlias", true)
        ProcessPhoenix.triggerRebirth(this, intent)
        // Keeps the calling thread blocked for ten seconds so that it does not carry on while
        // ProcessPhoenix replaces the process.
        Thread.sleep(10_000)
    }

    companion object {
        private val LOG = Log(CloudTerminatorImpl::class.java)
    }
}
