package it.san.smatApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Same two-button pattern as the other dialog, with its own strings. Its NoticeDialogListener is a
 * separate nested type, so a host must implement this one in particular.
 */
public class DlgApriImpostazioni extends DialogFragment {
	/*
	 * The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks. Each method
	 * passes the DialogFragment in case the host needs to query it.
	 */
	public interface NoticeDialogListener {
		public void onDialogPositiveClick(DialogFragment dialog);

		public void onDialogNegativeClick(DialogFragment dialog);
	}

	// Use this instance of the interface to deliver action events
	NoticeDialogListener mListener;

	// Override the Fragment.onAttach() method to instantiate the
	// NoticeDialogListener
	@Override
	public void onAttach(Activity activity) {
		// Casting while the fragment attaches makes a host without the listener fail at once, so
		// mListener is set before any button can be pressed.
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the NoticeDialogListener so we can send events to the
			// host
			mListener = (NoticeDialogListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString() + " deve implementare NoticeDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.dlg_apri_impostazioni_msg).setTitle(R.string.dlg_apri_impostazioni_title)
				.setPositiveButton(R.string.dlg_apri_impostazioni_ok, new DialogInterface.OnClickListener() {
					// Clicks are forwarded to the host with this fragment as argument; the dialog
					// itself performs no action.
					public void onClick(DialogInterface dialog, int id) {
						// Send the positive button event back to the host
						// activity
						mListener.onDialogPositiveClick(DlgApriImpostazioni.this);
					}
				}).setNegativeButton(R.string.dlg_apri_impostazioni_ko, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Send the negative button event back to the host
						// activity
						mListener.onDialogNegativeClick(DlgApriImpostazioni.this);
					}
				});

		return builder.create();
	}
}
