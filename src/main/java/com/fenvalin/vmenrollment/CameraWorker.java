package com.fenvalin.vmenrollment;

import android.os.Handler;
import android.os.Looper;

public class CameraWorker extends Handler {

    public CameraWorker(Looper looper, Handler uiHandler, DocumentScannerActivity activity) {
        super(looper);
    }

    public void setBugRotate(boolean bugRotate) {
    }
}
