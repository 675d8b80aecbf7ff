/*
 * TextWatcher whose only abstract method receives the full text after each edit, so a lambda can
 * implement it.
 */
package cz.dorvezo.libsoftphone.internal.util;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher that hands on the whole text after each change.
 */
@FunctionalInterface
public interface TextChangedListener extends TextWatcher {
	void onTextChangedTo(String text);

	@Override
	default void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	default void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	default void afterTextChanged(Editable s) {
		// Runs after the change is applied, so the text is the field's new content; a cleared
		// field gives an empty string.
		onTextChangedTo(s.toString());
	}
}
