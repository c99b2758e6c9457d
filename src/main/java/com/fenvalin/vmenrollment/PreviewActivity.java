/*
 * Shows the scanned image held in DocumentScannerActivity.imageBytes and lets the user upload or
 * retake it. An upload Base64-encodes the bytes and puts them with device details and the saved
 * order fields into form parameters. These are POSTed to "documentImageUpload" under the saved API
 * URL through the shared Volley queue. A "Success" result finishes the screen in web-view mode or
 * opens BrowserMessage otherwise; failures go through showErrorDialog, which rewrites known server
 * messages. On creation it also shows a warning toast when the static sharpness and brightness
 * scores fall below thresholds.
 */
package com.fenvalin.vmenrollment;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.chrisbanes.photoview.PhotoView;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PreviewActivity extends AppCompatActivity {

	PhotoView photoView;
	Bitmap bitmap;
	RequestQueue requestQueue;
	StringRequest uploadRequest;
	private ProgressDialog uploadDialog;

	/**
	 * Read only in onCreate and compared against thresholds chosen by the "cameraMPs" setting.
	 */
	public static double sharpness;
	public static double brightness;

	/**
	 * Picks the message by substring. Expired-session codes become a restart notice worded for
	 * web-view or native mode, "SERVER TIMED OUT" keeps the screen open for a retry, and any other
	 * text gets a restart hint appended. Pressing OK then either drops the image and finishes or
	 * only closes the dialog.
	 */
	public void showErrorDialog(String title, String msg) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		boolean closeOnOk = true;

		// Session expired showing generic error, distinguish this particular error
		if (msg.contains("SECURITY_TOKEN_INVALID") || msg.contains("API_SESSION_EXPIRED")) {
			if (AppSettings.getBooleanPref("inWebViewMode")) {
				msg = "Session Expired.  You will need to restart the order.  Click \"OK\" to return to the order form";
			} else {
				msg = "Session Expired.  Please return to the browser and restart the order.";
			}

		// A timeout keeps this screen open so the upload can be tried again
		} else if (msg.contains("SERVER TIMED OUT")) {
			msg = "Server connection timed out. Press \"OK\" and tap \"UPLOAD\" to try the upload again.  If the problem persists, check your internet connection or press your system back button to return to the order.";
			closeOnOk = false;
		} else {
			msg += "You may have to restart the order.  Press OK to return to the previous screen.";
		}
		builder.setMessage(msg);
		builder.setTitle(title);
		builder.setCancelable(false);

		builder.setPositiveButton("OK", closeOnOk ? new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				resetImage();
				finish();
			}
		} : new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		// No dialog is attached to an activity that is already going away.
		if (!isFinishing()) {
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Shows a progress dialog that cannot be cancelled, sends nameValuePairs as the form body of a
	 * POST with a fixed Authorization header, and handles the reply in the two listeners below.
	 */
	void uploadImage(final HashMap<String, String> nameValuePairs) {

		uploadDialog = new ProgressDialog(this);
		uploadDialog.setIndeterminate(true);
		uploadDialog.setMessage("Uploading...");
		uploadDialog.setCancelable(false);
		uploadDialog.show();

		final Map<String, String> headers = new HashMap<>();
		headers.put("Authorization", "Basic " + Base64.encodeToString("VjNBc3N1cmFuY2VXaXJlbGVzc3NVc2Vy:UGFzc3dvcmQ9VmlyZ2luTW9iaWxlVVNB".getBytes(), Base64.NO_WRAP));

		String imageUploadURL = AppSettings.getStringPref("APIURL") + "documentImageUpload";

		uploadRequest = new StringRequest(Request.Method.POST, imageUploadURL,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String result) {
						// The progress dialog is closed first, whatever the result.
						if (uploadDialog != null) {
							uploadDialog.hide();
							if (!isFinishing()) uploadDialog.dismiss();
						}
						// A reply whose "result" is "Success" ends the flow; any other value gives
						// error 1062, and a body that is not JSON or lacks "result" gives error
						// 1063.
						try {
							JSONObject resultJSON = new JSONObject(result);
							String resultString = resultJSON.getString("result");
							if (resultString.equals("Success")) {
								// In web-view mode finishing is enough; otherwise BrowserMessage
								// is opened as the closing screen.
								if (AppSettings.getBooleanPref("inWebViewMode")) {
									resetImage();
									finish();
								} else {
									resetImage();
									Intent i = new Intent(PreviewActivity.this, BrowserMessage.class);
									finish();
									startActivity(i);
								}

							} else {
								showErrorDialog("Image Upload Error 1062", "Error with image upload.");
							}
						} catch (JSONException exception) {
							showErrorDialog("Image Upload Error 1063", "Error with image upload.");
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {

						// With no network response, as on a timeout, the text stays "SERVER TIMED
						// OUT", which showErrorDialog turns into a retry message.
						boolean hasData = false;
						String errorResult = "SERVER TIMED OUT";
						NetworkResponse response = error.networkResponse;

						if(response != null){
							hasData = true;
							try {
								errorResult = new String(response.data, "UTF-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}

						if (uploadDialog != null) uploadDialog.dismiss();
						JSONObject jsonObject = null;
						// From a JSON error body, "ExceptionMessage" wins over "result"; if the
						// body is not JSON, the raw text is kept.
						if (hasData){
							try {
								jsonObject = new JSONObject(errorResult);
								errorResult = jsonObject.getString("result");
							} catch (JSONException e) {
								e.printStackTrace();
							}

							try {
								if(jsonObject != null){
									errorResult = jsonObject.getString("ExceptionMessage");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						// Colons become line breaks, so "Error: Bad token" shows "Error" and " Bad
						// token" on two lines.
						errorResult = errorResult.replaceAll(":", "\n");
						showErrorDialog("Image Upload Error 1064", errorResult + "\n");
					}
				}
		) {

			@Override
			protected Map<String, String> getParams() {
				return nameValuePairs;
			}

			@Override
			public Map<String, String> getHeaders() {
				return headers;
			}

		};

		// Each attempt waits 30 seconds and any failure is rethrown at once, so no retry is made
		// and the error reaches the error listener.
		uploadRequest.setRetryPolicy(new RetryPolicy() {
			@Override
			public int getCurrentTimeout() {
				return 30000;
			}

			@Override
			public int getCurrentRetryCount() {
				return 0;
			}

			@Override
			public void retry(VolleyError error) throws VolleyError {
				throw error;
			}
		});

		// Each upload goes to the server rather than being answered from Volley's cache.
		uploadRequest.setShouldCache(false);
		requestQueue.add(uploadRequest);
	}

	/**
	 * Drops this activity's references to the bitmap and the view and asks for garbage collection;
	 * DocumentScannerActivity.imageBytes is left as it is.
	 */
	void resetImage(){

		bitmap = null;
		photoView = null;

		System.gc();
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
		resetImage();
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Uses the application-wide queue, so this activity does not create its own.
		requestQueue = DocumentScannerApplication.getInstance().getRequestQueue();

		super.onCreate(savedInstanceState);
		// Turns off the opening animation for this screen.
		overridePendingTransition(0, 0);
		setContentView(R.layout.activity_preview);

		photoView = (PhotoView) findViewById(R.id.photo_view);
		if (DocumentScannerActivity.imageBytes != null) {
			bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(DocumentScannerActivity.imageBytes));
			// decodeStream gives null for bytes it cannot decode; the view then stays empty, but
			// the upload button still sends the raw bytes.
			if (bitmap != null) {
				photoView.setImageBitmap(bitmap);
				Log.d("DOCSCANAPI", "W x H " + bitmap.getWidth() + " " + bitmap.getHeight());
			}
		} else {
			Toast.makeText(this, "ISSUE GETTING IMAGE, PLEASE TAKE AGAIN.", Toast.LENGTH_LONG).show();
		}

		Button uploadButton = (Button) findViewById(R.id.uploadButton);
		uploadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap does nothing while the image bytes are missing.
				if (DocumentScannerActivity.imageBytes != null) {

					String scannedImageData = Base64.encodeToString(DocumentScannerActivity.imageBytes, Base64.NO_WRAP);

					// <editor-fold default desc="DEVICE & DIMENSION INFO">
					ActivityManager actManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
					ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
					actManager.getMemoryInfo(memInfo);
					long totalMemory = memInfo.totalMem;

					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					int width = dm.widthPixels;
					int height = dm.heightPixels;
					double wi = (double) width / dm.xdpi;
					double hi = (double) height / dm.ydpi;
					double x = Math.pow(wi, 2);
					double y = Math.pow(hi, 2);
					// The diagonal in inches comes from pixel counts and dpi. For example,
					// 1080x1920 at 480 dpi on both axes gives 2.25 and 4.0 inches, and sqrt(5.0625
					// + 16) ≈ 4.59.
					double screenInches = Math.sqrt(x + y);
					// </editor-fold>

					HashMap<String, String> params = new HashMap<>();
					params.put("documentImageCode", AppSettings.getStringPref("pImageCode"));
					params.put("documentContentType", "image/jpeg");
					params.put("documentFileName", "");
					// All device details go into one comma-separated string of labelled fields.
					params.put("documentImageDevice", "OS:Android OS " + Build.VERSION.RELEASE + ",Device:" + Build.MODEL + ",Memory:" + totalMemory + ",ScreenSize:" + screenInches);
					params.put("documentImage", scannedImageData);
					params.put("token", AppSettings.getStringPref("pToken"));
					params.put("intake", AppSettings.getStringPref("pIntake"));
					params.put("userId", AppSettings.getStringPref("pUserID"));

					uploadImage(params);
				}

			}
		});

		Button retakeButton = (Button) findViewById(R.id.retakeButton);
		retakeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				resetImage();
				Intent i = new Intent(PreviewActivity.this, DocumentScannerActivity.class);
				finish();
				startActivity(i);

			}
		});

		String blurReason = null;

		// Thresholds depend on the camera's resolution
		if(AppSettings.getFloatPref("cameraMPs") > 5.5) {
			// Above 5.5, the warning needs sharpness under 100 or brightness under 50; at 5.5 or
			// below, only brightness under 80 counts. For example, sharpness 40 with brightness 90
			// gives no warning on such a camera.
			if (sharpness < 100 || brightness < 50) {
				blurReason = "WARNING:\nIMAGE MAY BE TOO BLURRY OR TOO DARK. ";
			}
		} else {
			if (brightness < 80) {
				blurReason = "WARNING:\nIMAGE MAY BE TOO DARK. ";
			}
		}

		// The warning is only a toast, and uploading stays possible.
		if (blurReason != null) {
			Toast.makeText(this, blurReason, Toast.LENGTH_LONG).show();
		}
	}
}
