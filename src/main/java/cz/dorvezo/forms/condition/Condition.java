/*
 * Controls an item's visibility through a subclass's evaluate result. attach stores the item, then
 * lets the subclass bind to changes, then applies the first result, so the item is shown or hidden
 * at once. Later results go through conditionChanged, which does nothing before attach.
 */
package cz.dorvezo.forms.condition;

import cz.dorvezo.ali.Json;
import cz.dorvezo.forms.Item;

/**
 * Whether a form item is shown. Built from the item's "condition" definition (its "type" names a
 * class of this package); a condition that can change tells its item through
 * {@link #conditionChanged}.
 */
public abstract class Condition {
	public static class Attributes {
		public static final String TYPE = "type";
	}

	private Item mItem;

	public Condition(Json.Dict json) {
	}

	protected abstract boolean evaluate();

	/** Hooks the condition to ITEM's changes, if it follows any. */
	public abstract void bind(Item item);

	/** Makes this the condition of ITEM: binds it and shows ITEM only while it holds. */
	public void attach(Item item) {
		mItem = item;
		bind(item);
		conditionChanged(evaluate());
	}

	protected void conditionChanged(boolean satisfied) {
		if (mItem != null) {
			mItem.setVisible(satisfied);
		}
	}
}
