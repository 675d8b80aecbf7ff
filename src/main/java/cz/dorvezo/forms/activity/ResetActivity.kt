/*
 * Sends a reset or logout request down one of three paths chosen from its extras. With no mode it
 * shows a picker; with a mode and questions it shows a confirmation dialog; with a mode and no
 * questions it runs at once. Every path ends in run, or in finish when cancelled, so the activity
 * closes itself and shows no content of its own. run gets CloudNecromancer through Embryo and
 * picks one of four calls from the mode and whether an account was passed. The extra keys are
 * private, so the companion's intent builders are the only way to fill them.
 */
package cz.dorvezo.forms.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.IntentCompat
import cz.dorvezo.cloudsoftphone.reset.CloudNecromancer
import cz.dorvezo.deeplink.entity.ThemedCloudAccount
import cz.dorvezo.gui.R
import cz.dorvezo.preferences.CloudphonePreferences
import cz.dorvezo.reset.ResetMode
import cz.dorvezo.startup.Embryo

/**
 * Runs a reset or a logout, optionally into a new cloud account. With questions, the user confirms
 * it first (and the reset counts as the user's own); without, it runs at once. With no mode given,
 * the user picks one of the modes the resetModes preference allows.
 */
class ResetActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A saved state means the activity was recreated. Nothing is started again, so the request
        // is acted on only at the first creation.
        if (savedInstanceState != null) return

        // The mode travels as the enum's name. ResetMode.valueOf throws for a name that is not one
        // of its constants.
        val mode = intent.getStringExtra(EXTRA_MODE)?.let { ResetMode.valueOf(it) }
        val account = IntentCompat.getSerializableExtra(intent, EXTRA_ACCOUNT, ThemedCloudAccount::class.java)
        val askQuestions = intent.getBooleanExtra(EXTRA_ASK_QUESTIONS, false)

        when {
            mode == null -> chooseMode(account)
            askQuestions -> confirm(mode, account)
            else -> run(mode, account, wasUserInitiated = false)
        }
    }

    private fun confirm(mode: ResetMode, account: ThemedCloudAccount?) {
        AlertDialog.Builder(this)
            .setTitle(if (mode == ResetMode.Reset) R.string.reset_title else R.string.logout_title)
            .setMessage(if (mode == ResetMode.Reset) R.string.reset_question else R.string.logout_question)
            .setPositiveButton(if (mode == ResetMode.Reset) R.string.reset_action else R.string.logout_action) { _, _ ->
                run(mode, account, wasUserInitiated = true)
            }
            .setNegativeButton(R.string.cancel) { _, _ -> finish() }
            .setOnCancelListener { finish() }
            .show()
    }

    private fun chooseMode(account: ThemedCloudAccount?) {
        // Duplicates are dropped so each action is listed once, and an empty preference offers
        // every mode. For example, [Logout, Logout] becomes a single Logout, which then goes
        // straight to confirm.
        val modes = CloudphonePreferences.instance().getResetModes().distinct().ifEmpty { ResetMode.entries }
        if (modes.size == 1) {
            confirm(modes.single(), account)
            return
        }
        // Labels keep the order of modes, so the tapped index maps back through modes[which].
        val labels = modes.map { getString(if (it == ResetMode.Reset) R.string.reset_action else R.string.logout_action) }
        AlertDialog.Builder(this)
            .setTitle(R.string.reset_or_logout_title)
            .setItems(labels.toTypedArray()) { _, which -> run(modes[which], account, wasUserInitiated = true) }
            .setNegativeButton(R.string.cancel) { _, _ -> finish() }
            .setOnCancelListener { finish() }
            .show()
    }

    private fun run(mode: ResetMode, account: ThemedCloudAccount?, wasUserInitiated: Boolean) {
        // finish runs before the service call, so the screen is already closing when the reset or
        // logout acts.
        val necromancer = Embryo.getService(CloudNecromancer::class.java)
        finish()
        when (mode) {
            ResetMode.Reset ->
                if (account == null) necromancer.resetAndRestart(wasUserInitiated)
                else necromancer.resetWithNewAccount(account, wasUserInitiated)
            ResetMode.Logout ->
                if (account == null) necromancer.logoutAndRestart(wasUserInitiated)
                else necromancer.logoutWithNewAccount(account, wasUserInitiated)
        }
    }

    companion object {
        private const val EXTRA_MODE = "mode"
        private const val EXTRA_ACCOUNT = "account"
        private const val EXTRA_ASK_QUESTIONS = "askQuestions"

        /**
         * A null mode puts a null string extra; onCreate reads that back as no mode and answers
         * with the picker.
         */
        private fun intent(context: Context, mode: ResetMode?, account: ThemedCloudAccount?, askQuestions: Boolean) =
            Intent(context, ResetActivity::class.java)
                .putExtra(EXTRA_MODE, mode?.name)
                .putExtra(EXTRA_ACCOUNT, account)
                .putExtra(EXTRA_ASK_QUESTIONS, askQuestions)

        @JvmStatic
        fun getResetIntent(context: Context, askQuestions: Boolean) = intent(context, ResetMode.Reset, null, askQuestions)

        @JvmStatic
        fun getLogoutIntent(context: Context, askQuestions: Boolean) = intent(context, ResetMode.Logout, null, askQuestions)

        @JvmStatic
        fun getResetWithNewAccountIntent(context: Context, account: ThemedCloudAccount, askQuestions: Boolean) =
            intent(context, ResetMode.Reset, account, askQuestions)

        @JvmStatic
        fun getLogoutWithNewAccountIntent(context: Context, account: ThemedCloudAccount, askQuestions: Boolean) =
            intent(context, ResetMode.Logout, account, askQuestions)

        /** The user picks reset or logout. */
        @JvmStatic
        fun getResetOrLogoutWithNewAccountIntent(context: Context, account: ThemedCloudAccount) =
            intent(context, null, account, true)
    }
}
