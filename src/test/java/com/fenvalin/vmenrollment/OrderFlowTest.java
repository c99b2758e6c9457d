/*
 * Robolectric tests of the order flow against an EnrollmentServer on port 443. Each test launches
 * or stores an order, then waits with waitFor, waitForNextScreen or waitForDialog for results that
 * arrive off the main thread, and checks the screen started, the dialog shown, the preferences
 * written or the files uploaded. The server is started before and stopped after every test, with
 * uploads and version files kept in a per-test TemporaryFolder. The server's answers follow the
 * token and image code, as the assertions show: tok-1001 with CODE9 succeeds, while WRONG,
 * tok-unknown and tok-3003 each lead to their own error.
 */
package com.fenvalin.vmenrollment;

import static com.fenvalin.vmenrollment.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;

import enrollmentserver.EnrollmentServer;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The order flow against the enrollment server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OrderFlowTest extends TestSupport {

    /**
     * JUnit creates this folder before each test and deletes it afterwards, so uploads and version
     * files never carry over.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private EnrollmentServer server;
    private File uploads;

    /**
     * The upload directory is set before start so each test's uploads land in its own folder;
     * permissions are granted so launches pass the request unless a test denies them again.
     */
    @Before
    public void startServer() throws Exception {
        server = new EnrollmentServer(443);
        uploads = folder.newFolder("uploads");
        server.setUploadDir(uploads);
        server.start();
        grantPermissions();
    }

    @After
    public void stopServer() {
        // Frees port 443 for the next test's server.
        server.stop();
    }

    /**
     * Writes the JSON text to a new temporary file for setVersionFile, which the version check
     * then reads through the server.
     */
    private File versionFile(String json) throws Exception {
        File file = folder.newFile();
        Files.writeString(file.toPath(), json);
        return file;
    }

    @Test
    public void browserLaunchOpensTheTutorialFirstThenTheScanner() {
        ControllerActivity controller = Robolectric.buildActivity(ControllerActivity.class,
                orderLaunch("tok-1001", "INT-77", "user42", "CODE9")).setup().get();
        // First launch with seenTutorial unset: the tutorial opens marked as coming from the
        // controller, the order is stored with pMaxImagePixels 1600, web view mode is off, and the
        // controller finishes.
        Intent next = waitForNextScreen(controller);
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("CONTROLLER", next.getStringExtra("FROM"));
        assertEquals("tok-1001", AppSettings.getStringPref("pToken"));
        assertEquals(1600, AppSettings.getIntPref("pMaxImagePixels"));
        assertFalse(AppSettings.getBooleanPref("inWebViewMode"));
        assertTrue(controller.isFinishing());

        // With seenTutorial at 1 the same order goes straight to the scanner.
        AppSettings.saveInt("seenTutorial", 1);
        controller = Robolectric.buildActivity(ControllerActivity.class,
                orderLaunch("tok-1001", "INT-77", "user42", "CODE9")).setup().get();
        assertEquals(DocumentScannerActivity.class.getName(),
                waitForNextScreen(controller).getComponent().getClassName());

        // The permission prompt pauses the screen; granting there opens the next screen once.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS);
        ActivityController<ControllerActivity> launch = Robolectric.buildActivity(ControllerActivity.class,
                orderLaunch("tok-1001", "INT-77", "user42", "CODE9")).setup();
        // Permissions were denied for this launch, so its first started intent is the request.
        shadowOf(launch.get()).getNextStartedActivity(); // the permission request
        launch.pause();
        grantPermissions();
        // new int[4] is four zeros, all PERMISSION_GRANTED; the result arrives while paused, and
        // the resume follows it.
        launch.get().onRequestPermissionsResult(1337, PERMISSIONS, new int[4]);
        launch.resume();
        waitForNextScreen(launch.get());
        // One more second passes before checking that the result and the resume together started
        // no second screen.
        long settled = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > settled);
        assertNull(shadowOf(launch.get()).getNextStartedActivity());
    }

    @Test
    public void launchWithoutAnOrderOpensTheWebView() {
        // Without an order the controller opens the web screen and records web view mode.
        ControllerActivity controller = Robolectric.buildActivity(ControllerActivity.class).setup().get();
        assertEquals(WebActivity.class.getName(), waitForNextScreen(controller).getComponent().getClassName());
        assertTrue(AppSettings.getBooleanPref("inWebViewMode"));
    }

    @Test
    public void anotherVersionAsksForTheUpgradeWhoseButtonOpensTheDownload() throws Exception {
        // The version file offers 3.0 while 2.1 is installed, so the dialog titled by userMessage
        // shows both; its positive button opens the download URL in a VIEW intent and the
        // controller finishes.
        server.setVersionFile(versionFile("{\"isSuccessful\":true,\"data\":{\"userHelp\":\"Get it\","
                + "\"userMessage\":\"Update Required\",\"userButton\":\"Download\",\"Android\":"
                + "{\"version\":3.0,\"url\":\"https://enrollment.example/Web/support/mobileapp\"}}}"));
        ControllerActivity controller = Robolectric.buildActivity(ControllerActivity.class,
                orderLaunch("tok-1001", "INT-77", "user42", "CODE9")).setup().get();
        AlertDialog dialog = waitForDialog("Update Required");
        assertTrue(message(dialog).contains("Installed Version: 2.1\nUpgrade Version: 3.0"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent browser = waitForNextScreen(controller);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://enrollment.example/Web/support/mobileapp", browser.getDataString());
        assertTrue(controller.isFinishing());
    }

    @Test
    public void versionCheckFailuresShowTheirErrors() throws Exception {
        // A versionName of 2.1.3 leads to error 1052 and no next screen; it is not reset for the
        // cases below.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "2.1.3";
        ControllerActivity named = Robolectric.buildActivity(ControllerActivity.class,
                orderLaunch("tok-1001", "INT-77", "user42", "CODE9")).setup().get();
        waitForDialog("Version Check Error 1052");
        assertNull(shadowOf(named).getNextStartedActivity());

        // Each case pairs a version-file body with the dialog it must raise: isSuccessful false
        // gives 1051, a body that is not JSON 1050, and a missing file (null) 1053; after each,
        // nothing starts and the check's progress dialog is closed.
        String[][] cases = {
                {"{\"isSuccessful\":false}", "Version Check Error 1051"},
                {"<html>maintenance</html>", "Version Check Error 1050"},
                {null, "Version Check Error 1053"}};
        for (String[] c : cases) {
            server.setVersionFile(c[0] == null ? new File(folder.getRoot(), "missing.json") : versionFile(c[0]));
            ControllerActivity controller = Robolectric.buildActivity(ControllerActivity.class,
                    orderLaunch("tok-1001", "INT-77", "user42", "CODE9")).setup().get();
            waitForDialog(c[1]);
            assertNull(shadowOf(controller).getNextStartedActivity());
            assertFalse(controller.versionChecker.progressDialog.isShowing());
        }

        server.stop(); // its port stays open but silent, as a server that never answers
        try (ServerSocket silent = new ServerSocket(443, 50, InetAddress.getByName("127.0.0.1"))) {
            Robolectric.buildActivity(ControllerActivity.class, orderLaunch("tok-1001", "INT-77", "user42", "CODE9")).setup();
            assertEquals("Trouble reading response from app version check. Please check your internet connection.",
                    message(waitForDialog("Version Check Error 1053")));
        }
    }

    @Test
    public void chosenEnvironmentIsTheOneAsked() {
        // Without the permissions the launch waits, so only the dialog's choice starts the check.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS);
        // Built without an order, so after the environment is chosen the controller opens the web
        // screen.
        ControllerActivity controller = Robolectric.buildActivity(ControllerActivity.class).setup().get();
        shadowOf(controller).getNextStartedActivity(); // the permission request
        new EnvironmentDialogFragment().show(controller.getFragmentManager(), "environment");
        waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
        // Item 0 is QUICK CAM TEST; choosing it stores that name with its own mainURL, APIURL and
        // versionCheckerURL.
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("QUICK CAM TEST", AppSettings.getStringPref("environment"));
        assertEquals("https://camtest.example/test/", AppSettings.getStringPref("mainURL"));
        assertEquals("https://dev.enrollment.example/mobileappservice/v3/", AppSettings.getStringPref("APIURL"));
        assertEquals("https://camtest.example/ImageUploaderAppVersion.json", AppSettings.getStringPref("versionCheckerURL"));
        assertEquals(WebActivity.class.getName(), waitForNextScreen(controller).getComponent().getClassName());
    }

    /**
     * Stores the order and opens the scanner, which verifies the image code with the server by
     * itself.
     */
    private DocumentScannerActivity openScanner(String token, String imageCode) {
        storeOrder(token, "INT-77", "user42", imageCode);
        return Robolectric.buildActivity(DocumentScannerActivity.class).setup().get();
    }

    @Test
    public void scannerVerifiesTheImageCode() {
        openScanner("tok-1001", "CODE9");
        // A verified code shows as maxImageSizeKB becoming 500.
        waitFor(() -> AppSettings.getIntPref("maxImageSizeKB") == 500);

        openScanner("tok-1001", "WRONG");
        AlertDialog dialog = waitForDialog("Image Code Verification Error 1058");
        assertEquals("Error with image verification response.You may have to restart the order.  "
                + "Press OK to return to the previous screen.", message(dialog));
    }

    @Test
    public void scannerVerificationErrorsTellTheUserWhatToDo() {
        // An unknown token gives 1059 Session Expired; in web view mode the same error tells the
        // user to restart the order instead of returning to the browser.
        openScanner("tok-unknown", "CODE9");
        AlertDialog dialog = waitForDialog("Image Code Verification Error 1059");
        assertEquals("Session Expired.  Please return to the browser and restart the order.", message(dialog));

        AppSettings.saveBoolean("inWebViewMode", true);
        openScanner("tok-unknown", "CODE9");
        assertTrue(message(waitForDialog("Image Code Verification Error 1059")).startsWith("Session Expired.  You will need to restart the order."));

        // With the server stopped the scanner gets 1059 with the timeout message, and OK finishes
        // the scanner.
        server.stop();
        DocumentScannerActivity scanner = openScanner("tok-1001", "CODE9");
        dialog = waitForDialog("Image Code Verification Error 1059");
        assertTrue(message(dialog).startsWith("Server connection timed out."));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(scanner::isFinishing);
    }

    /**
     * Puts a random size x size colour JPEG into DocumentScannerActivity.imageBytes, stores the
     * order and opens the preview screen on it; initDebug loads OpenCV before any Mat is made.
     * Random pixels compress poorly, so a 200 x 200 image is much larger than a 40 x 40 one.
     */
    private PreviewActivity previewOf(String token, String intake, String userID, String imageCode, int size) {
        org.opencv.android.OpenCVLoader.initDebug();
        Mat image = new Mat(size, size, CvType.CV_8UC3);
        org.opencv.core.Core.randu(image, 0, 255);
        MatOfByte jpeg = new MatOfByte();
        Imgcodecs.imencode(".jpg", image, jpeg);
        DocumentScannerActivity.imageBytes = jpeg.toArray();
        storeOrder(token, intake, userID, imageCode);
        return Robolectric.buildActivity(PreviewActivity.class).setup().get();
    }

    @Test
    public void uploadEndsOnTheBrowserMessageOrBackInTheWebView() throws Exception {
        PreviewActivity preview = previewOf("tok-1001", "INT-77", "user42", "CODE9", 40);
        preview.findViewById(R.id.uploadButton).performClick();
        // A browser launch upload ends on BrowserMessage with exactly one saved file, byte for
        // byte the JPEG given to the preview.
        assertEquals(BrowserMessage.class.getName(), waitForNextScreen(preview).getComponent().getClassName());
        File[] saved = uploads.listFiles();
        assertEquals(1, saved.length);
        assertArrayEquals(DocumentScannerActivity.imageBytes, Files.readAllBytes(saved[0].toPath()));

        // In web view mode the preview just finishes after the upload, starting nothing.
        AppSettings.saveBoolean("inWebViewMode", true);
        PreviewActivity fromWeb = previewOf("tok-1001", "INT-77", "user42", "CODE9", 40);
        fromWeb.findViewById(R.id.uploadButton).performClick();
        waitFor(fromWeb::isFinishing);
        assertNull(shadowOf(fromWeb).getNextStartedActivity());
    }

    @Test
    public void uploadErrorsShowTheServersMessage() {
        AlertDialog dialog;
        // tok-3003 with the 200 x 200 image fails with 1064, whose message starts with
        // IMAGE_TOO_LARGE and its 1 KB limit.
        previewOf("tok-3003", "INT-99", "user9", "CODE1", 200).findViewById(R.id.uploadButton).performClick();
        dialog = waitForDialog("Image Upload Error 1064");
        assertTrue(message(dialog).startsWith("IMAGE_TOO_LARGE\nLimit 1 KB\nYou may have to restart the order."));

        // A wrong image code fails the upload with 1062, and OK finishes the preview.
        PreviewActivity preview = previewOf("tok-1001", "INT-77", "user42", "WRONG", 40);
        preview.findViewById(R.id.uploadButton).performClick();
        dialog = waitForDialog("Image Upload Error 1062");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(preview::isFinishing);
    }

    @Test
    @Config(shadows = DeviceCamera.class)
    public void scanFromTheBrowserLaunchToTheUpload() throws Exception {
        // The high-spec camera keeps isLowSpec false, and seenTutorial 1 sends the launch straight
        // to the scanner, built from the controller's started intent.
        backCamera(true);
        AppSettings.saveInt("seenTutorial", 1);
        ControllerActivity controller = Robolectric.buildActivity(ControllerActivity.class,
                orderLaunch("tok-1001", "INT-77", "user42", "CODE9")).setup().get();
        waitFor(() -> shadowOf(controller).peekNextStartedActivity() != null);
        assertFalse(AppSettings.getBooleanPref("isLowSpec"));
        DocumentScannerActivity scanner = Robolectric.buildActivity(DocumentScannerActivity.class,
                waitForNextScreen(controller)).setup().get();
        waitFor(() -> AppSettings.getIntPref("maxImageSizeKB") == 500);
        Camera camera = createSurface(scanner);
        // The picture is set before the preview frame because the document in the 640 x 480 frame
        // covers 56% of it, above the 10% minimum, so that one frame makes the worker take the
        // picture and this JPEG is delivered at once.
        DeviceCamera.picture = DeviceCamera.jpeg(800, 600);
        shadowOf(camera).invokePreviewCallback(DeviceCamera.nv21(640, 480));

        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, waitForNextScreen(scanner)).setup().get();
        preview.findViewById(R.id.uploadButton).performClick();
        assertEquals(BrowserMessage.class.getName(), waitForNextScreen(preview).getComponent().getClassName());
        // The document in the 800 x 600 picture is 600 x 450 (75% of each side), so the cropped
        // upload decodes to about that; 4 pixels of slack allow for edges moved by blur and
        // dilation.
        Mat saved = Imgcodecs.imread(uploads.listFiles()[0].getPath());
        assertEquals(600, saved.cols(), 4);
        assertEquals(450, saved.rows(), 4);
    }
}
