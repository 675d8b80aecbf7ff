package cz.dorvezo.android.commons;

public final class R {
	private R() {
	}
}
