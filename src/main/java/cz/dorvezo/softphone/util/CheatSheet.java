package cz.dorvezo.softphone.util;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

/**
 * Long-press tooltips: a long press on the view shows its text in a toast near the view.
 */
public final class CheatSheet {
	private CheatSheet() {
	}

	/** Uses the view's content description as the text. */
	public static void setup(View view) {
		// The description is read at each press, so later changes show up; the other overload
		// keeps the text it was given.
		view.setOnLongClickListener(v -> show(v, v.getContentDescription()));
	}

	public static void setup(View view, CharSequence text) {
		view.setOnLongClickListener(v -> show(v, text));
	}

	private static boolean show(View view, CharSequence text) {
		// Returning false leaves the long press unconsumed, so nothing is shown and the view's
		// other long-press handling can run.
		if (TextUtils.isEmpty(text)) {
			return false;
		}
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		Toast toast = Toast.makeText(view.getContext(), text, Toast.LENGTH_SHORT);
		// The toast's top-left corner goes just under the view's bottom-left: a view at (100, 400)
		// with height 48 gets its toast at (100, 448).
		toast.setGravity(Gravity.TOP | Gravity.START, location[0], location[1] + view.getHeight());
		toast.show();
		return true;
	}
}
