/*
 * Shows one conversation screen, opened through Contract. The Builder packs the party, an optional
 * body and a keyboard flag into an Intent, and onCreate reads the same extras back to fill the
 * party label and the message field. The EXTRA_ constants are the only link between the two sides.
 */
package cz.dorvezo.softphone.message;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.databinding.ActivityMessageDetailBinding;
import cz.dorvezo.libsoftphone.event.StreamParty;

/**
 * A conversation with one party: who it is, and the message being written.
 */
public class MessageDetailActivity extends Activity {
	static final String EXTRA_PARTY = "cz.dorvezo.softphone.message.EXTRA_PARTY";
	static final String EXTRA_BODY = "cz.dorvezo.softphone.message.EXTRA_BODY";
	static final String EXTRA_SHOW_KEYBOARD = "cz.dorvezo.softphone.message.EXTRA_SHOW_KEYBOARD";

	private ActivityMessageDetailBinding mBinding;

	/** How to open the screen. */
	public static final class Contract {
		/**
		 * Private, because Contract only holds static entry points.
		 */
		private Contract() {
		}

		public static Builder displayConversation(StreamParty party) {
			// The party is kept as its current transport URI string, which is the text the screen
			// later shows.
			return new Builder(party.getCurrentTransportUri());
		}

		public static final class Builder {
			private final String mParty;
			private boolean mShowKeyBoard;
			private String mBody;

			/**
			 * Package-private, so callers outside the package must start from displayConversation.
			 */
			Builder(String party) {
				mParty = party;
			}

			/** The keyboard comes up with the screen. */
			public Builder showKeyBoard() {
				mShowKeyBoard = true;
				return this;
			}

			/** The message starts with this text. */
			public Builder withBody(String body) {
				mBody = body;
				return this;
			}

			public Intent build(Context context) {
				return new Intent(context, MessageDetailActivity.class)
						.putExtra(EXTRA_PARTY, mParty)
						.putExtra(EXTRA_BODY, mBody)
						.putExtra(EXTRA_SHOW_KEYBOARD, mShowKeyBoard);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBinding = ActivityMessageDetailBinding.inflate(getLayoutInflater());
		setContentView(mBinding.getRoot());
		mBinding.messageParty.setText(getIntent().getStringExtra(EXTRA_PARTY));
		String body = getIntent().getStringExtra(EXTRA_BODY);
		if (body != null) {
			mBinding.messageBody.setText(body);
		}
		// The keyboard comes up with the window only when the body field has focus and
		// SOFT_INPUT_STATE_VISIBLE is set. When the extra is missing, the flag reads as false.
		if (getIntent().getBooleanExtra(EXTRA_SHOW_KEYBOARD, false)) {
			mBinding.messageBody.requestFocus();
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
	}

	/** The engine could not send the message. */
	public void messageSendingComplete(String messageId) {
		Toast.makeText(this, getString(cz.dorvezo.gui.R.string.message_not_sent), Toast.LENGTH_LONG).show();
	}
}
