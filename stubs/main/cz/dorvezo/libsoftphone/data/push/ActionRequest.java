package cz.dorvezo.libsoftphone.data.push;

/**
 * Stands in for the SDK's server notification request data: the in-app path a tap opens.
 */
public class ActionRequest {
	private final String mAppPath;

	public ActionRequest(String appPath) {
		mAppPath = appPath;
	}

	public String getAppPath() {
		return mAppPath;
	}
}
