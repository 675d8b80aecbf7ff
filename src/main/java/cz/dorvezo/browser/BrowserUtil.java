/*
 * Loads HTML pages from the app's assets and fills placeholders in them. getLocalHTML tries each
 * extension in order and returns the first asset that opens, read whole as UTF-8.
 * replaceCustomErrorMessageInHTML substitutes a message that is fetched lazily.
 */
package cz.dorvezo.browser;

import android.content.Context;

import cz.dorvezo.startup.Embryo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Local HTML pages of the browser screens.
 */
public final class BrowserUtil {
	private BrowserUtil() {
	}

	/**
	 * The first of {@code dir/baseName.<extension>} (in the order of the extensions) that the app's
	 * assets hold, as text.
	 */
	public static Optional<String> getLocalHTML(File dir, String baseName, String[] extensions) {
		Context context = Embryo.getApplicationCtx();
		for (String extension : extensions) {
			String path = new File(dir, baseName + "." + extension).getPath();
			try (InputStream in = context.getAssets().open(path)) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
				return Optional.of(out.toString(StandardCharsets.UTF_8.name()));
			} catch (IOException ignored) {
				// not this extension
			}
		}
		return Optional.empty();
	}

	/**
	 * Replaces every {@code placeholder} in the html by the message; the message is asked for only
	 * when the placeholder is there, and a null message counts as empty.
	 */
	public static String replaceCustomErrorMessageInHTML(String html, String placeholder, Supplier<String> message) {
		if (!html.contains(placeholder)) {
			return html;
		}
		String text = message.get();
		// Replaces every occurrence literally, not as a regular expression.
		return html.replace(placeholder, text == null ? "" : text);
	}
}
