package com.fenvalin.vmenrollment.model;

/**
 * A request for the camera worker: what to do ("previewFrame" or "pictureTaken") and its data.
 */
public class ScanMessage {

    public final String what;
    /**
     * A PreviewFrame for "previewFrame"; a Mat of JPEG bytes for "pictureTaken".
     */
    public final Object obj;

    public ScanMessage(String what, Object obj) {
        this.what = what;
        this.obj = obj;
    }
}
