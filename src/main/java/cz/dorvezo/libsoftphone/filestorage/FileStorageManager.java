/*
 * Copies files into a "shared" subfolder of the app cache and returns a FileProvider content Uri
 * for the copy, so other apps can open it. The authority comes from the package name and has to
 * match the provider the app declares.
 */
package cz.dorvezo.libsoftphone.filestorage;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import cz.dorvezo.ali.Log;
import cz.dorvezo.startup.Embryo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The app's files as other apps may reach them: copies into the shared part of the cache, handed
 * out as content Uris of the app's file provider.
 */
public final class FileStorageManager {
	private static final Log LOG = new Log(FileStorageManager.class);
	public static final String SHARED_CACHE_DIR = "shared";
	private static final FileStorageManager sInstance = new FileStorageManager();

	private FileStorageManager() {
	}

	public static FileStorageManager getInstance() {
		return sInstance;
	}

	public static String getAuthority(Context context) {
		// For package "a.b" this yields "a.b.files".
		return context.getPackageName() + ".files";
	}

	/** Copies FILE into the shared cache as NAME; its content Uri, or null when the copy fails. */
	public Uri saveToCache(File file, String name) {
		Context context = Embryo.getApplicationCtx();
		File target = new File(new File(context.getCacheDir(), SHARED_CACHE_DIR), name);
		try {
			// Creates the shared folder on first use. The result is ignored; if the folder cannot
			// be made, the copy fails with an IOException.
			target.getParentFile().mkdirs();
			// REPLACE_EXISTING lets a second save under the same name overwrite the first. A Uri
			// handed out earlier for that name then shows the new content.
			Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return FileProvider.getUriForFile(context, getAuthority(context), target);
		} catch (IOException | IllegalArgumentException e) {
			LOG.error("Cannot copy %s to the cache: %s", file, e);
			return null;
		}
	}
}
