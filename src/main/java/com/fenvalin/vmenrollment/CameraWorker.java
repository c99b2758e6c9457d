package com.fenvalin.vmenrollment;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fenvalin.vmenrollment.model.PreviewFrame;
import com.fenvalin.vmenrollment.model.ScanFrame;
import com.fenvalin.vmenrollment.model.ScanMessage;
import com.fenvalin.vmenrollment.views.HUDCanvasView;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Runs on the scanner's worker thread: finds the document in preview frames for the HUD and the
 * auto capture, and crops it out of taken pictures.
 */
public class CameraWorker extends Handler {

    /** A document must cover at least this share of the frame. */
    private static final double MIN_AREA_SHARE = 0.1;

    private final Handler uiHandler;
    private final DocumentScannerActivity activity;
    /** Set from the UI thread, read here; true when the display orientation is 270. */
    private volatile boolean bugRotate;

    public CameraWorker(Looper looper, Handler uiHandler, DocumentScannerActivity activity) {
        super(looper);
        this.uiHandler = uiHandler;
        this.activity = activity;
    }

    public void setBugRotate(boolean bugRotate) {
        this.bugRotate = bugRotate;
    }

    /**
     * Messages whose obj is not a ScanMessage, or whose what is neither known name, are ignored.
     */
    @Override
    public void handleMessage(Message msg) {
        if (!(msg.obj instanceof ScanMessage)) return;
        ScanMessage message = (ScanMessage) msg.obj;
        if ("previewFrame".equals(message.what)) {
            handlePreview((PreviewFrame) message.obj);
        } else if ("pictureTaken".equals(message.what)) {
            handlePicture((Mat) message.obj);
        }
    }

    /**
     * Shows the document on the HUD and, unless the frame is preview only, takes the picture.
     * Without a capture, busy is cleared so the next frame comes in.
     */
    private void handlePreview(PreviewFrame preview) {
        // The worker owns the preview Mat and releases it once the corners are found.
        Mat frame = preview.frame;
        Point[] corners = findDocument(frame);
        HUDCanvasView hud = activity.getHudView();
        // The HUD may not exist yet. A null document clears the outline when no document is seen.
        if (hud != null) {
            hud.setDocument(corners == null ? null
                    : toView(corners, frame.cols(), frame.rows(), hud.getWidth(), hud.getHeight()));
        }
        activity.refreshHud();
        // The corners are plain Points, so they stay valid after the frame is released.
        frame.release();
        // takePicture is only tried when a document was found and the frame may capture. If it
        // starts nothing, busy is cleared so the next preview frame is accepted.
        if (corners != null && !preview.previewOnly && activity.takePicture()) {
            activity.showProgress();
        } else {
            activity.setBusy(false);
        }
    }

