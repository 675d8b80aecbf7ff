package cz.dorvezo.content;

/**
 * What a URL command asks of the GUI.
 */
public abstract class UrlCommandProcessorJavaAppInterface {
	/** Brings the tab with that id to front. */
	public abstract void showTabWithId(String tabId);
}
