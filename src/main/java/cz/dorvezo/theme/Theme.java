/*
 * Resolves theme names of the form "@name" to the app's own colour, drawable and string resources
 * through the application context from Embryo. It gives null, or transparent for getColorInt, when
 * no resource of that name and type exists. Every lookup goes through identifier, which turns the
 * name into a resource id.
 */
package cz.dorvezo.theme;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import cz.dorvezo.startup.Embryo;

/**
 * The app's theme, looked up by theme names ("@toolbar_background"): each name is the app's
 * resource of that name (colour, drawable or string), so a branded build's resources are its theme.
 */
public final class Theme {
	private Theme() {
	}

	/** The colour of theme name NAME, or null when the theme has none. */
	public static Integer getColor(String name) {
		Context context = Embryo.getApplicationCtx();
		int id = identifier(context, name, "color");
		// getIdentifier gives 0 for a missing resource, so 0 means the theme has no such entry.
		return id == 0 ? null : ContextCompat.getColor(context, id);
	}

	/** As {@link #getColor}, transparent when the theme has no such colour. */
	public static int getColorInt(String name) {
		Integer color = getColor(name);
		return color == null ? android.graphics.Color.TRANSPARENT : color;
	}

	/** The drawable of theme name NAME, or null when the theme has none. */
	public static Drawable getDrawable(String name) {
		Context context = Embryo.getApplicationCtx();
		int id = identifier(context, name, "drawable");
		return id == 0 ? null : ContextCompat.getDrawable(context, id);
	}

	/** The text of theme name NAME, or null when the theme has none. */
	public static String getString(String name) {
		Context context = Embryo.getApplicationCtx();
		int id = identifier(context, name, "string");
		return id == 0 ? null : context.getString(id);
	}

	private static int identifier(Context context, String name, String type) {
		// Names that are null, lack the leading "@" or are only "@" give 0 without a lookup.
		// "@toolbar_background" looks up "toolbar_background" of the given type in the app's own
		// package.
		if (name == null || !name.startsWith("@") || name.length() < 2) {
			return 0;
		}
		Resources resources = context.getResources();
		return resources.getIdentifier(name.substring(1), type, context.getPackageName());
	}
}
