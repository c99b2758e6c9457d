/*
 * Runs a camera screen that captures a document photo, keeps it within a size limit and hands it
 * to PreviewActivity. In onResume the back camera is opened on a SurfaceView once camera
 * permission is held, and the order's image code is posted to a server, whose reply sets the
 * maximum encoded size. Preview frames pass to a CameraWorker on a background HandlerThread only
 * while the camera is focused, the worker is idle and the accelerometer shows the phone held
 * still. Captured frames are rotated, reduced, measured for sharpness and brightness, then
 * JPEG-encoded at falling quality until they fit. The flags busy, focused and captureReady are
 * shared by camera, sensor, worker and UI callbacks and gate each of these steps.
 */
package com.fenvalin.vmenrollment;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fenvalin.vmenrollment.model.PreviewFrame;
import com.fenvalin.vmenrollment.model.ScanFrame;
import com.fenvalin.vmenrollment.model.ScanMessage;
import com.fenvalin.vmenrollment.views.HUDCanvasView;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfInt;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Activity that is also the camera picture and preview callback, the accelerometer listener and
 * the surface callback, so camera, sensor and surface events all arrive on this one object.
 */
public class DocumentScannerActivity extends AppCompatActivity implements Camera.PictureCallback, Camera.PreviewCallback, SensorEventListener, SurfaceHolder.Callback {


    /**
     * Static, so the chosen mode outlives this activity and setupModeToggles restores it the next
     * time the screen opens; the values used are "card", "other" and "manual".
     */
    static public String scanMode="card";
    /**
     * Static holder for the final JPEG from processCapturedFrame; setupUi clears it to null each
     * time the screen is built.
     */
    public static byte[] imageBytes;

    /**
     * Created once in onResume and quit in onDestroy; its looper runs the CameraWorker.
     */
    private HandlerThread workerThread;
    /**
     * Receives ScanMessage objects from sendToWorker and runs them on workerThread.
     */
    private CameraWorker workerHandler;
    private SurfaceHolder surfaceHolder;
    private Camera camera;
    private HUDCanvasView hudView;
    private ProgressDialog verifyDialog;
    private Button scanDocButton;

    private MediaPlayer shutterPlayer=null;

    private boolean bugRotate=false;
    private boolean pictureOnly=false;
    boolean flashOn=false;
    private boolean autoCapture=true;
    private boolean holdFrame=false;
    private boolean torchEnabled=false;
    private boolean paused;
    private boolean focused;
    private boolean captureReady;
    /**
     * Starts true so onPreviewFrame sends no frames until onResume clears it; set true again
     * before each frame or picture goes to the worker.
     */
    private boolean busy = true;
    private boolean showTapToFocus = false;
    private boolean chromeVisible;

    /**
     * One of "NORMAL", "LANDSCAPE_LEFT", "LANDSCAPE_RIGHT" or "UPSIDE_DOWN", set by the
     * orientation listener and read by processCapturedFrame in manual mode.
     */
    private String deviceOrientation = "NORMAL";
    Camera.Size previewSize;

    float[] accelValues;
    /**
     * A per-axis accelerometer change below this counts as no movement; isStill needs all three
     * axes under it.
     */
    private final float stillThreshold=0.08f;
    float deltaX;
    float deltaY;
    float deltaZ;
    private float lastX;
    private float lastY;
    private float lastZ;
    /**
     * False until the first accelerometer reading is stored, so that reading sets the baseline and
     * no delta is worked out from zero.
     */
    private boolean hasLastReading;

    private SensorManager sensorManager;
    private OrientationEventListener myOrientationEventListener;
    private Sensor accelerometer;
    private Sensor magnetometer;
    private ToggleButton cardToggle;
    private ToggleButton otherToggle;
    private ToggleButton manualToggle;
    private ProgressDialog processingDialog;

    private View previewView;

    AlertDialog settingsDialog;
    private SharedPreferences prefs;
    private SurfaceView surfaceView;
    private final Handler uiHandler = new Handler();
    /**
     * Sets the fullscreen window flag; hideChrome posts it 300 ms after hiding the action bar.
     */
    private final Runnable fullscreenRunnable = new Runnable() {
        @Override
        @SuppressLint("InlinedApi")
        public void run() {
            // Enter fullscreen
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    };
    /**
     * Shows the action bar when there is one; posted by showChrome after a 300 ms delay.
     */
    private final Runnable showChromeRunnable = new Runnable() {
        @Override
        public void run() {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
        }
    };
    /**
     * Wrapper so hideChrome can be posted, and removed again, by scheduleHideChrome.
     */
    private final Runnable hideChromeRunnable = new Runnable() {
        @Override
        public void run() {
            hideChrome();
        }
    };


    static {
        // Runs once when the class loads and loads OpenCV from the app's own libraries; a failure
        // is only logged, and later Mat calls depend on the load having worked.
        if(!OpenCVLoader.initDebug()){
            Log.d("OpenCV", "OpenCV initialization Failed");
        }
        else{
            Log.d("OpenCV","OpenCV initialization Succeeded");

        }
    }

    /**
     * Request code 11 here must match the case in onRequestPermissionsResult, which builds the
     * surface once the user grants access.
     */
    private void checkCameraPermission()
    {
        if (ContextCompat.checkSelfPermission(DocumentScannerActivity.this, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
            // request permission
            ActivityCompat.requestPermissions(DocumentScannerActivity.this,new String[] { "android.permission.CAMERA" },11);
        }
        else {
            ensureSurfaceView();
        }
    }

    /**
     * Result code 3 has no case in onRequestPermissionsResult, so nothing waits on this grant.
     */
    private void requestStoragePermission()
    {
        if (ContextCompat.checkSelfPermission(DocumentScannerActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // request permission
            ActivityCompat.requestPermissions(DocumentScannerActivity.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 3);
        }

    }

    private void showControls()
    {
        findViewById(R.id.bottomUI).setVisibility(View.VISIBLE);
        findViewById(R.id.hud).setVisibility(View.VISIBLE);
    }

    /**
     * chromeVisible decides the direction; each tap on the preview flips it.
     */
    private void toggleChrome() {
        if (chromeVisible) {
            hideChrome();
        } else {
            showChrome();
        }
    }

    /**
     * Removing a pending show first means the most recent toggle wins when taps come within the
     * 300 ms delay.
     */
    private void hideChrome() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        chromeVisible = false;
        uiHandler.removeCallbacks(showChromeRunnable);
        uiHandler.postDelayed(fullscreenRunnable, 300L);
    }

    @SuppressLint("InlinedApi")
    private void showChrome() {
        // The flag is set at once while the action bar appears only after the delay, and any
        // pending fullscreen runnable is cancelled so it cannot hide the chrome again.
        chromeVisible = true;
        uiHandler.removeCallbacks(fullscreenRunnable);
        uiHandler.postDelayed(showChromeRunnable, 300L);
    }


    /**
     * Returns the first back-facing camera; with no back camera the loop leaves the last index,
     * and with no cameras at all it returns -1, which Camera.open then rejects.
     */
    private int findBackCameraId() {
        int cameraId = -1;
        int numberOfCameras = Camera.getNumberOfCameras();

        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);

            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
            cameraId = i;
        }
        return cameraId;
    }


