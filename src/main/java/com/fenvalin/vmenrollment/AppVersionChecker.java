/*
 * Fetches a JSON version manifest through Volley and compares its Android version with the
 * installed version name, covering the screen with a progress dialog meanwhile. startVersionCheck
 * stores the activity and context, shows the dialog and queues a tagged GET whose listeners run
 * later. cancelVersionCheck uses the same tag and dialog to abort it. A mismatch shows a blocking
 * dialog whose button finishes the activity and opens the download URL. A match dismisses the
 * dialog and, when asked, passes control back to the controller's low-spec check, while parse and
 * network failures end in numbered error dialogs.
 */
package com.fenvalin.vmenrollment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class AppVersionChecker {
    Context context = null;
    Activity activity = null;
    /**
     * Replaced on each start call; the listeners and cancelVersionCheck act on whichever dialog
     * was created last.
     */
    ProgressDialog progressDialog;
    RequestQueue requestQueue;
    boolean returnToController = false;

    /**
     * Both steps are null-guarded, so this can run before startVersionCheck; cancelling by tag
     * stops a queued or running check from reaching its listeners.
     */
    public void cancelVersionCheck() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        Log.d("VOLLEYREQUEST", "STOP VC");
        if (requestQueue != null) {
            Log.d("VOLLEYREQUEST", "STOP VC2");
            requestQueue.cancelAll("CHECK_VERSION_REQUEST");
        }
    }

    public void startVersionCheck(Activity activity, Context context, boolean returnToController) {
        this.returnToController = returnToController;
        // The queue comes from the application singleton, so cancelVersionCheck cancels against
        // the same queue that received the request.
        requestQueue = DocumentScannerApplication.getInstance().
                getRequestQueue();
        this.activity = activity;
        this.context = context;

        progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(true);
        // Not cancelable, so the spinner stays up until a listener hides it or cancelVersionCheck
        // dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Checking App Version...");
        progressDialog.show();

        String versionCheckerUrl = AppSettings.getStringPref("versionCheckerURL");
        Log.d("VERSIONCHECK", versionCheckerUrl);

        StringRequest versionRequest = new StringRequest(Method.GET, versionCheckerUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    Log.d("VERSIONCHECK", response);
                    // Hides the progress dialog before parsing, so no error leaves the spinner on
                    // screen behind its dialog.
                    progressDialog.hide();
                    JSONObject obj = new JSONObject(response);
                    // A missing or non-boolean key throws JSONException and ends in the 1050
                    // dialog; a false value gives the 1051 dialog instead.
                    boolean opStatus = obj.getBoolean("isSuccessful");

                    if (opStatus) {
                        JSONObject data = obj.getJSONObject("data");
                        JSONObject os = data.getJSONObject("Android");
                        // Read as a double, so the manifest version must be numeric, the same as
                        // the installed name parsed below.
                        double appVersionLatest = os.getDouble("version");
                        final String url = os.getString("url");

                        String verName = "";
                        double appVersionInstalled;
                        PackageManager packageManager = AppVersionChecker.this.context.getPackageManager();
                        // The version name must parse as a plain number such as "2.1". A
                        // three-part name like "2.1.3", or a failed lookup, stops here with 1052.
                        try {
                            verName = packageManager.getPackageInfo(AppVersionChecker.this.context.getPackageName(), 0).versionName;
                            appVersionInstalled = Double.parseDouble(verName);
                        } catch (PackageManager.NameNotFoundException | NumberFormatException exception) {
                            MessageDialog dlg = new MessageDialog();
                            dlg.showDialog("Version Check Error 1052", "Trouble reading version name.", AppVersionChecker.this.context);
                            return;
                        }

                        // Any difference, older or newer, counts as a mismatch: installed 2.1
                        // against latest 2.2 gives -1 and the upgrade prompt, while 2.1 against
                        // 2.1 gives 0 and continues.
                        int valueCompare = Double.compare(appVersionInstalled, appVersionLatest);
                        if (valueCompare != 0) {
                            // create an alert builder
                            AlertDialog.Builder builder = new AlertDialog.Builder(AppVersionChecker.this.context);

                            // set the message and title
                            builder.setMessage(data.getString("userHelp") + "\n\nInstalled Version: " + Double.toString(appVersionInstalled) + "\nUpgrade Version: " + Double.toString(appVersionLatest));
                            builder.setTitle(data.getString("userMessage"));

                            // Not cancelable and with only a positive button, so the user can
                            // leave the dialog only through the download link.
                            builder.setCancelable(false);

                            // add a button
                            builder.setPositiveButton(data.getString("userButton"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    // The activity finishes before the browser opens, and the
                                    // intent is started from the stored context rather than the
                                    // finishing activity.
                                    AppVersionChecker.this.activity.finish();
                                    AppVersionChecker.this.context.startActivity(browserIntent);
                                }
                            });
                            // create and show the alert dialog
                            if (!AppVersionChecker.this.activity.isFinishing()) {
                                // Skipped on a finishing activity, so a late response after the
                                // user has left shows nothing.
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        } else {
                            // this.activity refers to calling activity
                            if (AppVersionChecker.this.activity.isDestroyed()) {
                                // A destroyed activity gets neither the dismiss nor the controller
                                // callback.
                                return;
                            }
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            // When returnToController is true the context must be a
                            // ControllerActivity, or this cast throws ClassCastException.
                            if (AppVersionChecker.this.returnToController) {
                                ((ControllerActivity) AppVersionChecker.this.context).checkLowSpec();
                            }
                        }
                    } else {
                        MessageDialog dlg = new MessageDialog();
                        dlg.showDialog("Version Check Error 1051", "Trouble reading response from app version check. Please check your internet connection.", AppVersionChecker.this.context);
                    }
                } catch (JSONException exception) {
                    // Also reached when any getString call for the dialog texts finds its key
                    // missing, because those calls run inside this try.
                    MessageDialog dlg = new MessageDialog();
                    dlg.showDialog("Version Check Error 1050", "Trouble reading response from app version check. Please check your internet connection.", AppVersionChecker.this.context);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                String json = "";

                // Volley leaves networkResponse null when no reply arrived, so the server body is
                // appended to the message only when the server answered with an error.
                NetworkResponse response = error.networkResponse;
                if (response != null) {
                    try {
                        json = new String(response.data, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                MessageDialog dlg = new MessageDialog();

                if (!AppVersionChecker.this.activity.isFinishing()) {
                    dlg.showDialog("Version Check Error 1053", "Trouble reading response from app version check. Please check your internet connection." + json, AppVersionChecker.this.context);
                }
                progressDialog.hide();
            }
        });

        // Disable Default Policy
        versionRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                // Each attempt gets 5000 ms; with a zero retry count and retry rethrowing its
                // error, the first timeout or failure goes straight to onErrorResponse.
                return 5000;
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

        // Must match the tag passed to cancelAll in cancelVersionCheck, or cancelling has no
        // effect.
        versionRequest.setTag("CHECK_VERSION_REQUEST");

        requestQueue.add(versionRequest);
    }

}
