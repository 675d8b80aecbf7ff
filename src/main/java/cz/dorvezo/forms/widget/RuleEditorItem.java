/*
 * Every click opens RuleEditorActivity with this item's ruleType, even when the definition names a
 * form; optInt gives 0 when ruleType is missing.
 */
package cz.dorvezo.forms.widget;

import android.content.Context;
import android.content.Intent;

import cz.dorvezo.forms.Item;
import cz.dorvezo.forms.activity.RuleEditorActivity;

import org.json.JSONObject;

/**
 * A row that opens the number-rewriting rule editor for the form's "ruleType".
 */
public class RuleEditorItem extends Item {
	private final int mRuleType;

	public RuleEditorItem(JSONObject json) {
		super(json);
		mRuleType = json.optInt("ruleType");
	}

	@Override
	protected void onClick(Context context) {
		context.startActivity(new Intent(context, RuleEditorActivity.class)
				.putExtra(RuleEditorActivity.EXTRA_RULE_TYPE, mRuleType));
	}
}
