/*
 * Keeps at most one progress dialog, in a static field. Each show first dismisses the previous
 * dialog, and dismiss clears the field, so a second dismiss does nothing. Cancelling with the back
 * key sets isUploadCancel.
 */
package com.syvafen.wx.family.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.syvafen.wx.family.R;

/**
 * One progress dialog at a time, shown over a user action and dismissed when it ends.
 */
public class ProgressUtil {
	private static ProgressDialog sDialog;

	/** Set when the user cancels the dialog (back key); an upload then ends without a message. */
	public static boolean isUploadCancel;

	public static void showProgressDialog(Context context, String message) {
		showProgressDialog(context, message, true);
	}

	public static void showProgressDialog(Context context, String message, boolean cancelable) {
		// Closing the old dialog first keeps two dialogs from stacking when calls overlap.
		dismissProgressDialog();
		sDialog = new ProgressDialog(context, R.style.customer_progress_dialog);
		sDialog.setMessage(message);
		sDialog.setCancelable(cancelable);
		// A touch outside never cancels the dialog; only the back key does, and only when
		// cancelable is true.
		sDialog.setCanceledOnTouchOutside(false);
		// The flag is only ever set here; nothing in this class puts it back to false.
		sDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				isUploadCancel = true;
			}
		});
		sDialog.show();
	}

	public static void dismissProgressDialog() {
		if (sDialog != null) {
			try {
				// dismiss can throw once the owning activity's window is gone; the field is
				// cleared either way.
				sDialog.dismiss();
			} catch (IllegalArgumentException e) {
				// The activity that owned it is already gone.
			}
			sDialog = null;
		}
	}
}
