/*
 * Base for home tabs that can switch their list into a selection mode. The mode and the selection
 * live in the adapter that subclasses return from getAdapter. This class only turns the mode on
 * and off: it leaves the mode on back press or when the tab is deselected. It also disposes
 * registered resources when the fragment is destroyed.
 */
package cz.dorvezo.softphone.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import cz.dorvezo.commons.Disposable;
import cz.dorvezo.libsoftphone.event.RemoteUser;

/**
 * A home tab whose list has an edit mode: rows are selected and the selection deleted.
 */
public abstract class EditModeFragment extends HomeFragment {

	/** The list adapter of an edit-mode tab. */
	public interface EditModeAdapter {
		/** Positions of the selected rows; clearing it clears the selection. */
		Set<Integer> getSelectedEvents();

		boolean isEditMode();

		void setEditMode(boolean editMode);
	}

	public interface OnCheckedChangedListener {
		void onGroupCheckedChanged(boolean checked);
	}

	/**
	 * Holds the disposables passed to disposeWhenDestroyed. onDestroy disposes all of them and
	 * empties the list.
	 */
	private final List<Disposable> mDisposables = new ArrayList<>();

	/** Told when the whole selection is checked or unchecked. */
	protected OnCheckedChangedListener onCheckedChangedListener = checked -> {
	};

	public int getEditModeType() {
		return 0;
	}

	public void disposeWhenDestroyed(Disposable disposable) {
		mDisposables.add(disposable);
	}

	public boolean isInEditMode() {
		return getAdapter().isEditMode();
	}

	public void startEditMode() {
		getAdapter().setEditMode(true);
	}

	public void stopEditMode() {
		// The selection is cleared before the mode is turned off, so the next edit mode starts
		// with no rows selected.
		getAdapter().getSelectedEvents().clear();
		getAdapter().setEditMode(false);
	}

	@Override
	public boolean onBackPressed() {
		// Consumes back only while the fragment is attached, has a view and is in edit mode.
		// Otherwise the parent's handling decides.
		if (isAdded() && getView() != null && isInEditMode()) {
			stopEditMode();
			return true;
		}
		return super.onBackPressed();
	}

	@Override
	public void onDeselected() {
		super.onDeselected();
		if (getView() != null && isInEditMode()) {
			stopEditMode();
		}
	}

	@Override
	public void onDestroy() {
		for (Disposable d : mDisposables) {
			d.dispose();
		}
		mDisposables.clear();
		super.onDestroy();
	}

	public abstract void deleteSelectedItems();

	public abstract EditModeAdapter getAdapter();

	public abstract RemoteUser getEventForId(int position);
}
