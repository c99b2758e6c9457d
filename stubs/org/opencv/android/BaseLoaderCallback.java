// Stand-in for OpenCV's Android BaseLoaderCallback (not in the served OpenCV jar): status 0 is
// success; any other status cannot be recovered from, so an activity that waits for it is closed.
package org.opencv.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class BaseLoaderCallback {

	protected Context mAppContext;

	public BaseLoaderCallback(Context context) {
		mAppContext = context;
	}

	public void onManagerConnected(int status) {
		if (status != 0) {
			Log.e("OpenCV", "OpenCV loader failed with status " + status);
			// Finishes without OpenCV's error dialog first.
			if (mAppContext instanceof Activity) ((Activity) mAppContext).finish();
		}
	}
}
