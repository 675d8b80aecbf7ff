/*
 * A click opens BackupActionFragment on the hosting activity's fragment manager under TAG. The
 * fragment gets notifyValueChanged as its refresh callback, so the widget's listeners hear
 * whatever it reports. The cast requires the row's context to be a FragmentActivity.
 */
package cz.dorvezo.forms.widget;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import cz.dorvezo.forms.fragment.BackupActionFragment;

import org.json.JSONObject;

/**
 * The event-history backup row: opens the backup's action sheet, and reports a delete as its
 * value change, so that a condition on the backup re-evaluates.
 */
public class BackupWidget extends Widget {
	public static final String TAG = "event_history_backup";

	public BackupWidget(JSONObject json) {
		super(json);
	}

	@Override
	protected void onClick(Context context) {
		BackupActionFragment fragment = new BackupActionFragment();
		fragment.setWidgetRefreshListener(this::notifyValueChanged);
		fragment.show(((FragmentActivity) context).getSupportFragmentManager(), TAG);
	}
}
