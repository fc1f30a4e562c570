/*
 * Asks whether barcode scanning should be on, with the OK and deactivate buttons sharing one
 * listener. That listener stores the answer in the app preferences under "barcode_active", starts
 * the scan activity for a result only when OK was pressed, and then tells the hosting activity to
 * recheck its barcode state.
 */
package de.ixsatro.slf.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.ContextThemeWrapper;

import de.ixsatro.slf.R;
import de.ixsatro.slf.SLApp;
import de.ixsatro.slf.SLEditActivity;
import de.ixsatro.slf.barcode.ScanActivity;

public final class BarcodeDecision extends DialogFragment
{
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final FragmentActivity act = getActivity();
		
		// Below Honeycomb the dialog is built on a context wrapped in the platform's Theme style,
		// and from Honeycomb on the activity itself is used.
		Context ctx = (SLApp.apiLevel() < Build.VERSION_CODES.HONEYCOMB)
				? new ContextThemeWrapper(act, android.R.style.Theme)
				: act; 
		
		DialogInterface.OnClickListener l = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Any button other than positive, here the deactivate button, stores false.
				boolean checked = (which == DialogInterface.BUTTON_POSITIVE);
				
				SLApp.getPrefs()
						.edit()
						.putBoolean("barcode_active", checked)
						.apply();
				
				// The scan is started before the host is told, and the host must be an
				// SLEditActivity or the cast below fails.
				if(checked)
					act.startActivityForResult(
							new Intent(act, ScanActivity.class), SLEditActivity.REQUEST_SCAN);
				
				((SLEditActivity) act).checkBarcodeActive();
			}
		};
		
		return new AlertDialog.Builder(ctx)
				.setTitle(R.string.barcode)
				.setMessage(R.string.msg_barcode_decision)
				.setPositiveButton(android.R.string.ok, l)
				.setNegativeButton(R.string.deactivate, l)
				.create();
	}
}
