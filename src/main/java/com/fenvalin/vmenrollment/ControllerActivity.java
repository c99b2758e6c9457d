/*
 * Entry activity that reads the launch intent and routes the user onward. A "token" extra means
 * the order came with the launch, so it is stored in AppSettings and the native scanner flow is
 * used; without one, web-view mode is chosen. On M and later the location, camera and storage
 * permissions must be granted first. configureEndpoints then writes the endpoint settings and
 * starts a version check, and navigateNext opens WebActivity, TutorialActivity or
 * DocumentScannerActivity. The flags wasPaused and permissionDenied control whether
 * startWithExtras runs again on resume.
 */
package com.fenvalin.vmenrollment;

import android.annotation.TargetApi;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class ControllerActivity extends AppCompatActivity implements EnvironmentDialogFragment.EnvironmentSelectListener {

	/**
	 * Finishes this activity on a "finish_controller" broadcast, such as BrowserMessage sends; it
	 * is registered in onCreate and onRestart and unregistered in onStop.
	 */
	BroadcastReceiver finishReceiver;
	EnvironmentDialogFragment environmentDialog;
	AppVersionChecker versionChecker;
	/**
	 * Set by onPause and onStop, so onResume reruns startWithExtras only after a pause and not on
	 * the first resume that follows onCreate.
	 */
	private boolean wasPaused = false;
	/**
	 * Once a permission request is refused, startWithExtras no longer asks again and the error
	 * dialog stays the end of the flow.
	 */
	private boolean permissionDenied = false;

	/**
	 * Requested with code 1337; onRequestPermissionsResult reads grantResults at indexes 0 to 3 in
	 * this same order.
	 */
	private static final String[] REQUIRED_PERMISSIONS = new String[]{
			android.Manifest.permission.ACCESS_FINE_LOCATION,
			android.Manifest.permission.ACCESS_COARSE_LOCATION,
			android.Manifest.permission.CAMERA,
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	/**
	 * checkSelfPermission exists from API 23; startWithExtras reaches these helpers only after
	 * checking SDK_INT >= M, and onRequestPermissionsResult returns below M before calling them.
	 */
	@TargetApi(23)
	private boolean hasPermission(final String permission) {
		return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	@TargetApi(23)
	private boolean hasLocationPermission() {
		return hasPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);
	}

	@TargetApi(23)
	private boolean hasCameraPermission() {
		return hasPermission(android.Manifest.permission.CAMERA);
	}

	@TargetApi(23)
	private boolean hasStoragePermission() {
		return hasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/**
	 * Turns a missing or non-numeric extra into 0: null or "abc" give 0, while "1200" gives 1200.
	 */
	private static int parseIntExtra(String value) {
		if (value == null) return 0;
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public void onEnvironmentSelected(DialogFragment dialogFragment, int envSelected) {
		startVersionCheck();
	}

	/**
	 * Stores the order data carried by the launch extras; AndroidBridge hands in the web page's
	 * order the same way.
	 */
	static void saveOrder(Bundle extras) {
		// Each key is first reset to null, or to 0 for the pixel limit, and is then written from
		// the extras; getString gives null for any key the extras lack.
		AppSettings.saveString("pToken", null);
		AppSettings.saveString("pIntake", null);
		AppSettings.saveString("pUserID", null);
		AppSettings.saveString("pImageCode", null);
		AppSettings.saveInt("pMaxImagePixels", 0);
		AppSettings.saveString("pCaptureType", null);
		AppSettings.saveString("pColorType", null);

		AppSettings.saveString("pToken", extras.getString("token"));
		AppSettings.saveString("pIntake", extras.getString("intake"));
		AppSettings.saveString("pUserID", extras.getString("userID"));
		AppSettings.saveString("pImageCode", extras.getString("imageCode"));
		// The pixel limit arrives as a string extra, so text that cannot be parsed is stored as 0.
		AppSettings.saveInt("pMaxImagePixels", parseIntExtra(extras.getString("maxImagePixels")));
		AppSettings.saveString("pCaptureType", extras.getString("captureType"));
		AppSettings.saveString("pColorType", extras.getString("colorType"));
	}

	/**
	 * Re-reads the launching intent each time it runs, including from onResume after a pause, so
	 * the mode and the stored order follow the current extras.
	 */
	void startWithExtras() {

		if (environmentDialog != null) environmentDialog.dismiss();

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null && extras.getString("token") != null) {

			AppSettings.saveBoolean("inWebViewMode", false);

			saveOrder(extras);

		} else {
			AppSettings.saveBoolean("inWebViewMode", true);
		}

		// After a refusal nothing more runs here, so resuming does not prompt again.
		if (!permissionDenied) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if(hasLocationPermission() && hasCameraPermission() && hasStoragePermission()) {
					configureEndpoints();
				} else {
					// The flow continues in onRequestPermissionsResult, which receives the same
					// code, 1337.
					requestPermissions(REQUIRED_PERMISSIONS, 1337);
				}
			} else configureEndpoints();
		}
	}

	/**
	 * Writes the environment name and the three URLs that later screens read from AppSettings; for
	 * example, PreviewActivity builds its upload address from "APIURL".
	 */
	void configureEndpoints() {

		// The last item of each list is used
		AppSettings.saveString("environment", AppSettings.environmentNames[AppSettings.apiUrls.length - 1]);
		AppSettings.saveString("APIURL", AppSettings.apiUrls[AppSettings.apiUrls.length - 1]);
		AppSettings.saveString("mainURL", AppSettings.mainUrls[AppSettings.mainUrls.length - 1]);
		AppSettings.saveString("versionCheckerURL", AppSettings.versionCheckerUrls[AppSettings.versionCheckerUrls.length - 1]);

		startVersionCheck();
	}

	void startVersionCheck() {
		// A check still running from an earlier start is cancelled, so only one moves on.
		if (versionChecker != null) versionChecker.cancelVersionCheck();
		versionChecker = new AppVersionChecker();
		versionChecker.startVersionCheck(this, this, true);
	}

	/**
	 * Stores whether DeviceSpecChecker rates the device as low end, which TutorialActivity reads
	 * to choose its shorter step lists, then moves on.
	 */
	public void checkLowSpec(){
		AppSettings.saveBoolean("isLowSpec", new DeviceSpecChecker().isLowEndDevice(this));
		navigateNext();
	}

	/**
	 * Web-view mode opens WebActivity. Otherwise the tutorial is shown until "seenTutorial" is 1,
	 * which TutorialActivity sets, and after that the scanner opens directly. The "FROM" extra
	 * tells TutorialActivity to go on to the scanner when it ends.
	 */
	public void navigateNext() {

		Intent intent;
		if (AppSettings.getBooleanPref("inWebViewMode")) {
			intent = new Intent(getApplicationContext(), WebActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		} else {
			// Closes any web view before the native flow starts.
			sendBroadcast(new Intent("finish_web_view"));
			if (AppSettings.getIntPref("seenTutorial") == 1) {
				intent = new Intent(getApplicationContext(), DocumentScannerActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

			} else {
				intent = new Intent(getApplicationContext(), TutorialActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.putExtra("FROM", "CONTROLLER");
			}
		}

		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The controller finishes as it hands over, so it does not stay beneath the next screen.
		finish();
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		AppSettings.initialize(this);

		super.onCreate(savedInstanceState);

		// Sent on every creation, before any mode is chosen.
		sendBroadcast(new Intent("finish_web_view"));
		finishReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("finish_controller")) finish();
			}
		};
		// Registered before startWithExtras, so a finish request arriving during permissions or
		// the version check is already heard.
		registerReceiver(finishReceiver, new IntentFilter("finish_controller"));
		startWithExtras();
	}

	@Override
	protected void onPause() {

		// The check is cancelled while paused; onResume starts a new one through startWithExtras.
		if (versionChecker != null) {
			versionChecker.cancelVersionCheck();
		}
		super.onPause();
		wasPaused = true;
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		if (requestCode == 1337) {

			// Continues only when all four requested permissions are granted; any refusal sets
			// permissionDenied and shows the 1054B dialog.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&  grantResults[1] == PackageManager.PERMISSION_GRANTED &&
					grantResults[2] == PackageManager.PERMISSION_GRANTED &&  grantResults[3] == PackageManager.PERMISSION_GRANTED) {
				// Runtime permissions exist only from M on, so below that nothing further is done
				// here.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
				// Checked again through checkSelfPermission before the endpoints are configured; a
				// mismatch shows the 1054 dialog.
				if(hasLocationPermission() && hasCameraPermission() && hasStoragePermission()) {
					configureEndpoints();
				} else {
					permissionDenied = true;
					new MessageDialog().showDialog("Permissions Error 1054", "Location, camera, and storage permissions are required to use this app.  Please enable in the settings and launch again.", this);
				}
			} else {
				permissionDenied = true;
				new MessageDialog().showDialog("Permissions Error 1054B", "Location, camera, and storage permissions are required to use this app.  Please enable in the settings and launch again.", this);
			}
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
		if (wasPaused) {
			wasPaused = false;
			startWithExtras();
		}
	}

	@Override
	protected void onRestart() {

		super.onRestart();
		// onStop unregisters the receiver, so it must be registered again before the activity is
		// shown again.
		registerReceiver(finishReceiver, new IntentFilter("finish_controller"));
	}

	@Override
	protected void onStop() {

		try {
			// onRestart registers the receiver again; one that is not registered raises
			// IllegalArgumentException, which is ignored.
			if (finishReceiver != null) unregisterReceiver(finishReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		if (versionChecker != null) {
			versionChecker.cancelVersionCheck();
		}

		super.onStop();
		// Lets onResume after a restart run startWithExtras again.
		wasPaused = true;
	}
}
