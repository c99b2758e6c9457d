package com.fenvalin.vmenrollment.model;

import org.opencv.core.Mat;

/**
 * An RGBA preview frame for the camera worker. previewOnly frames are only shown on the HUD and
 * never start a capture.
 */
public class PreviewFrame {

    /**
     * The receiver owns this Mat. CameraWorker releases it after detection.
     */
    public final Mat frame;
    public final boolean manual;
    public final boolean previewOnly;

    public PreviewFrame(Mat frame, boolean manual, boolean previewOnly) {
        this.frame = frame;
        this.manual = manual;
        this.previewOnly = previewOnly;
    }
}
