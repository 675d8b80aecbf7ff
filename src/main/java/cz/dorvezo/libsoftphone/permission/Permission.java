/*
 * Wraps a group of runtime permissions. It checks whether all of them are granted, reads the
 * permissions the manifest requests, and asks the user on the active screen through a one-off
 * ActivityResult registration.
 */
package cz.dorvezo.libsoftphone.permission;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import cz.dorvezo.startup.Embryo;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * A group of Android permissions asked for together (e.g. fine and coarse location).
 */
public class Permission {
	private final String[] mPermissions;

	public Permission(String... permissions) {
		mPermissions = permissions;
	}

	public String[] getPermissionStrings() {
		// Returns a copy, so callers cannot change the stored array.
		return mPermissions.clone();
	}

	/** True when every permission of the group is granted. */
	public boolean isGranted() {
		Context context = Embryo.getApplicationCtx();
		// An empty group counts as granted, and the first denied permission ends the check.
		for (String permission : mPermissions) {
			if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/** The permissions the app's manifest asks for. */
	public static Collection<String> getManifestPermissions() {
		Context context = Embryo.getApplicationCtx();
		try {
			// GET_PERMISSIONS is needed for requestedPermissions to be filled. It is null when the
			// manifest requests none.
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
			return info.requestedPermissions == null ? Collections.emptyList() : Arrays.asList(info.requestedPermissions);
		} catch (PackageManager.NameNotFoundException e) {
			return Collections.emptyList();
		}
	}

	/** The app holds {@code permission}. */
	public static boolean check(String permission) {
		return ContextCompat.checkSelfPermission(Embryo.getApplicationCtx(), permission) == PackageManager.PERMISSION_GRANTED;
	}

	// asking the user, from the screen in front (the engine's call-through contact needs CONTACT).

	/** Gets whether the permissions were granted. */
	public interface Callback {
		void onResult(boolean granted);
	}

	/** Asks the user for the permissions (on the active screen) unless they are granted already. */
	public void request(Callback callback) {
		// If everything is already granted, the callback answers at once on the caller's thread
		// and nothing is shown.
		if (isGranted()) {
			callback.onResult(true);
			return;
		}
		// The registration happens inside the lambda given to awaitAnyActive, using the activity
		// that lambda receives.
		cz.dorvezo.app.Activity.awaitAnyActive(activity -> {
			@SuppressWarnings("unchecked")
			androidx.activity.result.ActivityResultLauncher<String[]>[] launcher = new androidx.activity.result.ActivityResultLauncher[1];
			// A random key keeps concurrent requests from colliding in the registry. Registering
			// without a LifecycleOwner leaves unregistering to the result callback.
			launcher[0] = activity.getActivityResultRegistry().register("permission:" + java.util.UUID.randomUUID(),
					new androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions(), result -> {
						// Unregisters first, so each request frees its key once its result
						// arrives.
						launcher[0].unregister();
						// Rechecks the whole group instead of reading the result map. granted is
						// true only if every permission is held now, including any granted
						// earlier.
						callback.onResult(isGranted());
					});
			launcher[0].launch(mPermissions);
		});
	}
}
