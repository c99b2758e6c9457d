/*
 * Robolectric tests for the screens and checks that need no enrollment server. Each test builds
 * activities through their lifecycle with Robolectric, clicks views or calls WebView client
 * callbacks directly, then checks the next started intent, the dialog shown or the values left in
 * AppSettings. Helpers such as grantPermissions, orderLaunch, backCamera, waitForDialog and
 * message come from TestSupport, which the class extends and imports statically. Preferences saved
 * by one step are what later steps of the same test read, so the order of saves and launches
 * inside a test matters.
 */
package com.fenvalin.vmenrollment;

import static com.fenvalin.vmenrollment.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyTypeface;

/** The screens and checks that need no server. */
@RunWith(RobolectricTestRunner.class)
public class AppScreensTest extends TestSupport {

    @Test
    public void everyScreenOpensOnItsLayout() {
        // Permissions are granted before any screen is built, so none of the setups below runs
        // with them refused.
        grantPermissions();
        assertNotNull(Robolectric.buildActivity(WebActivity.class).setup().get().findViewById(R.id.webview));
        assertNotNull(Robolectric.buildActivity(TutorialActivity.class).setup().get().findViewById(R.id.tut1));
        assertNotNull(Robolectric.buildActivity(DocumentScannerActivity.class).setup().get().findViewById(R.id.hud));
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        assertNotNull(preview.findViewById(R.id.photo_view));
        // Retake on the preview screen must start the document scanner; getNextStartedActivity
        // takes that intent off the queue.
        preview.findViewById(R.id.retakeButton).performClick();
        assertEquals(DocumentScannerActivity.class.getName(),
                shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
        // The BrowserMessage text is taken as the first child of the return button's parent, and
        // the cast fails the test if that child is not a CustomTextView.
        CustomTextView message = (CustomTextView) ((android.view.ViewGroup) Robolectric.buildActivity(BrowserMessage.class)
                .setup().get().findViewById(R.id.returnButton).getParent()).getChildAt(0);
        // The legacy typeface shadow records the asset path the typeface was created from.
        ShadowLegacyTypeface font = Shadow.extract(message.getTypeface());
        assertEquals("fonts/MontserratSemiBold.ttf", font.getFontDescription().getFamilyName());
    }

    @Test
    public void refusedPermissionStopsTheLaunch() {
        // A browser launch carrying token, intake, user ID and image code; without granted
        // permissions its setup starts the permission request first.
        ActivityController<ControllerActivity> launch = Robolectric.buildActivity(ControllerActivity.class,
                orderLaunch("tok-1001", "INT-77", "user42", "CODE9")).setup();
        ControllerActivity controller = launch.get();
        assertNotNull(shadowOf(controller).getNextStartedActivity()); // the permission request
        int denied = PackageManager.PERMISSION_DENIED;
        // Request code 1337 with the four PERMISSIONS, where only the third result is denied (0 is
        // PERMISSION_GRANTED); that one refusal is enough for the 1054B dialog.
        controller.onRequestPermissionsResult(1337, PERMISSIONS, new int[]{0, 0, denied, 0});
        assertTrue(message(waitForDialog("Permissions Error 1054B")).startsWith("Location, camera, and storage"));
        // Pausing and resuming after the refusal must not try again: nothing is started and
        // versionCheckerURL is still empty.
        launch.pause().resume();
        assertNull(shadowOf(controller).getNextStartedActivity());
        assertEquals("", AppSettings.getStringPref("versionCheckerURL"));
    }

    @Test
    public void deviceCheckTellsLowFromHighSpec() {
        // With the weaker back camera DeviceSpecChecker records 0.48 MP in cameraMPs and calls the
        // device low end.
        backCamera(false);
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(new DeviceSpecChecker().isLowEndDevice(context));
        assertEquals(0.48f, AppSettings.getFloatPref("cameraMPs"), 0.001f);

        // The stronger camera records 12 MP, 4000 for mem and 35 for os, and the device counts as
        // high spec.
        backCamera(true);
        assertFalse(new DeviceSpecChecker().isLowEndDevice(context));
        assertEquals(12f, AppSettings.getFloatPref("cameraMPs"), 0.001f);
        assertEquals(4000, AppSettings.getIntPref("mem"));
        assertEquals(35, AppSettings.getIntPref("os"));

        // Only total memory changes, to 900000000 bytes; with the same 12 MP camera this alone
        // turns the result back to low end.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 900000000L;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertTrue(new DeviceSpecChecker().isLowEndDevice(context));
    }

    /**
     * Opens the tutorial with the given intent (null gives the default one), records tut1's
     * drawable on each page and presses next until the activity finishes; a trailing -1 marks that
     * it started another screen when leaving. The loop relies on next eventually finishing the
     * tutorial.
     */
    private List<Integer> tutorialImages(Intent intent) {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        ImageView image = tutorial.findViewById(R.id.tut1);
        List<Integer> shown = new ArrayList<>();
        while (!tutorial.isFinishing()) {
            shown.add(shadowOf(image.getDrawable()).getCreatedFromResId());
            tutorial.findViewById(R.id.nextButton).performClick();
        }
        Intent next = shadowOf(tutorial).getNextStartedActivity();
        if (next != null) shown.add(-1);
        return shown;
    }

    @Test
    public void tutorialStepsFollowSeenAndLowSpec() {
        Intent fromController = new Intent(RuntimeEnvironment.getApplication(), TutorialActivity.class)
                .putExtra("FROM", "CONTROLLER");
        // From the controller all five portrait pages show and then the next screen starts; opened
        // again without the extra, the pages start at tutorial2 and nothing is started at the end.
        assertEquals(List.of(R.drawable.tutorial1, R.drawable.tutorial2, R.drawable.tutorial3,
                R.drawable.tutorial4, R.drawable.tutorial5, -1), tutorialImages(fromController));
        assertEquals(List.of(R.drawable.tutorial2, R.drawable.tutorial3, R.drawable.tutorial4,
                R.drawable.tutorial5), tutorialImages(null));
        TutorialActivity left = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        for (int i = 0; i < 3; i++) left.findViewById(R.id.nextButton).performClick();
        left.finish(); // left on page four; the next opening starts again at page one
        // With isLowSpec set, a plain opening shows only tutorial6 then tutorial5.
        AppSettings.saveBoolean("isLowSpec", true);
        assertEquals(List.of(R.drawable.tutorial6, R.drawable.tutorial5), tutorialImages(null));
        // seenTutorial back at 0 and landscape qualifiers: the controller path shows tutorial1l,
        // then the low-spec pages tutorial6l and tutorial5l, then starts the next screen.
        AppSettings.saveInt("seenTutorial", 0);
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals(List.of(R.drawable.tutorial1l, R.drawable.tutorial6l, R.drawable.tutorial5l, -1),
                tutorialImages(fromController));
    }

    @Test
    public void webViewMenuLabelAndLinks() {
        AppSettings.saveString("mainURL", "https://enrollment.example/Web/");
        AppSettings.saveString("environment", "PRODUCTION");
        AppSettings.saveBoolean("isLowSpec", true);
        AppSettings.saveFloat("cameraMPs", 12.3456f);
        ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class).setup();
        WebActivity web = controller.get();
        WebView webView = web.findViewById(R.id.webview);
        assertEquals("https://enrollment.example/Web/", shadowOf(webView).getLastLoadedUrl());
        // isLowSpec true prints High Spec: No, cameraMPs 12.3456 is printed with two decimals as
        // 12.35, and mem and os, not saved in this test, read 0.
        assertEquals("App Version 2.1 - PRODUCTION\nHigh Spec: No - Cam: 12.35 - Mem: 0 - OS: 0",
                ((android.widget.TextView) web.findViewById(R.id.versionString)).getText().toString());

        View menu = web.findViewById(R.id.menuLayout);
        // Heights are set in dp and checked in pixels; at density 2, for example, the open 330
        // would be 660 and the closed 15 would be 30.
        float density = web.getResources().getDisplayMetrics().density;
        web.findViewById(R.id.menuarrow).performClick();
        assertEquals(Math.round(330 * density), menu.getLayoutParams().height);
        assertEquals(R.drawable.downarrow, shadowOf(((ImageView) web.findViewById(R.id.menuarrow)).getDrawable()).getCreatedFromResId());
        web.findViewById(R.id.tutorialButton).performClick();
        assertEquals(TutorialActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        // After a second arrow click and the download button, the menu is back at 15 dp and the
        // download link is mainURL followed by support/mobileapp.
        web.findViewById(R.id.menuarrow).performClick();
        web.findViewById(R.id.downloadAppButton).performClick();
        assertEquals("https://enrollment.example/Web/support/mobileapp", shadowOf(web).getNextStartedActivity().getDataString());
        assertEquals(Math.round(15 * density), menu.getLayoutParams().height);

        // Links under mainURL load inside the WebView, returning true and starting nothing; other
        // links start an outside screen with the link as its data.
        android.webkit.WebViewClient client = shadowOf(webView).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://enrollment.example/Web/orders"));
        assertEquals("https://enrollment.example/Web/orders", shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(web).getNextStartedActivity());
        client.shouldOverrideUrlLoading(webView, "https://maps.example/here");
        assertEquals("https://maps.example/here", shadowOf(web).getNextStartedActivity().getDataString());

        boolean[] granted = new boolean[2];
        // granted[0] collects the answer for the enrollment origin and granted[1] for the maps
        // one; the enrollment origin passes even with its host in upper case, the other is
        // refused.
        GeolocationPermissions.Callback answer = (origin, allow, retain) -> granted[origin.contains("maps") ? 1 : 0] = allow;
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://ENROLLMENT.example", answer);
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://maps.example", answer);
        assertArrayEquals(new boolean[]{true, false}, granted);

        // The error description becomes the 1055 dialog's message, and the WebView stays hidden
        // until the refresh button shows it again.
        client.onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", "https://enrollment.example/Web/");
        assertEquals("net::ERR_NAME_NOT_RESOLVED", message(waitForDialog("Error Showing Webview 1055")));
        assertEquals(View.INVISIBLE, webView.getVisibility());
        web.findViewById(R.id.refreshWebviewButton).performClick();
        assertEquals(View.VISIBLE, webView.getVisibility());

        // Back does not finish the web screen, but setting up a BrowserMessage screen does.
        web.onBackPressed();
        assertFalse(web.isFinishing());
        Robolectric.buildActivity(BrowserMessage.class).setup();
        assertTrue(web.isFinishing());
    }

    @Test
    public void pageOrderIsStoredAndOpensTheTutorialOrScanner() {
        AppSettings.saveBoolean("inWebViewMode", true);
        WebActivity web = Robolectric.buildActivity(WebActivity.class).setup().get();
        // The bridge is fetched under the JavaScript name Android, as the page would reach it.
        AndroidBridge bridge = (AndroidBridge) shadowOf((WebView) web.findViewById(R.id.webview)).getJavascriptInterface("Android");
        // maxImagePixels arrives as text: 1600 is stored as the int 1600, and x, not a number, as
        // 0.
        bridge.scanDocument("tok-1001", "INT-77", "user42", "CODE9", "1600", "document", "color");
        assertEquals("user42", AppSettings.getStringPref("pUserID"));
        assertEquals(1600, AppSettings.getIntPref("pMaxImagePixels"));
        assertTrue(AppSettings.getBooleanPref("inWebViewMode"));
        // seenTutorial not yet 1 sends the order to the tutorial with FROM set to CONTROLLER; once
        // it is 1 the scanner opens directly.
        Intent next = shadowOf(web).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("CONTROLLER", next.getStringExtra("FROM"));

        AppSettings.saveInt("seenTutorial", 1);
        bridge.scanDocument("tok-2002", "INT-88", "user7", "CODE3", "x", "picture", "gray");
        assertEquals(0, AppSettings.getIntPref("pMaxImagePixels"));
        assertEquals(DocumentScannerActivity.class.getName(),
                shadowOf(web).getNextStartedActivity().getComponent().getClassName());
    }
}
