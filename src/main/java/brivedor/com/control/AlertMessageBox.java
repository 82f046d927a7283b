/*
 * Shows a one-button alert dialog built from a caller-supplied title, message and icon choice;
 * Show is static and needs a Context that can host a dialog.
 */
package brivedor.com.control;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import brivedor.com.sschool.R;

/**
 * This class manage show a dialog alert message
 * 
 */
public class AlertMessageBox {
	public enum AlertMessageBoxIcon {
		Error, Info, 
	}

	public static void Show(Context context, String title, String message,
			AlertMessageBoxIcon btnIcon) {
		AlertDialog alertDialog;
		alertDialog = new AlertDialog.Builder(context).create();

		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		switch (btnIcon) {
		case Error:
			alertDialog.setIcon(R.mipmap.ic_launcher);
			break;
		case Info:
			alertDialog.setIcon(R.mipmap.ic_launcher);
			break;
		default:
			break;
		}

		// The click listener is empty because an AlertDialog button dismisses the dialog on its
		// own after the listener runs.
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		alertDialog.show();
	}
}
