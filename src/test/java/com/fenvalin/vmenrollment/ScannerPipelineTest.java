/*
 * Drives DocumentScannerActivity under Robolectric with a back camera, a stored order, a 500 KB
 * size cap and OpenCV loaded, all set in setUp before any activity is built. open() must run first
 * in the camera tests: it creates the activity, creates its surface by hand and keeps the camera
 * the activity opened, so frames can be pushed through that camera's preview callback. feedPreview
 * waits on the activity's private busy flag; results come back as HUD corners or as the JPEG left
 * in the static imageBytes when PreviewActivity is started. Other tests call processCapturedFrame
 * or CameraWorker.findDocument directly, or check toggles, flash, focus, teardown and
 * PreviewActivity's toasts.
 */
package com.fenvalin.vmenrollment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.*;
import android.widget.ImageButton;
import com.fenvalin.vmenrollment.model.ScanFrame;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.*;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScannerPipelineTest extends TestSupport {

    private final Application app = RuntimeEnvironment.getApplication();
    private DocumentScannerActivity activity;
    private Camera camera;

    @Before
    public void setUp() {
        // Every Mat built below needs OpenCV's native library, so setup fails at once if initDebug
        // cannot load it.
        assertTrue(org.opencv.android.OpenCVLoader.initDebug());
        grantPermissions();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera 0 is registered as back-facing before any activity exists; open() later reads
        // back the camera the activity opened.
        ShadowCamera.addCameraInfo(0, info);
        // Stores the order's extras and the last listed endpoints, as the browser launch does.
        storeOrder("t-1", "i-1", "u-1", "c-1");
        // The cap that cardModeCapturesTheDocumentButNotABlankFrame checks against the Base64
        // length divided by 1000.
        AppSettings.saveInt("maxImageSizeKB", 500);
        DeviceCamera.picture = DeviceCamera.jpeg(800, 600); // the largest picture size offered
    }

    /** The scanner with its surface created; the no-server verification error dialog is ignored. */
    private void open() {
        // setup() runs create, start and resume, but no surface is made, so createSurface calls
        // surfaceCreated and surfaceChanged (320 x 470) itself.
        activity = Robolectric.buildActivity(DocumentScannerActivity.class).setup().get();
        camera = createSurface(activity);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The frames fed later are 640 x 480 NV21, that is 640*480*3/2 = 460800 bytes; another
        // preview size would not match them.
        assertEquals("as fed below", "640x480", size.width + "x" + size.height);
        // Runs the work posted to the main thread during startup, such as the verification error
        // dialog.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Feeds a frame when not busy (so it is taken) and waits until the worker is done. */
    private void feedPreview(byte[] nv21) throws Exception {
        // Reads the private field through reflection on every call, so the lambda sees the
        // worker's latest value.
        BooleanSupplier busy = () -> ReflectionHelpers.getField(activity, "busy");
        // A frame pushed while busy would not be taken, so the test requires an idle scanner
        // first.
        assertFalse(busy.getAsBoolean());
        shadowOf(camera).invokePreviewCallback(nv21);
        // waitFor pumps the main looper every 20 ms for up to 15 s, so results the worker posts
        // back are delivered.
        waitFor(() -> !busy.getAsBoolean());
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private PointF[] hud() {
        return activity.getHudView().getDocument();
    }

    /** The HUD's first corner (the preview's top-left) as shares of the view's size. */
    private void assertHudCorner0(double x, double y) {
        PointF corner = hud()[0];
        // The tolerance is 2% of the view's size, e.g. 7/8 = 0.875 accepts 0.855 to 0.895.
        assertEquals(x, corner.x / activity.getHudView().getWidth(), 0.02);
        assertEquals(y, corner.y / activity.getHudView().getHeight(), 0.02);
    }

    /** Waits for the capture to reach PreviewActivity; checks the image's size. */
    private void assertCaptured(int width, int height, int slack) throws Exception {
        // freshApp clears this static before each test, so only a capture made in this test can
        // end the wait.
        waitFor(() -> DocumentScannerActivity.imageBytes != null);
        // getNextStartedActivity also removes the recorded intent, so a later call sees only newer
        // starts.
        assertEquals(new ComponentName(activity, PreviewActivity.class),
                shadowOf(activity).getNextStartedActivity().getComponent());
        // Decodes the JPEG only to read its size; slack is the allowed pixel difference.
        Mat image = Imgcodecs.imdecode(new MatOfByte(DocumentScannerActivity.imageBytes), Imgcodecs.IMREAD_COLOR);
        assertEquals(width, image.cols(), slack);
        assertEquals(height, image.rows(), slack);
    }

    /** Processes an 800 x 600 picture with a 600 x 450 crop. */
    private void processCapture() {
        // Mat takes rows then columns: the picture is 800 wide by 600 high and the crop 600 wide
        // by 450 high, both a uniform colour.
        activity.processCapturedFrame(new ScanFrame(new Mat(600, 800, CvType.CV_8UC3, new Scalar(99)),
                new Mat(450, 600, CvType.CV_8UC3, new Scalar(99))));
    }

    @Test
    @Config(shadows = DeviceCamera.class)
    public void cardModeCapturesTheDocumentButNotABlankFrame() throws Exception {
        open();
        // An all-zero buffer of 460800 bytes is a blank frame: it must give no HUD and start no
        // screen.
        feedPreview(new byte[640 * 480 * 3 / 2]);
        assertNull(hud());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Invoked without feedPreview; assertCaptured does the waiting for this capture.
        shadowOf(camera).invokePreviewCallback(DeviceCamera.nv21(640, 480));
        assertCaptured(600, 450, 4); // the cropped document, landscape
        assertEquals(4, hud().length);
        assertHudCorner0(7 / 8.0, 1 / 8.0); // display orientation 90: top-left goes top-right
        // Integer division, as the enrollment server does: 500999 Base64 characters count as 500
        // and pass.
        assertTrue(Base64.encodeToString(DocumentScannerActivity.imageBytes, Base64.NO_WRAP).length() / 1000 <= 500);
    }

    @Test
    @Config(shadows = DeviceCamera.class)
    public void manualModeShowsTheDocumentAndTakesOnlyOnScan() throws Exception {
        open();
        // In manual mode a frame gives only the HUD; nothing is captured until the scan button.
        click(R.id.manualToggleButton);
        feedPreview(DeviceCamera.nv21(640, 480));
        // The HUD is set from the worker's result, which arrives later on the main thread.
        waitFor(() -> hud() != null);
        assertEquals(4, hud().length);
        assertNull(shadowOf(activity).getNextStartedActivity());

        click(R.id.scanDocButton);
        // Unlike the card-mode capture (600 x 450), this one must come out portrait.
        assertCaptured(450, 600, 4);
    }

    @Test
    public void pictureCaptureTypeForcesManualAndKeepsTheWholePicture() throws Exception {
        // Saved before open() so the activity has it when it is built.
        AppSettings.saveString("pCaptureType", "picture");
        open();
        // freshApp resets scanMode to "card", so "manual" here comes from the picture setting.
        assertEquals("manual", DocumentScannerActivity.scanMode);
        for (int id : new int[] {R.id.cardToggleButton, R.id.otherToggleButton, R.id.manualToggleButton}) {
            assertEquals(View.INVISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scanDocButton).getVisibility());

        // Expected back as 600 x 800 with no slack: the whole 800 x 600 picture turned portrait,
        // not the 600 x 450 crop.
        processCapture();
        assertCaptured(600, 800, 0);
    }

    @Test
    public void otherModeEndsPortraitWithinMaxPixels() throws Exception {
        open();
        click(R.id.otherToggleButton);
        // With a 400-pixel limit the 3:4 portrait result keeps its shape: longer side 400, shorter
        // side 300.
        AppSettings.saveInt("pMaxImagePixels", 400);
        processCapture();
        assertCaptured(300, 400, 0);

        // A limit that even the lowest quality exceeds keeps that last encode.
        DocumentScannerActivity.imageBytes = null;
        // Zero KB cannot be met by any encode.
        AppSettings.saveInt("maxImageSizeKB", 0);
        // Run on its own thread so the test thread, bounded by join, is not blocked if the call
        // never returns.
        Thread worker = new Thread(this::processCapture);
        worker.setDaemon(true); // as the scanner's worker; one that never ends fails below
        worker.start();
        // Waits at most 15 s here, then assertCaptured waits up to another 15 s.
        worker.join(15000);
        assertCaptured(300, 400, 0);
    }

    @Test
    public void destroyedScannerStopsItsWorkerAndSensors() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Gives the activity an accelerometer, so a listener is registered and its removal can be
        // checked.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ActivityController<DocumentScannerActivity> scanner = Robolectric.buildActivity(DocumentScannerActivity.class).setup();
        // The worker thread is taken before teardown, since the check is that destroy ends it.
        HandlerThread worker = ReflectionHelpers.getField(scanner.get(), "workerThread");
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
        // After the full teardown the thread must end within 5 s and no sensor listener may
        // remain.
        scanner.pause().stop().destroy();
        worker.join(5000);
        assertFalse(worker.isAlive());
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void flipDialogYesSavesBugRotateForTheWorker() throws Exception {
        open();
        click(R.id.settingsbutton);
        // The positive button of the dialog the settings button opens; idle then runs what it
        // posted.
        activity.settingsDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("bug_rotate", false));
        // 270 rather than the 90 the card test's HUD reflects.
        assertEquals(270, shadowOf(camera).getDisplayOrientation());
        click(R.id.manualToggleButton);
        feedPreview(DeviceCamera.nv21(640, 480));
        waitFor(() -> hud() != null);
        assertHudCorner0(1 / 8.0, 7 / 8.0); // display orientation 270: top-left goes bottom-left
    }

    @Test
    public void workerFindsTheDocumentCornersOnlyWhenThereIsOne() {
        // The static findDocument is tried on the decoded picture without any activity.
        Mat picture = Imgcodecs.imdecode(new MatOfByte(DeviceCamera.jpeg(800, 600)), Imgcodecs.IMREAD_COLOR);
        Point[] corners = CameraWorker.findDocument(picture);
        Rect r = DeviceCamera.document(800, 600);
        // Expected corners go clockwise from the top-left of the document rectangle: top-left,
        // top-right, bottom-right, bottom-left.
        Point[] expected = {r.tl(), new Point(r.br().x, r.y), r.br(), new Point(r.x, r.br().y)};
        for (int i = 0; i < 4; i++) {
            assertEquals(expected[i].x, corners[i].x, 4);
            assertEquals(expected[i].y, corners[i].y, 4);
        }
        // A uniform frame has no document, so null is expected.
        assertNull(CameraWorker.findDocument(new Mat(600, 800, CvType.CV_8UC3, new Scalar(30))));
    }

    @Test
    public void modeTogglesSwitchTemplatesAndScanButton() {
        open();
        int[][] expected = { // toggle; card template, other template, scan button
            {R.id.otherToggleButton, View.INVISIBLE, View.VISIBLE, View.INVISIBLE},
            {R.id.manualToggleButton, View.INVISIBLE, View.INVISIBLE, View.VISIBLE},
            {R.id.cardToggleButton, View.VISIBLE, View.INVISIBLE, View.INVISIBLE}};
        // Rows run in order, each click starting from the previous mode; the last row returns to
        // card mode, the default.
        for (int[] row : expected) {
            click(row[0]);
            assertEquals(row[1], activity.findViewById(R.id.cardtemplateview).getVisibility());
            assertEquals(row[2], activity.findViewById(R.id.othertemplateview).getVisibility());
            assertEquals(row[3], activity.findViewById(R.id.scanDocButton).getVisibility());
        }
    }

    @Test
    public void flashButtonSwitchesImageAndTorch() {
        // The flash feature is declared before open() so the activity sees it while starting.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        open();
        ImageButton flash = activity.findViewById(R.id.flashbutton);
        // The first click must switch to the flash1 image and torch, the second back to flash2 and
        // off.
        flash.performClick();
        assertEquals(R.drawable.flash1, shadowOf(flash.getDrawable()).getCreatedFromResId());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        flash.performClick();
        assertEquals(R.drawable.flash2, shadowOf(flash.getDrawable()).getCreatedFromResId());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
    }

    @Test
    public void infoOpensTutorialAndTapFocusesAndTogglesChrome() {
        open();
        click(R.id.infobutton);
        assertEquals(new ComponentName(activity, TutorialActivity.class),
                shadowOf(activity).getNextStartedActivity().getComponent());

        View surface = activity.findViewById(R.id.surfaceView);
        // Read before the tap, so the check holds whichever state the chrome starts in.
        boolean chrome = ReflectionHelpers.getField(activity, "chromeVisible");
        // A down and an up at (100, 100) make one tap on the surface.
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0));
        idle();
        // The tap must set exactly one focus area and request autofocus.
        assertEquals(1, camera.getParameters().getFocusAreas().size());
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        assertEquals(!chrome, ReflectionHelpers.getField(activity, "chromeVisible"));
    }

    /** The toast PreviewActivity shows for these values, or null. */
    private String previewToast(float cameraMPs, double sharpness, double brightness) {
        // Saves the setting and the static values, clears earlier toasts and builds
        // PreviewActivity, returning its latest toast text or null.
        AppSettings.saveFloat("cameraMPs", cameraMPs);
        PreviewActivity.sharpness = sharpness;
        PreviewActivity.brightness = brightness;
        ShadowToast.reset();
        Robolectric.buildActivity(PreviewActivity.class).setup();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void previewWarnsAboutDarkOrBlurryImages() {
        // Gives PreviewActivity an image in the static that captures reach it through.
        DocumentScannerActivity.imageBytes = DeviceCamera.jpeg(800, 600);
        String blurry = "WARNING:\nIMAGE MAY BE TOO BLURRY OR TOO DARK. ";
        // With 8 MP: 150 and 120 pass, while sharpness 90 or brightness 40 each give the
        // blurry-or-dark warning.
        assertNull(previewToast(8f, 150, 120));
        assertEquals(blurry, previewToast(8f, 90, 120));
        assertEquals(blurry, previewToast(8f, 150, 40));
        // With 5 MP: sharpness 10 with brightness 90 gives no toast, but brightness 70 gives the
        // dark-only warning.
        assertNull(previewToast(5f, 10, 90));
        assertEquals("WARNING:\nIMAGE MAY BE TOO DARK. ", previewToast(5f, 150, 70));
    }
}
