/*
 * Unpacks a theme zip into the "theme" folder under the app's files folder, and keeps in a
 * process-wide flag whether that folder has been made current by apply(). extract clears the
 * folder before writing and resets the flag, so a caller must call apply() after each successful
 * extract. On any read or write error the folder is removed.
 */
package cz.dorvezo.theme;

import android.content.Context;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Installs a downloaded theme archive: extracted into the app's theme folder, then applied.
 */
public final class ThemeUtil {
	private static final Log LOG = new Log(ThemeUtil.class);
	/**
	 * Volatile so isApplied on another thread sees the last extract or apply; it lives only in
	 * memory and starts false in every process.
	 */
	private static volatile boolean sApplied;

	private ThemeUtil() {
	}

	/** The folder the current theme is extracted to. */
	public static File getThemeDir() {
		Context context = AndroidUtil.getContext();
		return new File(context.getFilesDir(), "theme");
	}

	/** Extracts the archive into the theme folder (replacing what was there); false if it can't be read. */
	public static boolean extract(File archive) {
		File dir = getThemeDir();
		deleteRecursively(dir);
		// mkdirs also returns false when the folder still exists, so a folder that couldn't be
		// cleared ends the extract.
		if (!dir.mkdirs()) {
			return false;
		}
		try (ZipFile zip = new ZipFile(archive)) {
			for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
				File out = new File(dir, entry.getName());
				// Canonical paths resolve "..", so an entry such as "../x" fails the whole
				// extract. The separator suffix keeps a sibling folder such as "theme2" from
				// passing the prefix test.
				if (!out.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
					throw new IOException("Entry outside the theme folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				out.getParentFile().mkdirs();
				try (InputStream in = zip.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
					byte[] buf = new byte[8192];
					// read gives -1 at the end of the entry, which ends the loop.
					for (int n; (n = in.read(buf)) > 0; ) {
						os.write(buf, 0, n);
					}
				}
			}
			sApplied = false;
			return true;
		} catch (IOException e) {
			LOG.error("Theme %s not extracted: %s", archive, e);
			// Removes the partly written files so no incomplete theme stays behind.
			deleteRecursively(dir);
			return false;
		}
	}

	/** Makes the extracted theme the current one. */
	public static void apply() {
		// True only if the folder exists at this moment.
		sApplied = getThemeDir().isDirectory();
	}

	public static boolean isApplied() {
		return sApplied;
	}

	private static void deleteRecursively(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteRecursively(c);
			}
		}
		f.delete();
	}
}
