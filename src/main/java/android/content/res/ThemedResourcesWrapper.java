/*
 * Wraps a base Resources object. The superclass is built from the base's assets, display metrics
 * and configuration, and the text and entry-name lookups forward to the base. A subclass overrides
 * only the lookups it changes, and getBaseResources lets callers check which base is wrapped.
 */
package android.content.res;

/**
 * Resources that answer from a base Resources object; subclasses change what some lookups give.
 * (In this package so that it can be a Resources of its own.)
 */
public class ThemedResourcesWrapper extends Resources {
	private final Resources mBase;

	@SuppressWarnings("deprecation")
	public ThemedResourcesWrapper(Resources base) {
		// Lookups that are not overridden here use the base's assets, metrics and configuration
		// through the superclass.
		super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
		mBase = base;
	}

	public Resources getBaseResources() {
		return mBase;
	}

	@Override
	public CharSequence getText(int id) throws NotFoundException {
		return mBase.getText(id);
	}

	@Override
	public CharSequence getText(int id, CharSequence def) {
		return mBase.getText(id, def);
	}

	@Override
	public CharSequence getQuantityText(int id, int quantity) throws NotFoundException {
		return mBase.getQuantityText(id, quantity);
	}

	@Override
	public String getResourceEntryName(int resid) throws NotFoundException {
		return mBase.getResourceEntryName(resid);
	}
}