    /**
     * Decodes the JPEG (BGR), crops the document out of it when found and hands both to the
     * activity on the UI thread.
     */
    private void handlePicture(Mat jpeg) {
        // imdecode asserts on a 2-D buffer, so the picture-sized Mat is read as one row; bytes
        // after the JPEG's end are ignored.
        Mat original = jpeg.empty() ? new Mat() : Imgcodecs.imdecode(jpeg.reshape(1, 1), Imgcodecs.IMREAD_COLOR);
        // The encoded bytes are no longer needed once decoded.
        jpeg.release();
        // An empty or undecodable picture ends the capture with nothing handed on.
        if (original.empty()) {
            activity.hideProgress();
            activity.setBusy(false);
            return;
        }
        // Rotate before detecting, so the corners and the crop refer to the same upright image.
        if (bugRotate) Core.rotate(original, original, Core.ROTATE_180);
        Point[] corners = findDocument(original);
        // processed is null when no document is found. The ScanFrame carries both Mats to the UI
        // thread.
        final ScanFrame scanFrame = new ScanFrame(original, corners == null ? null : crop(original, corners));
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                activity.processCapturedFrame(scanFrame);
            }
        });
    }

    /**
     * The largest convex four-cornered outline covering at least MIN_AREA_SHARE of the image, as
     * top-left, top-right, bottom-right, bottom-left; null when there is none. Takes RGBA (preview),
     * BGR (picture) or grey images.
     */
    static Point[] findDocument(Mat image) {
        // Four channels are taken as RGBA and three as BGR. Anything else is used as grey
        // unchanged.
        Mat edges = new Mat();
        if (image.channels() == 4) {
            Imgproc.cvtColor(image, edges, Imgproc.COLOR_RGBA2GRAY);
        } else if (image.channels() == 3) {
            Imgproc.cvtColor(image, edges, Imgproc.COLOR_BGR2GRAY);
        } else {
            image.copyTo(edges);
        }
        // The blur keeps texture from becoming edges. Canny keeps edges between 75 and 200 that
        // join a strong one. The dilation closes small gaps, so the outline forms one contour.
        Imgproc.GaussianBlur(edges, edges, new Size(5, 5), 0);
        Imgproc.Canny(edges, edges, 75, 200);
        Imgproc.dilate(edges, edges, new Mat());

        List<MatOfPoint> contours = new ArrayList<>();
        Mat hierarchy = new Mat();
        // RETR_LIST returns every contour flat. The hierarchy is not used.
        Imgproc.findContours(edges, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
        edges.release();
        hierarchy.release();

        // Starting the running maximum at the floor folds the minimum share into the largest-wins
        // test. For a 640 x 480 preview the floor is 30720 square pixels.
        double largest = MIN_AREA_SHARE * image.rows() * image.cols();
        Point[] best = null;
        for (MatOfPoint contour : contours) {
            MatOfPoint2f curve = new MatOfPoint2f(contour.toArray());
            MatOfPoint2f approx = new MatOfPoint2f();
            // The tolerance is 2% of the perimeter. For a 2100 px outline that is 42 px, so
            // slightly bent edges still reduce to four corners.
            Imgproc.approxPolyDP(curve, approx, 0.02 * Imgproc.arcLength(curve, true), true);
            Point[] points = approx.toArray();
            double area = Imgproc.contourArea(approx);
            // With the strict comparison, the first of two equal areas wins.
            if (points.length == 4 && area > largest && Imgproc.isContourConvex(new MatOfPoint(points))) {
                largest = area;
                best = points;
            }
            curve.release();
            approx.release();
            contour.release();
        }
        return best == null ? null : order(best);
    }

    /** Top-left has the smallest x + y, bottom-right the largest; top-right the smallest y - x. */
    private static Point[] order(Point[] p) {
        // Example: corners (10,10), (100,12), (98,90), (8,88) give sums 20, 112, 188, 96 and
        // differences 0, -88, -8, 80. That yields TL (10,10), TR (100,12), BR (98,90), BL (8,88).
        // On ties the earlier point stays.
        Point[] sorted = new Point[4];
        for (Point q : p) {
            if (sorted[0] == null || q.x + q.y < sorted[0].x + sorted[0].y) sorted[0] = q;
            if (sorted[2] == null || q.x + q.y > sorted[2].x + sorted[2].y) sorted[2] = q;
            if (sorted[1] == null || q.y - q.x < sorted[1].y - sorted[1].x) sorted[1] = q;
            if (sorted[3] == null || q.y - q.x > sorted[3].y - sorted[3].x) sorted[3] = q;
        }
        return sorted;
    }

    /** Warps the corners to an upright rectangle sized by the longer of each pair of opposite edges. */
    private static Mat crop(Mat image, Point[] c) {
        // Taking the longer edge of each pair means nothing is squeezed. A 600 x 450 document in
        // an 800 x 600 picture crops to about 600 x 450.
        double width = Math.max(distance(c[0], c[1]), distance(c[3], c[2]));
        double height = Math.max(distance(c[0], c[3]), distance(c[1], c[2]));
        MatOfPoint2f from = new MatOfPoint2f(c);
        // The targets end at width - 1 and height - 1, so the far corners land on the last pixel
        // of the rounded output size.
        MatOfPoint2f to = new MatOfPoint2f(new Point(0, 0), new Point(width - 1, 0),
                new Point(width - 1, height - 1), new Point(0, height - 1));
        Mat transform = Imgproc.getPerspectiveTransform(from, to);
        Mat cropped = new Mat();
        Imgproc.warpPerspective(image, cropped, transform, new Size(Math.round(width), Math.round(height)));
        from.release();
        to.release();
        transform.release();
        return cropped;
    }

    private static double distance(Point a, Point b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }

    /**
     * Maps corners of the landscape preview (w x h) onto the portrait view: display orientation
     * 90 normally, 270 with bugRotate.
     */
    private PointF[] toView(Point[] corners, int w, int h, int viewWidth, int viewHeight) {
        // Example: a 640 x 480 preview shown in a 1080 x 1440 view. Normally (80, 60) maps to
        // (945, 180). With bugRotate it maps to (135, 1260).
        PointF[] mapped = new PointF[corners.length];
        for (int i = 0; i < corners.length; i++) {
            double x = corners[i].x;
            double y = corners[i].y;
            mapped[i] = bugRotate
                    ? new PointF((float) (y / h * viewWidth), (float) ((w - x) / w * viewHeight))
                    : new PointF((float) ((h - y) / h * viewWidth), (float) (x / w * viewHeight));
        }
        return mapped;
    }
}
