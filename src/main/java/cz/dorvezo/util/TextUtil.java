/*
 * Resolves string resources, in order, through the application context.
 */
package cz.dorvezo.util;

import android.content.Context;

import cz.dorvezo.startup.Embryo;

import java.util.ArrayList;
import java.util.List;

/**
 * Text helpers.
 */
public final class TextUtil {
	private TextUtil() {
	}

	/** The strings of RES_IDS, in that order. */
	public static List<String> getStrings(int... resIds) {
		Context context = Embryo.getApplicationCtx();
		// No ids gives an empty list; each id must name a string resource, or getString throws.
		List<String> strings = new ArrayList<>(resIds.length);
		for (int id : resIds) {
			strings.add(context.getString(id));
		}
		return strings;
	}
}