    /**
     * Stops any running preview, ignoring the error when none is running, then attaches it to the
     * current surface and puts this activity back as the frame callback.
     */
    private void restartPreview() {
        try {
            camera.stopPreview();
        }
        catch (Exception e){}

        // Errors here are swallowed, so a failed restart leaves no preview and no frames rather
        // than closing the screen.
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
            camera.setPreviewCallback(DocumentScannerActivity.this);
        }
        catch (Exception e) {}
    }

    /**
     * Plays the system click only when the notification volume is not zero, so a silenced phone
     * captures silently.
     */
    private void playShutterSound() {
        AudioManager audio=(AudioManager)getSystemService(Context.AUDIO_SERVICE);

        if (audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
            if (shutterPlayer == null) {
                // Made once and kept for reuse, then released in onDestroy; MediaPlayer.create
                // returns null when it cannot open the file, hence the check below.
                shutterPlayer = MediaPlayer.create(this, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
            }

            if (shutterPlayer != null) {
                shutterPlayer.start();
            }
        }
    }

    /**
     * Goes through Float.toString so rounding uses the printed decimal, not the binary value;
     * roundTo(0.5625f, 2) gives 0.56 and roundTo(0.4615f, 2) gives 0.46.
     */
    public static float roundTo(float d, int decimal) {
        BigDecimal bd = new BigDecimal(Float.toString(d));
        bd = bd.setScale(decimal,BigDecimal.ROUND_HALF_UP);
        return bd.floatValue();
    }

    /**
     * Cancels any pending hide before posting, so only the last scheduled delay takes effect.
     */
    private void scheduleHideChrome(int millis) {
        uiHandler.removeCallbacks(hideChromeRunnable);
        uiHandler.postDelayed(hideChromeRunnable, millis);
    }




    /**
     * Returns false when a capture is already under way or the camera surface is not set up, and
     * the caller then shows no progress dialog.
     */
    public boolean takePicture() {
        if (captureReady) {
            // Disable the controls
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    scanDocButton.setEnabled(false);
                    manualToggle.setEnabled(false);
                    otherToggle.setEnabled(false);
                    cardToggle.setEnabled(false);
                }
            });

            runOnUiThread(noOpRunnable);

            // Cleared before the picture is requested so a second tap during capture is refused;
            // nothing in this class sets it true again except surfaceCreated.
            captureReady = false;
            playShutterSound();
            if (camera != null) {
                // The third argument is the JPEG callback, so onPictureTaken receives the
                // compressed picture bytes.
                camera.takePicture(null, null, this);
            }
            return true;
        }
        return false;
    }

    private class NoOpRunnable implements Runnable {
        @Override
        public void run() {
           // Does nothing

        }
    }


    /**
     * Picks the supported picture size with the largest area; the ratio argument does not affect
     * the result.
     */
    public Camera.Size choosePictureSize(float screenRatio) {
        int largest = 0;
        Camera.Size largestSize = null;
        for (Camera.Size size : getPictureSizes()) {
            int area = size.width*size.height;
            if (area > largest) {
                largestSize = size;
                largest = area;
            }
        }

        prefs.getBoolean("match_aspect", true);

        return largestSize;
    }

    /**
     * Takes a rectangle already in camera coordinates (-1000 to 1000 on each axis), as built by
     * the touch listener in initSurfaceView.
     */
    public void focusAt(Rect rect) {
        try {
            AppSettings.logEvent("Camera: Touch focus");
            List<Camera.Area> list = new ArrayList<Camera.Area>();
            // A weight of 1000 is the largest the Camera API allows; with one area the weight does
            // not change the result.
            list.add(new Camera.Area(rect, 1000));
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFocusAreas(list);
            parameters.setMeteringAreas(list);
            camera.setParameters(parameters);
            // Cleared so onPreviewFrame sends no frames while the lens moves; the autofocus
            // callback sets it true whether or not focus succeeded.
            focused = false;
            camera.autoFocus(new Camera.AutoFocusCallback(){
                @Override
                public void onAutoFocus(boolean b, Camera camera) {
                    focused = true;
                }
            });
        } catch(Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Runs when the worker hands back a captured frame: it prefers the worker's processed Mat, but
     * picture-only mode always uses the raw original.
     */
    public void processCapturedFrame(ScanFrame scanFrame) {
        Mat src;
        if (scanFrame.processed != null) {
            src = scanFrame.processed;
        }
        else {
            src = scanFrame.original;
        }
        if (pictureOnly) {
            src = scanFrame.original;
        }
        // Transposing and then flipping around the vertical axis turns the image 90 degrees
        // clockwise.
        Mat cameraImage = src.t();
        Core.flip(cameraImage, cameraImage, 1);


        // Card mode turns it back counterclockwise, undoing the turn above; in manual mode
        // landscape-left adds another clockwise turn (180 in all) and landscape-right undoes it;
        // other mode, portrait and upside-down keep the single clockwise turn.
        if (!scanMode.equals("card")) {
            if (scanMode.equals("other")) {
            }
            else if (deviceOrientation == "NORMAL" || deviceOrientation == "UPSIDE_DOWN") {
            }
            
            else if (deviceOrientation == "LANDSCAPE_LEFT") {
                Core.transpose(cameraImage,cameraImage);
                Core.flip(cameraImage, cameraImage, 1);
            }
            
            else if (deviceOrientation == "LANDSCAPE_RIGHT") {
                Core.transpose(cameraImage,cameraImage);
                Core.flip(cameraImage, cameraImage, 0);
            }
        }
        
        else {
            Core.transpose(cameraImage,cameraImage);
            Core.flip(cameraImage, cameraImage, 0);
        }


            // Shrinks so the longer side equals pMaxImagePixels, keeping the aspect ratio; a 3000
            // by 2000 image with a limit of 1600 becomes 1600 by 1066, since 1600 times 2000/3000
            // is truncated.
            int maxPixels = AppSettings.getIntPref("pMaxImagePixels");
            if (cameraImage.cols() > maxPixels || cameraImage.rows() > maxPixels) {
                int width;
                int height;
                if (cameraImage.cols() > cameraImage.rows()){
                    width = maxPixels;
                    height = (int) (maxPixels*(cameraImage.size().height/cameraImage.size().width));
                } else {
                    height = maxPixels;
                    width = (int) (maxPixels*(cameraImage.size().width/cameraImage.size().height));

                }
                Size newSize = new Size(width,height);
                Imgproc.resize(cameraImage, cameraImage, newSize, 0.0, 0.0, Imgproc.INTER_CUBIC);
            }

            // evaluate sharpness
            Mat lapFrame = new Mat();
            Mat grayFrame = new Mat();

            // The gray copy is needed both for the measures below and as the encoded image in
            // non-color mode.
            Imgproc.cvtColor(cameraImage, grayFrame, Imgproc.COLOR_BGR2GRAY);

            // A 16-bit signed depth keeps the negative Laplacian responses that an 8-bit result
            // would clip.
            Imgproc.Laplacian(grayFrame,lapFrame,CvType.CV_16S);
            MatOfDouble means = new MatOfDouble();
            MatOfDouble stddevs = new MatOfDouble();
            Core.meanStdDev(lapFrame, means, stddevs);
            lapFrame.release();

            // Sharpness is the variance of the Laplacian, the square of its standard deviation, so
            // a blurred page gives a small value; brightness is the mean gray level, 0 to 255.
            PreviewActivity.sharpness = Math.pow(stddevs.get(0,0)[0], 2.0);
            PreviewActivity.brightness = Core.mean(grayFrame).val[0];

            // This branch, the encode inside the loop and the branch after the loop must all test
            // pColorType the same way. Color mode encodes cameraImage and any other value encodes
            // grayFrame. Each branch here acts on the Mat that will not be encoded.
            if (AppSettings.getStringPref("pColorType").equals("color")) {
                grayFrame.release();
            } else {
                cameraImage.release();
            }


        
        // Starting quality; the loop below lowers it.
        int compressValue = 95;
        MatOfByte encodedImage = new MatOfByte();
        int maxSizeKB = AppSettings.getIntPref("maxImageSizeKB");
        double encodedLength;
        // Quality starts at 95 and drops by 10 after each encode, held at 0: 95, 85, ... 5, 0. The
        // loop ends once the encoded size, in truncated thousands of Base64 characters, is at most
        // maxImageSizeKB, or after the encode at quality 0.
        while (true) {
            boolean lowestQuality = compressValue == 0;
            if (AppSettings.getStringPref("pColorType").equals("color")) {
                Imgcodecs.imencode(".jpg", cameraImage, encodedImage, jpegParams(compressValue));
            } else {
                Imgcodecs.imencode(".jpg", grayFrame, encodedImage, jpegParams(compressValue));
            }

            // Overwritten on each pass, so the static field ends up holding the last, accepted
            // encoding.
            imageBytes = encodedImage.toArray();
            encodedLength = Base64.encodeToString(imageBytes,Base64.NO_WRAP).length();
            // Size is measured on the Base64 text, which is about four thirds of the raw bytes;
            // 251,999 characters count as 251.
            int imageSizeKB = (int) (encodedLength / 1000);

            compressValue -= 10;
            if (compressValue < 0) {
                compressValue = 0;
            }
            if (imageSizeKB <= maxSizeKB || lowestQuality) {
                break;
            }
        }

        // Releases the Mat that was encoded; the other one was released before the loop.
        if (AppSettings.getStringPref("pColorType").equals("color")) {
            cameraImage.release();
        } else {
            grayFrame.release();
        }

        
        // When processing replaced it, the src Mat released here is the worker's processed frame,
        // and the original is not released in this method.
        src.release();


        // Every open dialog is dismissed before finish so none is left showing on a closing
        // activity.
        if (settingsDialog != null) {
            settingsDialog.dismiss();
        }
        if (verifyDialog != null) {
            verifyDialog.dismiss();
        }
        if (processingDialog != null) {
            processingDialog.dismiss();
        }
        Intent intent = new Intent(DocumentScannerActivity.this, PreviewActivity.class);
        // finish comes before startActivity so this screen leaves the back stack and Back from the
        // preview does not return to it.
        finish();
        startActivity(intent);

    }

    /**
     * Tags the payload with a name such as "previewFrame" or "pictureTaken" and queues it to the
     * worker thread; workerHandler must already exist, which onResume ensures.
     */
    public void sendToWorker(String what, Object obj) {
        Message m = workerHandler.obtainMessage();
        m.obj = new ScanMessage(what, obj);
        workerHandler.sendMessage(m);
    }

    /**
     * With finish true the message is reworded for a user and the OK button closes the activity;
     * with finish false the text is shown as given and OK only closes the dialog.
     */
    public void showErrorDialog(String errorID, String message, final boolean finish) {
        AlertDialog.Builder builder = new AlertDialog.Builder(DocumentScannerActivity.this);

        if (finish) {
            // Token and session errors, and the "SERVER TIMED OUT" text that the verify error
            // listener uses when no response came, each get fixed wording.
            if (message.contains("SECURITY_TOKEN_INVALID") || message.contains("API_SESSION_EXPIRED")) {
                if (AppSettings.getBooleanPref("inWebViewMode")) {
                    message = "Session Expired.  You will need to restart the order.  Click \"OK\" to return to the order form.";
                } else {
                    message = "Session Expired.  Please return to the browser and restart the order.";
                }
            } else if (message.contains("SERVER TIMED OUT")) {
                message = "Server connection timed out. Press \"OK\" to return to the order form to try again.  If the problem persists, check your internet connection.";
            } else message = message + "You may have to restart the order.  Press OK to return to the previous screen.";
        }

        builder.setMessage(message);
        builder.setTitle(errorID);
        builder.setCancelable(false);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (finish) {
                            DocumentScannerActivity.this.finish();
                        }
                    }
                });
        // Showing a dialog on a finishing activity would fail, so the dialog is skipped then.
        if (!DocumentScannerActivity.this.isFinishing()) {
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Posts the order's image code and blocks the screen with a progress dialog that cannot be
     * cancelled; either listener dismisses it.
     */
    void verifyImageCode(final HashMap<String, String> params) {
        verifyDialog = new ProgressDialog(this);
        verifyDialog.setIndeterminate(true);
        verifyDialog.setMessage("Verifying Image Code...");
        verifyDialog.setCancelable(false);
        verifyDialog.show();

        // The endpoint is appended directly to APIURL, so the stored base URL must end with its
        // separator.
        String url =AppSettings.getStringPref("APIURL")+"documentImageCodeVerify";

        StringRequest verifyRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                verifyDialog.dismiss();
                try {
                    JSONObject resultJSON = new JSONObject(response);
                    String result = resultJSON.getString("result");

                    // Only a result of "Success" lets scanning start; its imageMaxSize becomes the
                    // size limit for the compression loop in processCapturedFrame.
                    if (result.equals("Success")) {
                        int imageMaxSize = resultJSON.getInt("imageMaxSize");
                        AppSettings.saveInt("maxImageSizeKB", imageMaxSize);
                        showControls();
                        setupModeToggles();
                    } else {
                        showErrorDialog("Image Code Verification Error 1058", "Error with image verification response.", true);
                    }

                } catch (JSONException e) {
                    showErrorDialog("Image Code Verification Error 1057", "Error with image verification response.", true);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Starts from the timeout text, so a failure with no HTTP response is shown
                    // through the timeout wording in showErrorDialog.
                    boolean gotResponse = false;
                    String jsonString = "SERVER TIMED OUT";
                    if (error.networkResponse != null) {
                        try {
                            jsonString = new String(error.networkResponse.data, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        gotResponse = true;
                    }
                    verifyDialog.dismiss();
                    JSONObject jsonObject = null;
                    String errorMessage = jsonString;
                    // With a response body, "result" is shown when present and "ExceptionMessage"
                    // replaces it when that also exists; a body that is not JSON is shown as raw
                    // text.
                    if (gotResponse) {
                        try {
                            jsonObject = new JSONObject(jsonString);
                            errorMessage = jsonObject.getString("result");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (jsonObject != null) {
                            try {
                                errorMessage = jsonObject.getString("ExceptionMessage");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Colons become line breaks so server messages of the form "code: detail" read
                    // on separate lines.
                    showErrorDialog("Image Code Verification Error 1059", errorMessage.replaceAll(":", "\n") + "\n", true);
                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    // Each request carries a fixed Basic Authorization header built from the
                    // string below.
                    headers.put("Authorization", "Basic "
                            + Base64.encodeToString(
                            "VjNBc3N1cmFuY2VXaXJlbGVzc3NVc2Vy:UGFzc3dvcmQ9VmlyZ2luTW9iaWxlVVNB".getBytes(), Base64.NO_WRAP));
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    return params;
                }
            };

        // A 15-second timeout with no retries; retry rethrows, so the first failure goes straight
        // to the error listener.
        verifyRequest.setRetryPolicy(new RetryPolicy() {
                @Override
                public int getCurrentTimeout() {
                    return 15000;
                }

                @Override
                public int getCurrentRetryCount() {
                    return 0;
                }

                @Override
                public void retry(VolleyError error) throws VolleyError {
                    throw error;
                }
            });

        // Adding request to request queue
        DocumentScannerApplication.getInstance().getRequestQueue().add(verifyRequest);

    }

    /**
     * With off true the torch turns on; otherwise restart true sets flash on capture and false
     * turns flash off. It returns restart when the device has a flash and false when it does not.
     */
    public boolean setFlashMode(boolean restart, boolean off) {
        boolean flashState = false;
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            Camera.Parameters p = camera.getParameters();
            // The flash button calls (false, true) to turn the torch on and (false, false) to turn
            // it off.
            p.setFlashMode(off ? Camera.Parameters.FLASH_MODE_TORCH : restart ? Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(p);
            flashState = restart;
        }
        return flashState;
    }

    public void setBusy(boolean isBusy) {
        busy = isBusy;
    }

    /**
     * Builds the flag-value pair OpenCV's imencode expects, here the JPEG quality from 0 to 100.
     */
    MatOfInt jpegParams(int quality) {
        MatOfInt params = new MatOfInt();
        ArrayList<Integer> flags = new ArrayList<>();
        flags.add(Imgcodecs.IMWRITE_JPEG_QUALITY);
        flags.add(quality);
        params.fromList(flags);
        return params;
    }

    /**
     * Flips the saved preview rotation between 90 and 270 degrees, for devices whose preview
     * appears upside down.
     */
    void toggleBugRotate() {
        bugRotate = !bugRotate;

        // Save the preference
        prefs = PreferenceManager.getDefaultSharedPreferences(DocumentScannerActivity.this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("bug_rotate", bugRotate);
        // commit writes at once, so surfaceCreated reads the new value even if the camera reopens
        // right away.
        editor.commit();

        // Apply the change to the camera
        camera.setDisplayOrientation(bugRotate ? 270 : 90);
        // The worker is told too so its frame handling matches the new rotation.
        if (workerHandler != null) workerHandler.setBugRotate(bugRotate);
    }

    /**
     * Opened from the settings button; YES flips the rotation through toggleBugRotate and NO
     * leaves it.
     */
    void showRotationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(DocumentScannerActivity.this);
        builder.setTitle("Camera Image Correction");
        builder.setMessage("Flip the camera image?\n(On some devices the camera image may appear flipped.  Press YES if the image appears flipped to correct it.)");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                toggleBugRotate();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Kept in a field so processCapturedFrame can dismiss it if it is still open when capture
        // finishes.
        settingsDialog = builder.create();

        // Show the built AlertDialog
        settingsDialog.show();
    }

    /**
     * Builds the layout and button handlers, starts image-code verification and registers the
     * accelerometer; called once from onCreate.
     */
    void setupUi() {
        setContentView(R.layout.activity_document_scanner);

        // Used to toggle the UI when tapping the screen
        previewView = findViewById(R.id.surfaceView);

        scanDocButton = (Button) findViewById(R.id.scanDocButton);
        scanDocButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                if (takePicture()) showProgress();

            }
        });

        try {

            // Clears any image left from an earlier capture.
            imageBytes=null;  // Just in case DocumentScannerActivity is called from Preview Activity
            prefs = PreferenceManager.getDefaultSharedPreferences(this);

            ImageButton infobutton = (ImageButton) findViewById(R.id.infobutton);
            infobutton.setOnClickListener(new ImageButton.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(DocumentScannerActivity.this, TutorialActivity.class);
                    startActivity(intent);
                }
            });
            // The settings button only opens the rotation dialog.
            final ImageButton settingsbutton = (ImageButton) findViewById(R.id.settingsbutton);
            settingsbutton.setOnClickListener(new ImageButton.OnClickListener() {
                public void onClick(View v) {showRotationDialog();
                                             }
            });

            final ImageButton flashbutton = (ImageButton) findViewById(R.id.flashbutton);
            // Without a flash the button is hidden and gets no listener, so setFlashMode is never
            // reached from it.
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                flashbutton.setOnClickListener(new ImageButton.OnClickListener() {
                    public void onClick(View v) {
                        flashOn = !flashOn;
                        if (flashOn) {
                            flashbutton.setImageResource(R.drawable.flash1);
                            setFlashMode(false, true);

                        } else {
                            flashbutton.setImageResource(R.drawable.flash2);
                            setFlashMode(false, false);
                            
                        }
                    }
                });
            } else {
                flashbutton.setVisibility(View.INVISIBLE);
            }

            // Verify the image code for this order.
            String token = AppSettings.getStringPref("pToken");
            String intake = AppSettings.getStringPref("pIntake");
            String user = AppSettings.getStringPref("pUserID");
            String imageCode = AppSettings.getStringPref("pImageCode");
            String captureType = AppSettings.getStringPref("pCaptureType");
            String colorType = AppSettings.getStringPref("pColorType");
            int maxImagePixels = AppSettings.getIntPref("pMaxImagePixels");

            // In picture mode the manual shutter button is shown; setupModeToggles also forces
            // manual mode when pictureOnly is set.
            if (captureType.equals("picture")) {
                pictureOnly = true;
                scanDocButton.setVisibility(View.VISIBLE);
            }

            // Verification is sent only when every order value is present and a pixel limit is
            // set; otherwise controls stay as setupModeToggles leaves them and no size limit comes
            // from the server.
            if (token != null && intake != null && user != null && imageCode != null && captureType != null &&
                    colorType != null && maxImagePixels != 0) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("documentImageCode", imageCode);
                params.put("token", token);
                params.put("intake", intake);
                params.put("userId", user);
                verifyImageCode(params);
            }
            // Version check against the server; the false argument is passed through unchanged.
            new AppVersionChecker().startVersionCheck(this, DocumentScannerActivity.this, false);
            chromeVisible = true;
            hudView = (HUDCanvasView) findViewById(R.id.hud);

            processingDialog = new ProgressDialog(this);
            processingDialog.setIndeterminate(true);
            processingDialog.setMessage("Processing...");

            // The preview view shares its id with the camera surface, so a tap both triggers touch
            // focus and toggles the chrome.
            previewView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    toggleChrome();
                }
            });

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setupModeToggles();
        }
        catch (Exception e) {
            // Show the error to the user
            Dialog errorDialog = new Dialog(this);
            errorDialog.setTitle(R.string.error_dsa);
            TextView errorText = new TextView(this);
            errorText.setText(e.toString());
            errorDialog.setContentView(errorText);
            errorDialog.show();

        }

        // attempt to get values from the accelerometer
        hasLastReading = false;
        // Registered outside the try block so motion tracking starts even when the rest of setup
        // failed; onResume registers it again after each pause.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);



    }


    /**
     * Card mode captures automatically with the card template shown and the shutter button hidden;
     * the three toggles are checked by hand so only one is on.
     */
    void setCardMode() {
        AppSettings.logEvent("Card Mode in Camera Activity");
        scanMode="card";
        autoCapture=true;
        cardToggle.setChecked(true);
        otherToggle.setChecked(false);
        manualToggle.setChecked(false);
        // The button is looked up again because this may run before setupUi's lookup has been
        // used.
        scanDocButton = (Button) findViewById(R.id.scanDocButton);
        scanDocButton.setVisibility(View.INVISIBLE);
        ImageView othertemplate = (ImageView) findViewById(R.id.othertemplateview);
                    othertemplate.setVisibility(View.INVISIBLE);
        ImageView cardtemplate = (ImageView) findViewById(R.id.cardtemplateview);
                    cardtemplate.setVisibility(View.VISIBLE);
        HUDCanvasView hud = (HUDCanvasView) findViewById(R.id.hud);
                    hud.setVisibility(View.VISIBLE);
    }

    /**
     * Same as card mode but shows the other-document template.
     */
    void setOtherMode() {
        AppSettings.logEvent("Other Mode in Camera Activity");
        scanMode="other";
        autoCapture=true;
        otherToggle.setChecked(true);
        cardToggle.setChecked(false);
        manualToggle.setChecked(false);
        scanDocButton = (Button) findViewById(R.id.scanDocButton);
        scanDocButton.setVisibility(View.INVISIBLE);
        ImageView othertemplate = (ImageView) findViewById(R.id.othertemplateview);
                    othertemplate.setVisibility(View.VISIBLE);
        ImageView cardtemplate = (ImageView) findViewById(R.id.cardtemplateview);
                    cardtemplate.setVisibility(View.INVISIBLE);
        HUDCanvasView hud = (HUDCanvasView) findViewById(R.id.hud);
                    hud.setVisibility(View.VISIBLE);
    }


    /**
     * Manual mode turns off automatic capture, shows the shutter button and hides both templates
     * and the HUD.
     */
    void setManualMode() {
        AppSettings.logEvent("Manual Mode in Camera Activity");
        scanMode="manual";
        autoCapture=false;
        manualToggle.setChecked(true);
        otherToggle.setChecked(false);
        cardToggle.setChecked(false);
        scanDocButton = (Button) findViewById(R.id.scanDocButton);
        scanDocButton.setVisibility(View.VISIBLE);
        ImageView othertemplate = (ImageView) findViewById(R.id.othertemplateview);
                    othertemplate.setVisibility(View.INVISIBLE);
        ImageView cardtemplate = (ImageView) findViewById(R.id.cardtemplateview);
                    cardtemplate.setVisibility(View.INVISIBLE);
        HUDCanvasView hud = (HUDCanvasView) findViewById(R.id.hud);
                    hud.setVisibility(View.INVISIBLE);
    }



    /**
     * Status 0 is OpenCV's success code, on which the camera permission check runs; other codes go
     * to the library's default handling.
     */
    private final BaseLoaderCallback openCvLoader = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(final int status) {
            if (status != 0) {
                super.onManagerConnected(status);

            }
            else {
                checkCameraPermission();
            }
        }
    };

    private NoOpRunnable noOpRunnable = new NoOpRunnable();



    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Initializes settings before anything reads them, and broadcasts "finish_controller" for any
     * receiver listening on that action.
     */
    @Override
    protected void onCreate(final Bundle bundle) {
        AppSettings.initialize(this);
        AppSettings.logDebug("Viewed Camera Activity");
        sendBroadcast(new Intent("finish_controller"));

        // The fullscreen flag is set before super.onCreate and the layout, so the window starts
        // without a status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(bundle);
        overridePendingTransition(0, 0);

        setupUi();

        // Angles are clockwise degrees: 230 to 310 is landscape-right, 50 to 130 landscape-left,
        // 131 to 229 upside-down, and anything else, including -1 for flat or unknown, is normal.
        myOrientationEventListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int deg) {
                if (deg>=230 && deg<=310) {
                    deviceOrientation = "LANDSCAPE_RIGHT";
                }
                else if (deg <= 310 && deg >=50) {

                    if (deg>=50 && deg <= 130) deviceOrientation = "LANDSCAPE_LEFT";
                    else if (deg>=130 && deg <=230) deviceOrientation = "UPSIDE_DOWN";

                }
                else {
                    deviceOrientation = "NORMAL";
                }
            }
        };
        myOrientationEventListener.enable();
    }

    /**
     * Worker thread, orientation listener, sensors and sound player are all stopped here; the
     * camera itself is released in surfaceDestroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        sensorManager.unregisterListener(this);
        myOrientationEventListener.disable();
        if (workerThread != null) workerThread.quit();
        if (shutterPlayer != null) shutterPlayer.release();
    }

    /**
     * Only the sensors stop here; the camera is released when the surface goes away.
     */
    @Override
    public void onPause() {
        super.onPause();
        sensorManager.unregisterListener(this);
    }

    /**
     * Wraps the picture bytes in a one-channel Mat of the picture size and hands it to the worker,
     * marking the activity busy so no preview frames compete.
     */
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        Camera.Parameters params = camera.getParameters();

        Mat frame = new Mat(new Size(params.getPictureSize().width, params.getPictureSize().height), CvType.CV_8UC1);
        frame.put(0, 0, data);
        setBusy(true);
        sendToWorker("pictureTaken", frame);
        // Automatic capture stays off after a picture until a mode setter turns it back on.
        autoCapture = false;

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        scheduleHideChrome(100);
    }

    /**
     * Called on every preview frame; most frames are dropped, and one is converted and sent only
     * when the gate below is open.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {

        // The preview size is read once and cached, and an error leaves it null so later frames
        // try again.
        if (previewSize == null) {
            try {
                previewSize = camera.getParameters().getPreviewSize();
            } catch (Exception e) {
            }
        }

        // Sends a frame only while focused, not busy, held still and with a known size; busy then
        // stays true until something calls setBusy(false).
        if (focused && !busy && isStill() && previewSize != null) {
            setBusy(true);
            // NV21 stores full-size Y then half-size interleaved VU, so height times 1.5 rows; a
            // 1280 by 720 preview gives a 1280-column, 1080-row Mat.
            Mat frame = new Mat(new Size(previewSize.width, previewSize.height*1.5), CvType.CV_8UC1);
            frame.put(0, 0, data);
            Mat rgbaFrame = new Mat(new Size(previewSize.width, previewSize.height), CvType.CV_8UC4);

            // source, destination, code, channels  -  use 4 for RGBA
            Imgproc.cvtColor(frame, rgbaFrame, Imgproc.COLOR_YUV2RGBA_NV21, 4);
            frame.release();
            // previewOnly is true only when neither holdFrame nor automatic capture is set, as in
            // manual mode.
            boolean manual = holdFrame;
            boolean previewOnly = !holdFrame && !autoCapture;
            sendToWorker("previewFrame", new PreviewFrame(rgbaFrame, manual, previewOnly));
        }
    }

    /**
     * Code 11 comes from checkCameraPermission and goes through ensureSurfaceView; code 1 builds
     * the surface without checking whether one exists.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initSurfaceView();
                }
                break;
            case 11:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ensureSurfaceView();
                }
                break;

        }
    }

    /**
     * Runs on every return to the screen and drives camera setup, since the OpenCV callback is
     * called directly with success.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        requestStoragePermission();

        // Passing 0 runs the success branch, so the camera permission check and surface setup
        // happen here each time.
        openCvLoader.onManagerConnected(0);

        // The thread and handler are made once and kept across pauses; onDestroy quits the thread.
        if (workerThread == null) {
            workerThread = new HandlerThread("Worker Thread");
            workerThread.start();
        }

        if (workerHandler == null) {
            // new Handler() here is bound to the main thread, giving the worker a way to post
            // results back to the UI.
            workerHandler = new CameraWorker(workerThread.getLooper(), new Handler(), this);
        }

        // Opens the gate in onPreviewFrame, since busy starts true.
        setBusy(false);
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);

        showControls();
        setupModeToggles();
    }

    /**
     * Keeps only per-axis change since the last accelerometer reading; changes below
     * stillThreshold are zeroed so isStill reads small tremors as no movement.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            accelValues = event.values;
        }

        // A 0.05 change on x becomes 0 while 0.2 stays, and then isStill is false.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float currentX = accelValues[0];
            float currentY = accelValues[1];
            float currentZ = accelValues[2];
            if (!hasLastReading) {
                lastX = currentX;
                lastY = currentY;
                lastZ = currentZ;
                hasLastReading = true;
            } else {
                // The last reading is updated every time, so deltas compare neighbouring samples,
                // not the first baseline.
                deltaX = Math.abs(lastX - currentX);
                deltaY = Math.abs(lastY - currentY);
                deltaZ = Math.abs(lastZ - currentZ);
                if (deltaX < stillThreshold) {
                    deltaX = 0f;
                }
                if (deltaY < stillThreshold) {
                    deltaY = 0f;
                }
                if (deltaZ < stillThreshold) {
                    deltaZ = 0f;
                }
                lastX = currentX;
                lastY = currentY;
                lastZ = currentZ;
            }

        }
    }

    /**
     * Rebinds the three toggles and reapplies the saved mode, then hides all toggles when only a
     * still picture is allowed.
     */
    void setupModeToggles() {

                cardToggle = (ToggleButton) findViewById(R.id.cardToggleButton);
        cardToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {setCardMode();
                                         }
        });

                otherToggle = (ToggleButton) findViewById(R.id.otherToggleButton);
        otherToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {setOtherMode();
                                         }
        });
                manualToggle = (ToggleButton) findViewById(R.id.manualToggleButton);

        manualToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {setManualMode();
                                         }
        });


        // Low-spec devices are put into picture-only mode, which forces manual capture below.
        if (AppSettings.getBooleanPref("isLowSpec")) {
            pictureOnly = true;
        }

        // Restores the static mode from the last visit; an unknown value changes nothing.
        if (scanMode.equals("card")) {
            setCardMode();
        } else if (scanMode.equals("other")) {
            setOtherMode();
        } else if (scanMode.equals("manual")) {
            setManualMode();
        }

        // Picture-only mode overrides the restored mode and hides the toggles so it cannot be
        // changed.
        if (pictureOnly) {
            setManualMode();
            int visible=View.INVISIBLE;
                            manualToggle.setVisibility(visible);
                            otherToggle.setVisibility(visible);
                            cardToggle.setVisibility(visible);
        }  else {
            int visible=View.VISIBLE;
                            manualToggle.setVisibility(visible);
                            otherToggle.setVisibility(visible);
                            cardToggle.setVisibility(visible);
        }
    }

    /**
     * True only when every axis delta is exactly zero; before a second accelerometer reading all
     * deltas are still zero, so it reads as still.
     */
    boolean isStill() {
        return !(Float.compare(deltaX,0) != 0 || Float.compare(deltaY,0) != 0 || Float.compare(deltaZ,0) != 0);
    }


    /**
     * Wires touch-to-focus and registers this activity as the surface callback, which opens the
     * camera when the surface is created.
     */
    public void initSurfaceView() {
        surfaceView = (SurfaceView)findViewById(R.id.surfaceView);
        final View.OnTouchListener listener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    float x = event.getX();
                    float y = event.getY();

                    // A 200-pixel square centred on the touch, cut to the view, is mapped into
                    // camera focus coordinates. In a 1080-wide view, a touch at x 540 gives edges
                    // 440 and 640, which map to -186 and 185 with integer division.
                    final Rect touchRect = new Rect(
                            (int)(x - 100.0F),
                            (int)(y - 100.0F),
                            (int)(x + 100.0F),
                            (int)(y + 100.0F));
                    // Clips the square to the view so taps near an edge still give valid focus
                    // coordinates.
                    touchRect.intersect(0, 0, surfaceView.getWidth(), surfaceView.getHeight());

                    // Map the touch area to the camera's -1000..1000 focus coordinates
                    final Rect targetFocusRect = new Rect(
                            touchRect.left * 2000/surfaceView.getWidth() - 1000,
                            touchRect.top * 2000/surfaceView.getHeight() - 1000,
                            touchRect.right * 2000/surfaceView.getWidth() - 1000,
                            touchRect.bottom * 2000/surfaceView.getHeight() - 1000);

                    // Focus runs only on ACTION_DOWN, once per tap.
                    focusAt(targetFocusRect);

                }
                // Returning false lets the view's own touch handling, and so the click listener
                // that toggles the chrome, still run.
                return false;
            }
        };
        surfaceView.setOnTouchListener(listener);

        // SURFACE_TYPE_PUSH_BUFFERS is needed on older Android versions for camera preview and is
        // ignored on newer ones.
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceView.setVisibility(View.VISIBLE);
    }


    /**
     * Guards against adding the surface callback twice when permission is granted after setup.
     */
    public void ensureSurfaceView() {
        if (surfaceView == null) {
            initSurfaceView();
        }
    }

    /**
     * Android reports at least one size change after creation, so the preview first starts here.
     */
    public void surfaceChanged(SurfaceHolder holder,
                               int format,
                               int width,
                               int height) {
        restartPreview();
    }

    /**
     * Opens the back camera and sets preview size, picture size, focus, flash and rotation; if
     * opening fails it returns with camera left null.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        // Setup camera here

        try {
            // find back cam
            int cameraId = findBackCameraId();
            // Camera.open throws RuntimeException when the camera is in use or the id is invalid.
            camera = Camera.open(cameraId);

        }
        catch (RuntimeException e) {
            System.err.println(e);
            return;
        }

        // get parameters
        Camera.Parameters parameters = camera.getParameters();

        // Calculate best preview size for surfaceview
        final Camera.Size chosenPreviewSize = choosePreviewSize();
        // choosePreviewSize falls back to the widest size, so it returns null only when the camera
        // lists no sizes.
        parameters.setPreviewSize(chosenPreviewSize.width, chosenPreviewSize.height);

        // Width over height of the preview, for example 1920/1080 = 1.78.
        float ratio = (float) chosenPreviewSize.width / chosenPreviewSize.height;
        final Display display = getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getRealSize(screenSize);

        int smallerEdge = Math.min(screenSize.y, screenSize.x);
        int longerEdge = Math.max(screenSize.y, screenSize.x);
        float screenAspect = (float) longerEdge / smallerEdge;
        // When the screen is longer than the preview, both views are shortened to the preview's
        // shape; a 1080 by 2340 screen (2.17) with a 1.78 preview gives 2340 / 2.17 x 1.78, about
        // 1920 pixels high.
        if (screenAspect > ratio) {
            ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
            longerEdge = (int) (screenSize.y / screenAspect * ratio);
            layoutParams.height = longerEdge;
            surfaceView.setLayoutParams(layoutParams);
            hudView.getLayoutParams().height = longerEdge;
        }

        // A null result, when no picture sizes are listed, keeps the camera's default.
        Camera.Size pictureSize = choosePictureSize(ratio);
        if (pictureSize != null) {
            parameters.setPictureSize(pictureSize.width, pictureSize.height);
        }

        // Continuous-video focus refocuses by itself; otherwise the user is asked to tap, unless
        // fixed focus is the only mode.
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        } else {
            // Don't show the message with fixed focus
            if (!focusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED) || focusModes.size() != 1) {
                // Shown at most once per surface creation.
                showTapToFocus = true;
                Toast.makeText(this, "TAP TO FOCUS", Toast.LENGTH_LONG).show();
            }
            // Without continuous focus nothing reports focus changes, so frames are allowed at
            // once.
            focused = true;
        }

        // The torch state comes from torchEnabled, which starts false.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            parameters.setFlashMode(torchEnabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        }

        // set parameters and display orientation
        camera.setParameters(parameters);

        // Reads the saved rotation choice, false when never set; the preview turns 90 degrees, or
        // 270 when it is set.
        bugRotate = prefs.getBoolean("bug_rotate", false);

        // Rotate preview
        camera.setDisplayOrientation(bugRotate ? 270 : 90);
        if (workerHandler != null) workerHandler.setBugRotate(bugRotate);

        // Focus-move events, when supported, close the frame gate while the lens moves and reopen
        // it when it stops.
        try {
            // Catch AutofocusMoveCallback not supported on older APIs
            camera.setAutoFocusMoveCallback(new Camera.AutoFocusMoveCallback() {

                @Override
                public void onAutoFocusMoving(boolean start, Camera camera) {
                    // start == true : started focusing
                    // start == false : finished focusing
                    if (start) {
                        focused = false;
                    } else {
                        focused = true;
                    }
                }
            });
        } catch (Exception e) {
            // Don't worry if AutofocusMoveCallback isn't supported
        }
        // Set true even in continuous mode, so frames may flow before the first focus event.
        focused = true;
        captureReady = true;

        // Repeats the low-spec check in case the surface is created before setupModeToggles runs.
        if (AppSettings.getBooleanPref("isLowSpec")) {
            pictureOnly = true;
        }

    }

    /**
     * Clearing the callback before release stops frames reaching a released camera; the field is
     * nulled so takePicture skips the capture.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }

    }

    public HUDCanvasView getHudView() {
        return hudView;
    }

    /**
     * Posts to the UI thread so the worker can call it.
     */
    public void showProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                processingDialog.show();
            }
        });
    }

    /**
     * hide keeps the dialog so the same instance can be shown again.
     */
    public void hideProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread; the dialog is created in setupUi.
                processingDialog.hide();
            }
        });
    }

    public List<Camera.Size> getPreviewSizes() {
        return camera.getParameters().getSupportedPreviewSizes();
    }

    /**
     * Screen ratio is width over height and preview ratio is height over width, so a portrait
     * screen is compared with a landscape preview; 1080/1920 and 1920x1080 both round to 0.56.
     */
    public Camera.Size choosePreviewSize() {
        camera.lock();
        Point screenSize = new Point();
        getWindowManager().getDefaultDisplay().getRealSize(screenSize);
        // Rounded to two places so the 0.04 tolerance below compares like values.
        float screenRatio = roundTo((float)screenSize.x/screenSize.y, 2);


        Camera.Size bestFit = null;
        int bestFitSize = 0;
        int largest = 0;
        Camera.Size largestSize = null;
        for (Camera.Size size : getPreviewSizes()) {
            // Sizes within 0.04 of the screen ratio count as a match, and the widest match wins.
            float previewRatio = roundTo((float) size.height/size.width, 2);
            if (size.width > largest) {
                largest = size.width;
                largestSize = size;
            }
            if (Math.abs(previewRatio - screenRatio) < 0.04) {
                if (size.width > bestFitSize) {
                    bestFitSize = size.width;
                    bestFit = size;
                }
            }
        }
        // With no match, for example a landscape screen whose ratio exceeds 1, the widest preview
        // size is used.
        if (bestFit == null) {
            bestFit = largestSize;
        }
        return bestFit;
    }

    public List<Camera.Size> getPictureSizes() {
        return camera.getParameters().getSupportedPictureSizes();
    }

    /**
     * Posts a redraw of the HUD to the UI thread; it does nothing before the HUD view is found.
     */
    public void refreshHud() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (hudView != null) hudView.invalidate();
            }
        });
    }




}
