package com.fenvalin.vmenrollment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/* Shows a modal dialog with the list of available environments. */

public class EnvironmentDialogFragment extends DialogFragment {

    /* Dialog Interface to let the callback activity know that an option
    has been selected*/
    public interface EnvironmentSelectListener {
        void onEnvironmentSelected(DialogFragment dialog, int index);
    }

    EnvironmentSelectListener listener;

    /* Check to see if the listener implements our interface */

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener, otherwise attaching fails at once
            // instead of failing later when an item is clicked.
            listener = (EnvironmentSelectListener) activity;
        } catch(ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement EnvironmentSelectListener");
        }
    }

    /* prepares the list of hard-coded environments; on selection it saves
    * the environment name and its service URLs in permanent storage and
    * notifies the listener */
    @Override
    public Dialog onCreateDialog(Bundle saved) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Select Version");
        // The dialog can't be cancelled, so it is only dismissed after an environment has been
        // chosen.
        this.setCancelable(false);
        builder.setItems(
                new CharSequence[]{"QUICK CAM TEST", "305 DEV", "DEV", "QA", "UAT", "PROD"}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AppSettings.saveString("environment",
                                AppSettings.environmentNames[which]);
                        AppSettings.saveString("mainURL",
                                AppSettings.mainUrls[which]);
                        AppSettings.saveString("APIURL",
                                AppSettings.apiUrls[which]);
                        AppSettings.saveString("versionCheckerURL",
                                AppSettings.versionCheckerUrls[which]);
                        // All four preferences are committed before the listener runs, so the
                        // listener already reads the new environment.
                        listener.onEnvironmentSelected(EnvironmentDialogFragment.this, which);
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }
}
