/*
 * Makes a form condition true exactly when the softphone preferences' business flag is set; bind
 * attaches nothing, so no item change re-evaluates it.
 */
package cz.dorvezo.forms.condition;

import cz.dorvezo.ali.Json;
import cz.dorvezo.forms.Item;
import cz.dorvezo.preferences.GuiSoftphonePreferences;

public class BusinessAppCondition extends Condition {

    public BusinessAppCondition(Json.Dict json) {
        super(json);
    }

    @Override
    protected boolean evaluate() {
        return GuiSoftphonePreferences.instance().isBusiness.get();
    }

    @Override
    public void bind(Item item) {
    }
}
