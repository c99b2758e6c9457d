package com.fenvalin.vmenrollment;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Shows a simple dialog with a title, a message and an OK button.
 */
public class MessageDialog {

    /**
     * The context must be able to show a window, such as an Activity. OK only dismisses the
     * dialog.
     */
    public void showDialog(String title, String message, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", null);
        builder.create().show();
    }
}
