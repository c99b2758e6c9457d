/*
 * Shows the closing screen of the native upload flow, which PreviewActivity opens after a
 * successful upload outside web-view mode. On creation it broadcasts "finish_controller", which
 * ControllerActivity's receiver answers by finishing itself, and also "finish_web_view"; its
 * return button then ends the process.
 */
package com.fenvalin.vmenrollment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class BrowserMessage extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		AppSettings.initialize(this);
		AppSettings.logDebug("Viewed Browser Ending Message");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browsermessage);
		// Sent after the layout is set, so any ControllerActivity still open closes behind this
		// screen.
		sendBroadcast(new Intent("finish_controller"));
		sendBroadcast(new Intent("finish_web_view"));

		Button returnButton = (Button) findViewById(R.id.returnButton);
		returnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppSettings.logEvent("Back To Browser Pressed");
				finish();
				// Stops the whole process, not only this activity.
				System.exit(0);
			}
		});
	}
}
