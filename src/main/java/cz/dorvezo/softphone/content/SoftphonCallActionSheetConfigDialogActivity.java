package cz.dorvezo.softphone.content;

import cz.dorvezo.content.CallActionSheetConfigDialogActivity;

/**
 * The softphone's call action sheet configuration dialog.
 */
public class SoftphonCallActionSheetConfigDialogActivity extends CallActionSheetConfigDialogActivity {
}
