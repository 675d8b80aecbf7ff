/*
 * Decides whether the managed call integration mode still needs a setup wizard, by checking the
 * phone and Bluetooth permissions and a system-managed phone account, and registers that account
 * when it is absent.
 */
package cz.dorvezo.forms.presenter;

import android.content.Context;
import android.os.Build;

import cz.dorvezo.libsoftphone.telecom.TelecomUtil;
import cz.dorvezo.preferences.GuiSoftphonePreferences;
import cz.dorvezo.softphone.call.util.CallUtil;
import cz.dorvezo.util.Permissions;

public class CallIntegrationPresenter {
    private final Context mContext;

    public CallIntegrationPresenter(Context context) {
        mContext = context;
    }

    public boolean shouldShowWizard(String value) {
        // Only the "managed" value can need the wizard; any other value returns false regardless
        // of permissions.
        return "managed".equals(value) && !areRequirementsSatisfied();
    }

    public boolean areRequirementsSatisfied() {
        return isPhonePermissionGranted() && isBluetoothPermissionGranted() && TelecomUtil
                .findSystemManagedPhoneAccountHandle(mContext).isPresent();
    }

    public void registerCallingAccount() {
        if (TelecomUtil.findSystemManagedPhoneAccountHandle(mContext).isPresent()) {
            // If account is already registered there is no need for us to fix anything
            return;
        }
        // The telephony components are put in a valid state before the managed account is ensured.
        GuiSoftphonePreferences preferences = GuiSoftphonePreferences.instance();
        preferences.ensureTelephonyComponentsInValidState();
        preferences.ensureApplicationHasManagedAccount();
    }

    private boolean isPhonePermissionGranted() {
        return Permissions.PHONE.isGranted();
    }

    private boolean isBluetoothPermissionGranted() {
        // Bluetooth permission is checked only on Android 12 (API S) and later; older releases
        // count it as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || Permissions.BLUETOOTH.isGranted();
    }

    public boolean canChangeValue(String oldValue, String newValue) {
        // A first value (old value null) is always accepted; otherwise a change is refused while
        // any non-terminal call exists.
        return oldValue == null || CallUtil.getNonTerminalCalls().findAny().isEmpty();
    }
}
