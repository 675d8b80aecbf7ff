/*
 * Base for home tabs. It tracks whether the home screen has selected the tab and lets the tab
 * consume back presses. Smart-link navigation reaches onNavigateSmartLink when the view exists, or
 * is kept until then. Services come from Embryo.
 */
package cz.dorvezo.softphone.app;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cz.dorvezo.libsoftphone.data.SmartLink;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.widget.decor.InsetsBehavior;

/**
 * A tab of the home screen. The home screen tells it when it is selected or deselected, hands it
 * system back first, and passes it smart-link navigation: a navigate action that arrives before
 * the tab's view exists waits in {@link #getNavigateAction()}.
 */
public class HomeFragment extends Fragment {
	/**
	 * Set only by onSelected and onDeselected. The home screen checks it so that neither call is
	 * repeated.
	 */
	private boolean mSelected;
	@Nullable
	private SmartLink.NavigateAction mNavigateAction;

	public <T> T getService(Class<T> cls) {
		return Embryo.getService(cls);
	}

	public boolean isSelected() {
		return mSelected;
	}

	public void onSelected() {
		mSelected = true;
	}

	public void onDeselected() {
		mSelected = false;
	}

	/** True when the tab used the back press. */
	public boolean onBackPressed() {
		return false;
	}

	/** A smart link navigates to this tab while its view exists. */
	public void onNavigateSmartLink(SmartLink.NavigateAction navigateAction) {
	}

	/** The navigate action to apply when the view is created, or null. */
	@Nullable
	public SmartLink.NavigateAction getNavigateAction() {
		return mNavigateAction;
	}

	/** Hands the tab a smart link's navigate action: at once when its view exists, else later. */
	public void navigateSmartLink(SmartLink.NavigateAction navigateAction) {
		if (getView() != null) {
			onNavigateSmartLink(navigateAction);
		} else {
			// Only the latest action is kept, so a newer one arriving before the view exists
			// replaces it. This class never clears it; subclasses read it through
			// getNavigateAction.
			mNavigateAction = navigateAction;
		}
	}

	/**
	 * Tabs overlay the keyboard unless a subclass returns another behavior.
	 */
	public InsetsBehavior getImeBehavior() {
		return InsetsBehavior.Overlay;
	}
}
