package cz.dorvezo.content;

import cz.dorvezo.app.Activity;

/**
 * The dialog screen that configures the call action sheet; each app flavour names its own.
 */
public class CallActionSheetConfigDialogActivity extends Activity {
}
