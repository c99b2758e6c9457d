/*
 * Shows the page at the stored "mainURL" in a WebView with JavaScript, geolocation, DOM storage
 * and a native bridge enabled. onCreate closes the controller screen by broadcast, builds the
 * status text and slide-up menu in initViews, registers a receiver that finishes this activity on
 * "finish_web_view", then setupWebView installs the clients and loads the page. finishReceiver is
 * shared by registration, the environment button and onDestroy, while menuExpanded and menuArrow
 * are shared by initViews and toggleMenu. Links to another host leave for an external app, and
 * geolocation is granted only to the main site's scheme and authority.
 */
package com.fenvalin.vmenrollment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/*
 Shows the enrollment web site of the selected environment with geolocation
 and a JavaScript interface enabled. It also shows a menu to refresh the
 web-view, show the tutorial, open the app download page and switch the
 environment.
*/

public class WebActivity extends AppCompatActivity {

    // Back button is Non-Operational
    @Override
    public void onBackPressed() {

    }

    private WebView webView;

    /**
     * Null means no receiver is registered; code that unregisters it sets it back to null so
     * onDestroy does not unregister it a second time, which Android rejects with an
     * IllegalArgumentException.
     */
    private BroadcastReceiver finishReceiver;

    /**
     * Registration happens only once per activity, because the null check skips it whenever a
     * receiver already exists. The environment button and onDestroy unregister it.
     */
    void registerFinishReceiver() {
        if (finishReceiver == null) {
            finishReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // The filter registered below only admits this action, so the check passes for
                    // every delivered intent.
                    if (action.equals("finish_web_view")) {
                        finish();
                    }
                }
            };
            registerReceiver(finishReceiver, new IntentFilter("finish_web_view"));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Close the controller activity now that the WebView is shown.
        sendBroadcast(new Intent("finish_controller"));
        setContentView(R.layout.activity_main);
        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setAppCachePath(this.getCacheDir().getPath());
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Page scripts reach an AndroidBridge instance under the global name Android.
        webView.addJavascriptInterface(new AndroidBridge(this), "Android");
        // initViews must run before any toggleMenu call because it assigns menuArrow; setupWebView
        // runs last so the first load starts with both clients in place.
        initViews();
        registerFinishReceiver();
        setupWebView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Skipped when the environment button already unregistered the receiver and cleared the
        // field.
        if (finishReceiver != null) unregisterReceiver(finishReceiver);
    }

    /**
     * Starts collapsed; each toggleMenu call flips it and resizes the menu to match.
     */
    public boolean menuExpanded = false;

    ImageButton menuArrow;

    void initViews() {
        Button pushButton = (Button) findViewById(R.id.envirnmentSelectorButton);
        pushButton.setVisibility(View.GONE);
        TextView version = (TextView) findViewById(R.id.versionString);
        // Rounds to two decimals, e.g. 12.3456 becomes 1234.56, rounds to 1235, then 12.35.
        float mp = Math.round(AppSettings.getFloatPref("cameraMPs") * 100f) / 100f;
        String appVersionString = "App Version " + getAppVersion() + " - "
                + AppSettings.getStringPref("environment") + "\n";
        // The label reads "High Spec", so a stored isLowSpec of true shows "No"; an unset key
        // reads false and shows "Yes".
        String yesNo = AppSettings.getBooleanPref("isLowSpec") ? "No" : "Yes";
        String specsString = "Cam: " + mp
                + " - Mem: " + AppSettings.getIntPref("mem")
                + " - OS: " + AppSettings.getIntPref("os");
        // With no stored values the text reads "App Version <name> - " then a newline and "High
        // Spec: Yes - Cam: 0.0 - Mem: 0 - OS: 0", since the getters default to "", 0 and false.
        specsString = "High Spec: " + yesNo + " - " + specsString;
        version.setText(appVersionString + specsString);
        menuArrow = (ImageButton) findViewById(R.id.menuarrow);
        menuArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleMenu();
            }
        });
        //Set click listeners for the various menu items
        pushButton = (Button) findViewById(R.id.refreshWebviewButton);
        pushButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppSettings.logEvent("Refresh Web View");
                webView.setVisibility(View.VISIBLE);
                // Makes the WebView visible again in case onReceivedError hid it.
                webView.loadUrl(AppSettings.getStringPref("mainURL"));
                toggleMenu();
            }
        });
        pushButton = (Button) findViewById(R.id.tutorialButton);
        pushButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppSettings.logEvent("Show Tutorial from Web View");
                Intent startIntent = new Intent(WebActivity.this, TutorialActivity.class);
                startActivity(startIntent);
                toggleMenu();
            }
        });
        pushButton = (Button) findViewById(R.id.downloadAppButton);
        pushButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppSettings.logEvent("Download app from Web View");
                Uri uri = Uri.parse(AppSettings.getStringPref("mainURL") + "support/mobileapp");
                Log.d("WEB", AppSettings.getStringPref("mainURL") + "support/mobileapp");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                toggleMenu();
            }
        });
        pushButton = (Button) findViewById(R.id.envirnmentSelectorButton);
        pushButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unregistering here, before finish, keeps onDestroy from touching the receiver
                // again.
                if (finishReceiver != null) {
                    unregisterReceiver(finishReceiver);
                    finishReceiver = null;
                }
                //Return to the Controller activity
                Intent intent = new Intent(WebActivity.this, ControllerActivity.class);
                // The activity finishes first, then ControllerActivity is started from it.
                finish();
                startActivity(intent);
            }
        });
    }

    // This method retrieves the current version of the app from the manifest
    String getAppVersion() {
        PackageManager manager = this.getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package yields an empty version string in the status text.
            return "";
        }
        return info.versionName;
    }

    //method to expand or collapse the menu and adjust the arrow icon
    void toggleMenu() {
        menuExpanded = !menuExpanded;
        menuArrow.setImageResource(menuExpanded ? R.drawable.downarrow : R.drawable.uparrow);
        int hDp;
        if (menuExpanded) {
            // Expanded height in dp; collapsed is 15 dp, which leaves only the arrow strip.
            hDp = 330;
        } else {
            hDp = 15;
        }
        LinearLayout menuLayout = (LinearLayout) findViewById(R.id.menuLayout);
        ViewGroup.LayoutParams lp = menuLayout.getLayoutParams();
        // Converts dp to pixels for the current screen, e.g. 330 dp on a density of 2.0 becomes
        // 660 px.
        hDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, hDp,
                this.getResources().getDisplayMetrics());
        lp.height = hDp;
        menuLayout.setLayoutParams(lp);
    }

    // Returns whether the origin has the same scheme and authority as the main URL.
    private static boolean isMainSiteOrigin(String origin) {
        // A missing origin is denied rather than parsed.
        if (origin == null) {
            return false;
        }
        Uri originUri = Uri.parse(origin);
        Uri srcUri = Uri.parse(AppSettings.getStringPref("mainURL"));
        String originAuthority = originUri.getAuthority();
        String originScheme = originUri.getScheme();
        return originAuthority != null && originScheme != null
                && originAuthority.equalsIgnoreCase(srcUri.getAuthority())
                && originScheme.equalsIgnoreCase(srcUri.getScheme());
    }

    //WebView Configuration
    void setupWebView() {
        // AppSettings.logEvent is a no-op, so this line has no effect.
        AppSettings.logEvent("Show Tutorial From WebView");
        // set the web chrome and web client so geolocation requests from the
        // enrollment site are granted and links are routed either inside the
        // WebView or to another app.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // The last argument false means the decision is not retained, so each request from
                // the page asks again and gets the same origin check.
                callback.invoke(origin, isMainSiteOrigin(origin), false);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The WebView stays hidden until the menu's refresh button shows it and reloads.
                new MessageDialog().showDialog("Error Showing Webview 1055", description, WebActivity.this);
                webView.setVisibility(View.INVISIBLE);
            }

            //check to see if the destination's domain is the same as the intended
            //url domain, if it isn't, open it in a different web-browser.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri destUri = Uri.parse(url);
                Uri srcUri = Uri.parse(AppSettings.getStringPref("mainURL"));
                String destAuthority = destUri.getAuthority();
                // Unlike isMainSiteOrigin, this compares the authority exactly with case and
                // ignores the scheme; URLs without an authority, such as "mailto:" or "tel:"
                // links, always go to an external app.
                if (destAuthority == null || !destAuthority.equals(srcUri.getAuthority())) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, destUri);
                    view.getContext().startActivity(intent);
                } else {
                    view.loadUrl(url);
                }
                // Returning true in both branches keeps the WebView from loading by default;
                // same-host pages are loaded explicitly through loadUrl instead.
                return true;
            }
        });
        // If no environment was ever chosen, mainURL reads as an empty string.
        webView.loadUrl(AppSettings.getStringPref("mainURL"));
    }
}
