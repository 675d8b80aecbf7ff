/*
 * Singleton whose call-integration support lists "managed", "bestEffort" and "off". Mode checks
 * through it are true for exactly those three names.
 */
package cz.dorvezo.libsoftphone.internal.oem;

/**
 * What the device maker's system allows.
 */
public final class OEMProvider {
	private static final OEMProvider sInstance = new OEMProvider();

	private final CallIntegrationSupport mCallIntegrationSupport =
			new CallIntegrationSupport("managed", "bestEffort", "off");

	public static OEMProvider get() {
		return sInstance;
	}

	public CallIntegrationSupport getCallIntegrationSupport() {
		return mCallIntegrationSupport;
	}
}
