/*
 * Groups the Android permissions that the app requests together into Permission objects.
 */
package cz.dorvezo.util;

import android.Manifest;

import cz.dorvezo.libsoftphone.permission.Permission;

/**
 * The permission groups the app asks for.
 */
public final class Permissions {
	private Permissions() {
	}

	/**
	 * Each group is one Permission over the manifest names given; PHONE and LOCATION each hold
	 * two.
	 */
	public static final Permission PHONE = new Permission(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
	public static final Permission BLUETOOTH = new Permission(Manifest.permission.BLUETOOTH_CONNECT);
	public static final Permission LOCATION = new Permission(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
	public static final Permission CONTACT = new Permission(Manifest.permission.READ_CONTACTS);
}
