/*
 * Keeps the listeners added through bindListener and calls each with the new value in
 * notifyValueChanged. The loop walks a copy, so a listener that binds another during the call does
 * not break the iteration.
 */
package cz.dorvezo.forms.widget;

import cz.dorvezo.forms.Item;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An item that holds a value and tells its listeners when the value changes.
 */
public class Widget extends Item {
	public interface OnValueChangedListener {
		void onValueChanged(Object value);
	}

	private final List<OnValueChangedListener> mListeners = new ArrayList<>();

	public Widget(JSONObject json) {
		super(json);
	}

	@Override
	public void bindListener(OnValueChangedListener listener) {
		mListeners.add(listener);
	}

	protected void notifyValueChanged(Object value) {
		for (OnValueChangedListener listener : new ArrayList<>(mListeners)) {
			listener.onValueChanged(value);
		}
	}
}
