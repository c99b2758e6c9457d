// Stand-in for OpenCV's Android loader (not in the served OpenCV jar): loads the native library that
// the served org.openpnp:opencv package carries for this machine.
package org.opencv.android;

public class OpenCVLoader {

	/** Whether the native library could be loaded. */
	public static boolean initDebug() {
		try {
			nu.pattern.OpenCV.loadLocally();
			return true;
		} catch (Throwable e) {
			return false;
		}
	}
}
