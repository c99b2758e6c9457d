/*
 * Classifies the device as low end from its camera resolution, total memory and API level, and
 * stores the measured values in static fields and AppSettings. isLowEndDevice picks a camera with
 * findBackCameraId, opens it briefly to read its supported picture sizes through getPictureSizes,
 * then reads memory from ActivityManager. getPictureSizes needs the camera field to hold an open
 * camera.
 */
package com.fenvalin.vmenrollment;

import android.app.ActivityManager;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;

import java.util.List;

public class DeviceSpecChecker {
    /**
     * Set only by isLowEndDevice, and only when opening the camera succeeds; until then they stay
     * at zero.
     */
    public static double cameraMegapixels = 0.0;
    public static double totalMemoryMb = 0.0;
    public static int sdkVersion = 0;
    private Camera camera = null;

    /**
     * Returns the first back-facing camera index; when none faces back it returns the last index
     * checked, and with no cameras it returns -1.
     */
    private int findBackCameraId() {
        int cameraId = -1;
        // Search for the back facing camera
        // get the number of cameras
        int numberOfCameras = Camera.getNumberOfCameras();
        // for every camera check
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                return cameraId;
            } else {
                cameraId = i;
            }
        }

        return cameraId;
    }

    private void releaseCamera() {
        if (camera != null) {
            // release the camera for other applications
            camera.release();
            camera = null;
        }
    }

    public List<Camera.Size> getPictureSizes() {
        return camera.getParameters().getSupportedPictureSizes();
    }

    boolean isLowEndDevice(Context context) {
        boolean isLowEnd = false;

        int cameraId = findBackCameraId();
        try {
            releaseCamera();
            // Any exception from open counts as low end and skips the memory and API checks, so
            // neither the static fields nor the stored settings are updated.
            camera = Camera.open(cameraId);
        } catch (Exception e) {
            return true;
        }

        List<Camera.Size> cameraSizes = getPictureSizes();
        camera.release();
        String megapixelList = "";
        double maxMp = 0;
        for (int i = 0; i < cameraSizes.size(); i++) {
            // Pixels divided by one million: 2592x1944 gives 5.04 MP and passes the 3.5 threshold,
            // while 1920x1080 gives 2.07 and fails; an empty list leaves maxMp at 0.
            double mp = cameraSizes.get(i).height * cameraSizes.get(i).width;
            mp = mp / 1000000.0;
            megapixelList = megapixelList + mp + " , ";
            if (mp > maxMp) {
                maxMp = mp;
            }
        }
        AppSettings.saveFloat("cameraMPs", (float) maxMp);
        DeviceSpecChecker.cameraMegapixels = maxMp;
        boolean megapixelsEnough = maxMp > 3.5;

        ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        // Bytes divided by 1,000,000 give decimal megabytes, so 2,000,000,000 bytes becomes 2000
        // and passes the 1000 threshold.
        long totalMemory = memInfo.totalMem / 1000000;
        DeviceSpecChecker.totalMemoryMb = totalMemory;
        DeviceSpecChecker.sdkVersion = Build.VERSION.SDK_INT;

        AppSettings.saveInt("mem", (int) DeviceSpecChecker.totalMemoryMb);
        AppSettings.saveInt("os", Build.VERSION.SDK_INT);

        // Any one failing test marks the device low end: API 19 or below, under 1000 MB, or 3.5 MP
        // or less.
        isLowEnd = (Build.VERSION.SDK_INT <= 19) || (totalMemory < 1000) || !megapixelsEnough;

        return isLowEnd;
    }

}
