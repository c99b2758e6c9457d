/*
 * Runs as a Robolectric test to start the app by hand: the enrollment server is started on port
 * 443, ControllerActivity is built with extras taken from the -Dorder query string, and the run
 * waits until it starts a screen or shows a titled alert. A started screen is then built in turn,
 * or a started URI printed, the titled dialog is printed, and the server is stopped in finally.
 */
package com.fenvalin.vmenrollment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import enrollmentserver.EnrollmentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the enrollment server stand-in and launches the app as the browser does, with the order
 * given as -Dorder="token=...&intake=..." (none: web view mode), then prints where it got to.
 * Not part of the test run: the README's start command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends TestSupport {

    @Test
    public void launch() throws Exception {
        EnrollmentServer server = new EnrollmentServer(443);
        server.start();
        try {
            grantPermissions();
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ControllerActivity.class);
            // A made-up scheme lets Uri split and decode the query; an empty property gives no
            // parameters.
            Uri order = Uri.parse("order://app?" + System.getProperty("order", ""));
            for (String name : order.getQueryParameterNames()) {
                // Empty names, as from "&&" or a trailing "&", are skipped.
                if (!name.isEmpty()) intent.putExtra(name, order.getQueryParameter(name));
            }
            Activity screen = Robolectric.buildActivity(ControllerActivity.class, intent).setup().get();
            System.out.println("[app] launched " + screen.getClass().getSimpleName() + " with " + intent.getExtras());
            waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null || titledDialog() != null);
            Intent next = shadowOf(screen).getNextStartedActivity();
            // An intent with a component is a screen to build; one without is printed by its data,
            // such as a link.
            if (next != null && next.getComponent() != null) {
                Activity reached = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                System.out.println("[app] screen reached: " + reached.getClass().getSimpleName());
            } else if (next != null) {
                System.out.println("[app] opened: " + next.getDataString());
            }
            AlertDialog dialog = titledDialog();
            if (dialog != null) {
                System.out.println("[app] dialog: " + title(dialog) + "\n[app] " + message(dialog));
            }
        } finally {
            // Stops the server even when the wait fails, so the port is freed.
            server.stop();
        }
    }

    private static AlertDialog titledDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Untitled dialogs are skipped; the first shown alert with a title is returned.
            if (dialog instanceof AlertDialog && !title((AlertDialog) dialog).isEmpty()) return (AlertDialog) dialog;
        }
        return null;
    }
}
