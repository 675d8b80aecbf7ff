/*
 * Shows a bottom sheet of actions for the stored event history backup file: share, restore, delete
 * and cancel. The adapter lists its four labels in the order of the ACTION_ constants, so a tapped
 * row's position selects the action, and the sheet then dismisses. Sharing copies the file to
 * cache and shares the resulting URI; a successful restore ends all activities and the process; a
 * delete reports its outcome to an optional WidgetRefreshListener.
 */
package cz.dorvezo.forms.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.preferences.GuiPreferences;
import cz.dorvezo.reset.Necromancer;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BackupActionFragment extends BottomSheetDialogFragment {
    public static final String MIME_TYPE = "text/plain";
    public static final int ACTION_SHARE = 0;
    public static final int ACTION_RESTORE = 1;
    public static final int ACTION_DELETE = 2;
    public static final int ACTION_CANCEL = 3;
    private WidgetRefreshListener mWidgetRefreshListener;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.HistoryBackupBottomSheetDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView view = new ListView(getActivity());
        view.setBackgroundColor(Theme.getColor("@toolbar_background"));
        view.setDividerHeight(0);
        view.setAdapter(getAdapter());
        // Every tap, Cancel included, dismisses the sheet after its action has run.
        view.setOnItemClickListener((parent, view1, position, id) -> {
            onItemClick(parent, view1, position, id);
            dismiss();
        });
        return view;
    }

    private BackupActionItemAdapter getAdapter() {
        // This order must match ACTION_SHARE through ACTION_CANCEL, since onItemClick maps list
        // positions straight to those constants.
        List<String> strings = TextUtil.getStrings(R.string.share, R.string.restore, R.string.delete, R.string.cancel);
        List<SpannableString> list = new ArrayList<>();
        for (String s : strings) {
            list.add(Util.getFontSpannableString(s));
        }
        return new BackupActionItemAdapter(getActivity(), list);
    }

    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The path is read at click time, so each action uses whatever backup path is stored at
        // that moment.
        File file = new File(GuiPreferences.instance().getEventHistoryBackupFilePath());
        switch (position) {
            case ACTION_SHARE:
                shareBackup(file);
                break;
            case ACTION_RESTORE:
                restore(file);
                break;
            case ACTION_DELETE:
                // File.delete returns false rather than throwing when the file cannot be removed,
                // and that flag is what the listener receives.
                boolean result = file.delete();
                if (mWidgetRefreshListener != null) {
                    mWidgetRefreshListener.refreshOnDelete(result);
                }
                break;
            // Cancel and any other position do nothing here; the click handler still dismisses the
            // sheet.
            default:
                break;
        }
    }

    private void restore(File file) {
        // On success the shutdown is left to the confirmation dialog; on failure only a long toast
        // is shown.
        boolean isRestored = GuiPreferences.instance().restoreEventHistory();
        if (isRestored) {
            AlertDialog dialog = buildRestoreDialog();
            ViewUtil.setDialogShowListener(dialog);
            dialog.show();
        } else {
            Toast.makeText(getContext(), R.string.unable_to_restore_history, Toast.LENGTH_LONG).show();
        }
    }

    private void shareBackup(File file) {
        // When saveToCache returns null the share is skipped without any message.
        Uri uri = FileStorageManager.getInstance().saveToCache(file, file.getName());
        if (uri != null) {
            Util.ShareFileRequest request = new Util.ShareFileRequest.Builder()
                    .setUri(uri)
                    .setTitle(getString(R.string.share_event_history))
                    .setMimeType(MIME_TYPE)
                    .setSubject(getString(R.string.event_history_backup))
                    .build();
            Util.shareFile(requireActivity(), request);
        }
    }

    private AlertDialog buildRestoreDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.success);
        // OK closes every activity and removes the task, then asks the Necromancer service to stop
        // the SDK and kill the process.
        builder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
            dialogInterface.dismiss();
            Activity.finishAllAndRemoveTask();
            Embryo.getService(Necromancer.class).stopSDKAndKillProcess();
        });
        builder.setMessage(R.string.backup_restored_msg);
        AlertDialog dialog = builder.create();
        // Not cancelable, so back or an outside tap cannot skip the shutdown that OK performs.
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Renders the action labels with one row layout, reusing rows through a ViewHolder kept in
     * each row's tag.
     */
    static class BackupActionItemAdapter extends ArrayAdapter<SpannableString> {
        private Context mContext;
        public BackupActionItemAdapter(Context context, List<SpannableString> objects) {
            super(context, R.layout.history_backup_action_item, objects);
            mContext = context;
        }

        @Override
        public View getDropDownView(final int position, View convertView, final ViewGroup parent) {
            ViewHolder mViewHolder = null;
            if (convertView == null) {
                // Inflated without a parent, so the root's layout parameters are not applied;
                // caching the holder in the tag lets recycled rows skip findViewById.
                convertView = LayoutInflater.from(mContext).inflate(R.layout.history_backup_action_item, null);
                mViewHolder = new ViewHolder();
                mViewHolder.mItemView = convertView.findViewById(R.id.item_view);
                convertView.setTag(mViewHolder);
            } else {
                mViewHolder = (ViewHolder) convertView.getTag();
            }
            mViewHolder.mItemView.setText(getItem(position));
            return convertView;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // List rows and drop-down rows share one layout, so getView simply delegates.
            return getDropDownView(position, convertView, parent);
        }
        class ViewHolder {
            TextView mItemView;
        }
    }

    /**
     * Optional; when unset, a delete still happens but nothing is told of its result.
     */
    public void setWidgetRefreshListener(WidgetRefreshListener widgetRefreshListener) {
        mWidgetRefreshListener = widgetRefreshListener;
    }

    public interface WidgetRefreshListener {
        void refreshOnDelete(boolean result);
    }
}
