/*
 * Shows alert dialogs built with AlertDialog.Builder, with overloads that take text or a string
 * resource id. Each path that builds a dialog first checks the context with
 * Utils.isContextAvailable and returns without showing anything if the check fails. Exceptions
 * from building or showing the dialog are printed, not thrown. The error overloads get their text
 * from Errors.getErrorMessageByCode, and the short overloads supply a listener that only dismisses
 * the dialog.
 */
package com.melnenia.pinpaddemo.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;

import com.melnenia.lib.exception.Errors;
import com.melnenia.lib.utils.Utils;

public class UIUtilsHelper {

	protected static String TAG = UIUtilsHelper.class.getSimpleName();

	public static void showErrorMessage(Context context, String errMsg, DialogInterface.OnClickListener onClickListener) {
		// A null or empty message falls back to the text for code -1.
		if (!TextUtils.isEmpty(errMsg)) {
			showAlert(context, errMsg, onClickListener);
		} else {
			showAlert(context, Errors.getErrorMessageByCode(context, -1), onClickListener);
		}
	}

	public static void showErrorMessage(Context context, int iErrNo, DialogInterface.OnClickListener onClickListener) {
		String err = Errors.getErrorMessageByCode(context, iErrNo);
		// Nothing is shown when no text exists for the code.
		if (err != null) {
			showAlert(context, err, onClickListener);
		}
	}

	public static void showErrorMessage(Context context, String errMsg) {
		showErrorMessage(context, errMsg, null);
	}

	public static void showAlert(Context context, String msg, DialogInterface.OnClickListener listenerOK) {
		if (!Utils.isContextAvailable(context)) {
			return;
		}
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			// Not cancelable, so the single ok button is the only way to close it; listenerOK may
			// be null.
			builder.setMessage(msg).setCancelable(false).setNeutralButton("ok", listenerOK).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void showAlert(Context context, int msg, boolean cancelable, DialogInterface.OnClickListener listenerOK) {
		if (!Utils.isContextAvailable(context)) {
			return;
		}
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(msg).setCancelable(cancelable);
			builder.setPositiveButton("ok", listenerOK);
			// Cancel only dismisses; an IllegalArgumentException from dismiss is ignored.
			builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
						dialog.dismiss();
					} catch (IllegalArgumentException e) {
					}
				}
			}).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void showAlert(Context context, int msg, boolean cancelable, DialogInterface.OnClickListener listenerOK, DialogInterface.OnClickListener listenerCancel) {
		if (!Utils.isContextAvailable(context)) {
			return;
		}
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(msg).setCancelable(cancelable);
			builder.setPositiveButton("ok", listenerOK);
			builder.setNegativeButton("cancel", listenerCancel).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void showAlert(Context context, int msg) {
		// getString runs before the context check in the delegate, so the resource is read even if
		// the dialog is then skipped.
		showAlert(context, context.getString(msg));
	}

	public static void showAlert(Context context, String msg) {
		showAlert(context, msg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					dialog.dismiss();
				} catch (IllegalArgumentException e) {
				}
			}
		});
	}

	public static void showAlert(Context context, final Handler handler, String msg) {
		showAlert(context, msg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					dialog.dismiss();
				} catch (IllegalArgumentException e) {
				}
				// After dismissing, an empty message with what 0 goes to the handler so the caller
				// can react on its thread.
				if (handler != null) {
					handler.sendEmptyMessage(0);
				}
			}
		});
	}

	public static void showAlert(Context context, int msg, DialogInterface.OnClickListener onClickListener) {
		// Resolves the resource to text and delegates to the string variant.
		showAlert(context, context.getString(msg), onClickListener);
	}
}
