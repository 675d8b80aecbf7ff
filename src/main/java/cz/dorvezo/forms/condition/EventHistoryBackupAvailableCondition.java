/*
 * Makes a form condition true while an event history backup file path is stored, and re-evaluates
 * it whenever a bound widget reports a value change.
 */
package cz.dorvezo.forms.condition;

import android.text.TextUtils;

import cz.dorvezo.ali.Json;
import cz.dorvezo.forms.Item;
import cz.dorvezo.forms.widget.Widget;
import cz.dorvezo.preferences.GuiPreferences;

public class EventHistoryBackupAvailableCondition extends Condition implements Widget.OnValueChangedListener {
    public EventHistoryBackupAvailableCondition(Json.Dict json) {
        super(json);
    }

    @Override
    protected boolean evaluate() {
        // TextUtils.isEmpty counts null as empty, so an unset path also gives false.
        return !TextUtils.isEmpty(GuiPreferences.instance().getEventHistoryBackupFilePath());
    }

    @Override
    public void bind(Item item) {
        if (item instanceof Widget) {
            item.bindListener(this);
        }
    }

    @Override
    public void onValueChanged(Object value) {
        conditionChanged(evaluate());
    }

}
