package com.fenvalin.vmenrollment.model;

import org.opencv.core.Mat;

/**
 * A taken picture: the decoded original and the document cropped out of it (null when none was
 * found).
 */
public class ScanFrame {

    /**
     * Both Mats hold native memory that whoever receives the ScanFrame has to release.
     */
    public Mat original;
    public Mat processed;

    public ScanFrame(Mat original, Mat processed) {
        this.original = original;
        this.processed = processed;
    }
}
