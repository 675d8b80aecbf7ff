/*
 * Shows a tab on request of a URL command by starting HomeActivity with ACTION_SHOW_TAB and the
 * tab id as an extra, in a new task because the context used need not be an activity.
 */
package cz.dorvezo.softphone.content;

import android.content.Intent;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.UrlCommandProcessorJavaAppInterface;
import cz.dorvezo.softphone.app.HomeActivity;

public class SoftphoneUrlCommandProcessorJavaAppInterface extends UrlCommandProcessorJavaAppInterface {

	@Override
	public void showTabWithId(String tabId) {
		Intent intent = new Intent(AndroidUtil.getContext(), HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(HomeActivity.EXTRA_TAB_ID,
				tabId);
		intent.setAction(HomeActivity.ACTION_SHOW_TAB);

		AndroidUtil.getContext().startActivity(intent);
	}
}
