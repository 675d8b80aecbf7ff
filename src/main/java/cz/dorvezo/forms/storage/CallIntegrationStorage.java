package cz.dorvezo.forms.storage;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.preferences.GuiSoftphonePreferences;
import cz.dorvezo.util.Types;

/**
 * Shows call integration as an on/off switch: on means "managed", off goes back to the mode
 * captured at construction, or to an earlier capture when the mode then is "managed".
 */
public class CallIntegrationStorage extends PreferencesStorage {
    private static final String HIVE_CALL_INTEGRATION = "hive_call_integration";
    private static final String KEY_ORIGINAL_VALUE = "key_original_value";

    public CallIntegrationStorage() {
        // Saves the original value; "managed", which the switch itself sets, keeps an earlier one
        String mode = GuiSoftphonePreferences.instance().callIntegrationMode.get();
        if (!mode.equals("managed") || Instance.Settings.getPrivateValue(HIVE_CALL_INTEGRATION, KEY_ORIGINAL_VALUE) == null) {
            Instance.Settings.setPrivateValue(HIVE_CALL_INTEGRATION, KEY_ORIGINAL_VALUE, mode);
        }
    }

    @Override
    public Object load(String key) {
        // The key is ignored. The switch reads true only for "managed".
        return GuiSoftphonePreferences.instance().callIntegrationMode.get().equals("managed");
    }

    @Override
    public void save(String key, Object value, Integer flags) {
        String originalValue = Instance.Settings.getPrivateValue(HIVE_CALL_INTEGRATION, KEY_ORIGINAL_VALUE);
        // If the snapshot was itself "managed", switching off keeps "managed".
        String newValue = Types.toBool(value) ? "managed" : originalValue;
        GuiSoftphonePreferences.instance().callIntegrationMode.set(newValue);
    }

    @Override
    public void reset(String root) {
        // Restores the snapshot whatever root is given.
        String originalValue = Instance.Settings.getPrivateValue(HIVE_CALL_INTEGRATION, KEY_ORIGINAL_VALUE);
        GuiSoftphonePreferences.instance().callIntegrationMode.set(originalValue);
    }
}
