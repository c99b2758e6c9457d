package com.fenvalin.vmenrollment;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.function.BooleanSupplier;

import org.junit.Before;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Shared steps of the app's tests: a fresh app, the user's answers, orders and waiting. */
abstract class TestSupport {

    /** The app's static state outlives Robolectric's application, as a process would not. */
    @Before
    public void freshApp() {
        AppSettings.prefs = null;
        TutorialActivity.pageIndex = 0;
        // The scanner tests rely on card being the starting mode.
        DocumentScannerActivity.scanMode = "card";
        DocumentScannerActivity.imageBytes = null;
    }

    /**
     * grantPermissions grants all four, so the app's checks for them pass.
     */
    static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    }

    /** A back camera; with highSpec a 12 MP one on a 4 GB device, else Robolectric's small one. */
    static void backCamera(boolean highSpec) {
        // Without highSpec the camera keeps Robolectric's default parameters.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        if (!highSpec) return;
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        // The picture sizes the camera offers; 4000 x 3000 is the 12 MP one.
        parameters.set("picture-size-values", "640x480,4000x3000");
        camera.setParameters(parameters);
        camera.release();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4,000,000,000 bytes is the 4 GB device.
        memory.totalMem = 4000000000L;
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
    }

    /** Does what Android does once the scanner's surface exists; returns the camera it opened. */
    static Camera createSurface(DocumentScannerActivity scanner) {
        SurfaceHolder holder = scanner.<SurfaceView>findViewById(R.id.surfaceView).getHolder();
        // The callbacks Android would make, in its order: created, then changed to 320 x 470.
        scanner.surfaceCreated(holder);
        scanner.surfaceChanged(holder, 0, 320, 470);
        return ReflectionHelpers.getField(scanner, "camera");
    }

    /** The launch the browser makes for an order of the stand-in's orders file. */
    static Intent orderLaunch(String token, String intake, String userID, String imageCode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ControllerActivity.class);
        intent.putExtra("token", token);
        intent.putExtra("intake", intake);
        intent.putExtra("userID", userID);
        intent.putExtra("imageCode", imageCode);
        intent.putExtra("maxImagePixels", "1600");
        intent.putExtra("captureType", "document");
        intent.putExtra("colorType", "color");
        return intent;
    }

    /** Stores an order and the endpoints as the browser launch does. */
    static void storeOrder(String token, String intake, String userID, String imageCode) {
        ControllerActivity.saveOrder(orderLaunch(token, intake, userID, imageCode).getExtras());
        AppSettings.saveString("APIURL", AppSettings.apiUrls[AppSettings.apiUrls.length - 1]);
        AppSettings.saveString("versionCheckerURL",
                AppSettings.versionCheckerUrls[AppSettings.versionCheckerUrls.length - 1]);
    }

    /** Runs the main looper until the condition holds, as the app's threads answer. */
    static void waitFor(BooleanSupplier condition) {
        // Polls every 20 ms for at most 15 s, idling the main looper each turn so work the app's
        // threads post to it runs.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("the app did not get there in time");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the app to show a dialog with this title and returns the newest such. */
    static AlertDialog waitForDialog(String title) {
        AlertDialog[] found = new AlertDialog[1];
        waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // No break: the last match, the newest shown, is kept.
                if (dialog instanceof AlertDialog && title.equals(title((AlertDialog) dialog))) {
                    found[0] = (AlertDialog) dialog;
                }
            }
            return found[0] != null;
        });
        // Forgets the shown dialogs so a later wait cannot find this one again.
        ShadowDialog.reset();
        return found[0];
    }

    static String title(AlertDialog dialog) {
        CharSequence title = shadowOf(dialog).getTitle();
        // A missing title reads as "", so callers can compare it or test isEmpty.
        return title == null ? "" : title.toString();
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** The next screen the activity started, once it starts one. */
    static Intent waitForNextScreen(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The wait only peeks, so the intent is still queued and get takes it off.
        return shadowOf(activity).getNextStartedActivity();
    }
}
