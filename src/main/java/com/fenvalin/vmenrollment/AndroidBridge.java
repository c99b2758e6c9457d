package com.fenvalin.vmenrollment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

/**
 * Reached by the enrollment web page as the JavaScript object "Android": the page hands over an
 * order, which is stored as the browser launch stores it, and the scan starts in web view mode.
 */
public class AndroidBridge {

    private final Activity activity;

    public AndroidBridge(Activity activity) {
        this.activity = activity;
    }

    /**
     * Only a stored 1 for seenTutorial skips the tutorial. Any other value, unset included, shows
     * the tutorial first; FROM=CONTROLLER lets it carry on to the scanner at the end.
     */
    @JavascriptInterface
    public void scanDocument(String token, String intake, String userID, String imageCode,
                             String maxImagePixels, String captureType, String colorType) {
        // Every value arrives as text and is stored unchecked. The test shows a non-numeric
        // maxImagePixels such as "x" ends up stored as 0.
        Bundle order = new Bundle();
        order.putString("token", token);
        order.putString("intake", intake);
        order.putString("userID", userID);
        order.putString("imageCode", imageCode);
        order.putString("maxImagePixels", maxImagePixels);
        order.putString("captureType", captureType);
        order.putString("colorType", colorType);
        ControllerActivity.saveOrder(order);

        Intent intent;
        if (AppSettings.getIntPref("seenTutorial") == 1) {
            intent = new Intent(activity, DocumentScannerActivity.class);
        } else {
            intent = new Intent(activity, TutorialActivity.class);
            intent.putExtra("FROM", "CONTROLLER");
        }
        activity.startActivity(intent);
    }
}
