package cz.dorvezo.softphone.browser.ipc.mediator;

/**
 * The JavaScript namespace a mediator talks through ({@code window.<scope>}).
 */
public enum IPCScope {
	Dorvezo("dorvezo");

	private final String mScope;

	IPCScope(String scope) {
		mScope = scope;
	}

	public String getScope() {
		return mScope;
	}
}
