// Test stand-in for the device camera: with @Config(shadows = DeviceCamera.class), takePicture hands
// the JPEG callback `picture`; jpeg(w, h) and nv21(w, h) make a light document on a dark ground.
package com.fenvalin.vmenrollment;

import android.hardware.Camera;
import java.util.Arrays;
import org.opencv.core.*;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {

    /** The JPEG the next takePicture delivers; null delivers an empty array like Robolectric. */
    public static volatile byte[] picture;

    @RealObject private Camera camera;

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        // raw goes through unchanged. The JPEG callback receives picture instead of the default
        // empty data.
        super.takePicture(shutter, raw, null);
        if (jpeg != null) jpeg.onPictureTaken(picture == null ? new byte[0] : picture, camera);
    }

    /** The document in a w x h picture: 75% of each side, centred (56% of the area). */
    public static Rect document(int w, int h) {
        // Rect takes x, y, width, height. For 800 x 600 that is (100, 75, 600, 450).
        return new Rect(w / 8, h / 8, w * 3 / 4, h * 3 / 4);
    }

    /** A w x h JPEG (BGR) of the document picture. */
    public static byte[] jpeg(int w, int h) {
        Mat bgr = new Mat();
        Imgproc.cvtColor(grey(w, h), bgr, Imgproc.COLOR_GRAY2BGR);
        MatOfByte bytes = new MatOfByte();
        Imgcodecs.imencode(".jpg", bgr, bytes);
        return bytes.toArray();
    }

    /** NV21 bytes of the document picture for a w x h preview: grey luma, neutral chroma. */
    public static byte[] nv21(int w, int h) {
        // NV21 is w*h luma bytes followed by w*h/2 interleaved chroma. For 640 x 480 that is
        // 460800 bytes.
        byte[] data = new byte[w * h * 3 / 2];
        grey(w, h).get(0, 0, data);
        // 128 is zero chroma, so the decoded preview is grey.
        Arrays.fill(data, w * h, data.length, (byte) 128);
        return data;
    }

    private static Mat grey(int w, int h) {
        // A dark 30 ground under a light 230 document gives a strong edge for the detector.
        Mat grey = new Mat(h, w, CvType.CV_8UC1, new Scalar(30));
        grey.submat(document(w, h)).setTo(new Scalar(230));
        return grey;
    }
}
