/*
 * Declares the extras the account settings screen reads, and builds the intent that carries both
 * the account id and the mode, so a caller sets them in one call.
 */
package cz.dorvezo.forms.activity;

import android.content.Context;
import android.content.Intent;

import cz.dorvezo.app.Activity;

/**
 * The settings form of one account.
 */
public class AccountActivity extends Activity {
	public static final String EXTRA_ACCOUNT_ID = "cz.dorvezo.forms.EXTRA_ACCOUNT_ID";
	/** 0: a newly imported account, 1: edit, 3: account settings. */
	public static final String EXTRA_MODE = "cz.dorvezo.forms.EXTRA_MODE";

	public static Intent getAccountActivityIntent(Context context, String accountId, int mode) {
		return new Intent(context, AccountActivity.class)
				.putExtra(EXTRA_ACCOUNT_ID, accountId)
				.putExtra(EXTRA_MODE, mode);
	}
}
