/*
 * Shows the help and about layout and nothing more; the text itself comes from the layout
 * resources.
 */
package com.norvitro.micfiplusv;

import android.app.Activity;
import android.os.Bundle;

/**
 * Help and about text.
 */
public class HelpActivityAbout extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}
