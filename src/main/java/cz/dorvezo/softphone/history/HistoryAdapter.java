/*
 * Backs the history ListView with entries of a CallLogModel and tracks which rows are selected in
 * edit mode. Each row shows the name, number, relative time, a missed marker, a checkbox only
 * while editing and, when allowed, a call button only outside edit mode. While editing, a row tap
 * toggles its position and reports whether every row is now selected; otherwise the tap goes to
 * the listener. Leaving edit mode clears the selection.
 */
package cz.dorvezo.softphone.history;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.LinkedHashSet;
import java.util.Set;

import cz.dorvezo.gui.softphone.databinding.ItemHistoryBinding;
import cz.dorvezo.libsoftphone.event.NativeCallHistory;
import cz.dorvezo.softphone.app.EditModeFragment;
import cz.dorvezo.softphone.history.model.CallLogModel;

/**
 * Rows of the history list. Outside edit mode a row opens the call's details and its call button
 * calls back; in edit mode a tap selects or unselects the row.
 */
public class HistoryAdapter extends BaseAdapter implements EditModeFragment.EditModeAdapter {

	public interface Listener {
		void onRowClicked(int position);

		void onCallClicked(int position);

		void onSelectionChanged(boolean allChecked);
	}

	private final Context mContext;
	private final LayoutInflater mInflater;
	private final CallLogModel mModel;
	private final Listener mListener;
	private final boolean mShowCallAction;
	/**
	 * Holds row positions, not entry ids, so it stays valid only while the model keeps its order;
	 * getSelectedEvents hands out this live set itself.
	 */
	private final Set<Integer> mSelected = new LinkedHashSet<>();
	private boolean mEditMode;

	public HistoryAdapter(Context context, LayoutInflater inflater, CallLogModel model, Listener listener,
			boolean editMode, boolean showCallAction) {
		mContext = context;
		mInflater = inflater;
		mModel = model;
		mListener = listener;
		mEditMode = editMode;
		mShowCallAction = showCallAction;
	}

	@Override
	public Set<Integer> getSelectedEvents() {
		return mSelected;
	}

	@Override
	public boolean isEditMode() {
		return mEditMode;
	}

	@Override
	public void setEditMode(boolean editMode) {
		mEditMode = editMode;
		if (!editMode) {
			mSelected.clear();
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mModel.getCount();
	}

	@Override
	public Object getItem(int position) {
		return mModel.getEntry(position);
	}

	@Override
	public long getItemId(int position) {
		return mModel.getEntry(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are rebound instead of reinflated; every field and listener below is
		// reset, so nothing from the previous position remains.
		ItemHistoryBinding binding = convertView == null
				? ItemHistoryBinding.inflate(mInflater, parent, false)
				: ItemHistoryBinding.bind(convertView);
		NativeCallHistory.Entry entry = mModel.getEntry(position);
		// An empty display name falls back to the URI.
		binding.historyName.setText(entry.getDisplayName().isEmpty() ? entry.getUri() : entry.getDisplayName());
		binding.historyNumber.setText(entry.getUri());
		binding.historyTime.setText(DateUtils.getRelativeTimeSpanString(entry.getTimestamp()));
		binding.historyMissed.setVisibility(entry.getMissed() ? View.VISIBLE : View.GONE);
		binding.historyCheck.setVisibility(mEditMode ? View.VISIBLE : View.GONE);
		binding.historyCheck.setChecked(mSelected.contains(position));
		binding.historyCall.setVisibility(mShowCallAction && !mEditMode ? View.VISIBLE : View.GONE);
		// Listeners are set again on every bind so that they capture the current position.
		binding.historyCall.setOnClickListener(v -> mListener.onCallClicked(position));
		binding.getRoot().setOnClickListener(v -> {
			if (mEditMode) {
				toggle(position);
			} else {
				mListener.onRowClicked(position);
			}
		});
		return binding.getRoot();
	}

	private void toggle(int position) {
		// remove returns false when the position was not selected, so one call both unselects and
		// detects a new pick.
		if (!mSelected.remove(position)) {
			mSelected.add(position);
		}
		notifyDataSetChanged();
		// True only when every row is selected: with 5 rows and 5 selections it reports true, and
		// unselecting one then reports false.
		mListener.onSelectionChanged(mSelected.size() == getCount());
	}
}
