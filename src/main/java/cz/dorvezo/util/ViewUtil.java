package cz.dorvezo.util;

import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.theme.Theme;

/**
 * View helpers.
 */
public final class ViewUtil {
	private ViewUtil() {
	}

	/** Colours the dialog's buttons in the theme's toolbar colour once it shows. */
	public static void setDialogShowListener(AlertDialog dialog) {
		dialog.setOnShowListener(d -> {
			int color = Theme.getColorInt("@toolbar_background");
			for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
				Button button = dialog.getButton(which);
				if (button != null) {
					button.setTextColor(color);
				}
			}
		});
	}
}
