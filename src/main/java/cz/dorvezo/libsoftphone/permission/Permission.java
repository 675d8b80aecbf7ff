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
		return mPermissions.clone();
	}

	/** True when every permission of the group is granted. */
	public boolean isGranted() {
		Context context = Embryo.getApplicationCtx();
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
}
