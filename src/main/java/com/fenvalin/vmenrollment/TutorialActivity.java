/*
 * Steps through a series of tutorial images, one for each tap of the next button. AppSettings
 * decides the step list: the full list on the first viewing and a list without step 1 afterwards,
 * each swapped for a shorter list when "isLowSpec" is set. Each step number maps to a drawable
 * named "tutorial" plus the number, with "l" added in landscape. After the last step the page is
 * reset, and the activity either opens the scanner, when launched with FROM set to "CONTROLLER",
 * or just finishes.
 */
package com.fenvalin.vmenrollment;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

public class TutorialActivity extends AppCompatActivity {

    /**
     * Saved in the instance state, so the page survives the activity being recreated; a new
     * opening and the end of the last page set it back to 0.
     */
    static int pageIndex;

    int[] defaultSteps = new int[]{1, 2, 3, 4, 5};
    int[] seenSteps = new int[]{2, 3, 4, 5};
    int[] lowSpecDefaultSteps = new int[]{1, 6, 5};
    int[] lowSpecSeenSteps = new int[]{6, 5};
    int[] currentSteps;
    String orientationSuffix = "";
    ImageView tutorialImage;

    /**
     * Looks up the drawable by name; for example, step 3 in landscape resolves "tutorial3l".
     */
    void showTutorialImage(int img) {
        int drawableImage = getResources().getIdentifier("tutorial" + img + orientationSuffix, "drawable", getPackageName());
        tutorialImage.setImageResource(drawableImage);
    }

    void setupSteps() {
        if (AppSettings.getIntPref("seenTutorial") == 0) {
            if (AppSettings.getBooleanPref("isLowSpec")) {
                currentSteps = lowSpecDefaultSteps;
            } else currentSteps = defaultSteps;
        }
        else {
            if (AppSettings.getBooleanPref("isLowSpec")) {
                currentSteps = lowSpecSeenSteps;
            } else currentSteps = seenSteps;
        }

        // Marked as seen as soon as the steps are chosen, so ControllerActivity goes straight to
        // the scanner next time and any later opening here uses the shorter list.
        AppSettings.saveInt("seenTutorial", 1);

        Button nextButton = (Button) findViewById(R.id.nextButton);
        tutorialImage = (ImageView) findViewById(R.id.tut1);
        showTutorialImage(currentSteps[pageIndex]);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageIndex++;
                // Passing the last index ends the tutorial; with {6, 5}, the second tap makes
                // pageIndex 2.
                if (pageIndex == currentSteps.length) {
                    String from = getIntent().getStringExtra("FROM");
                    if (from != null) {
                        pageIndex = 0;
                        // Only a launch from ControllerActivity continues to the scanner; any
                        // other FROM value, or none, just finishes.
                        if (from.equals("CONTROLLER")) {
                            Intent i = new Intent(TutorialActivity.this, DocumentScannerActivity.class);
                            finish();
                            startActivity(i);
                            return;
                        }
                    } else {
                        pageIndex = 0;
                    }

                    finish();
                } else showTutorialImage(currentSteps[pageIndex]);
            }
        });

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // Changes orientationSuffix if orientation changed
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) orientationSuffix = "l";
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) orientationSuffix = "";

        // Refresh the image
        showTutorialImage(currentSteps[pageIndex]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        AppSettings.initialize(this);
        AppSettings.logDebug("Viewed Tutorial Activity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        // A new opening starts at the first page; a recreated activity resumes from the "counter"
        // value saved in onSaveInstanceState.
        pageIndex = savedInstanceState != null ? savedInstanceState.getInt("counter", 0) : 0;
        // Sets the suffix for the orientation at creation; later changes arrive through
        // onConfigurationChanged.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) orientationSuffix = "l";
        setupSteps();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under "counter", the key onCreate reads back.
        outState.putInt("counter", pageIndex);
    }
}
