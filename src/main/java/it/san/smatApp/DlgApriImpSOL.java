package it.san.smatApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Confirmation dialog whose two buttons are forwarded to the host activity, so the host decides
 * what each choice does.
 */
public class DlgApriImpSOL extends DialogFragment {
    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. */
    public interface NoticeDialogListener {
        /**
         * Receives this fragment so the host can tell which dialog raised the event.
         */
        public void onDialogPositiveClick(DialogFragment dialog);
        public void onDialogNegativeClick(DialogFragment dialog);
    }
    
    // Use this instance of the interface to deliver action events
    NoticeDialogListener mListener;
    
    // Override the Fragment.onAttach() method to instantiate the NoticeDialogListener
    @Override
    public void onAttach(Activity activity) {
        // The host is cast here, so attaching to an activity that lacks NoticeDialogListener fails
        // at once instead of on the first click.
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the NoticeDialogListener so we can send events to the host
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
        // The clicks go to whichever activity is currently attached, which is the one set in
        // onAttach.
        builder.setMessage(R.string.dlg_apri_imp_sol_msg)
               .setTitle(R.string.dlg_apri_imp_sol_title)
               .setPositiveButton(R.string.dlg_apri_imp_sol_ok, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // Send the positive button event back to the host activity
                       mListener.onDialogPositiveClick(DlgApriImpSOL.this);
                   }
               })
               .setNegativeButton(R.string.dlg_apri_imp_sol_ko, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // Send the negative button event back to the host activity
                       mListener.onDialogNegativeClick(DlgApriImpSOL.this);
                   }
               });
        
        return builder.create();
    }
}
