/*
 * Tints drawables through DrawableCompat. mutate() is called first so the tint stays on this
 * drawable rather than on the constant state it shares with others from the same resource.
 */
package cz.dorvezo.softphone.graphics.drawable;

import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;

public final class DrawableUtil {
	private DrawableUtil() {
	}

	/** Tints the drawable with the colour; a missing drawable is left alone. */
	public static void setDrawableColor(@Nullable Drawable drawable, @ColorInt int color) {
		if (drawable != null) {
			DrawableCompat.setTint(drawable.mutate(), color);
		}
	}
}
