/*
 * Plays the video file named by the VideoFilePath intent extra full screen in landscape, starting
 * playback as soon as the view is set up.
 */
package com.norvitro.micfiplusv;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.VideoView;

public class PlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Must run before setContentView, which follows below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        setContentView(R.layout.activity_player);

        String VideoFilePath = getIntent().getStringExtra("VideoFilePath");

        VideoView videoView = (VideoView) findViewById(R.id.videoView);

        // FILL_PARENT is the older name for MATCH_PARENT; with all four edges aligned, these
        // params replace the layout's own sizing so the video fills the parent.
        int w = RelativeLayout.LayoutParams.FILL_PARENT;
        int h = RelativeLayout.LayoutParams.FILL_PARENT;

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);//align all four edges with the parent
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        videoView.setLayoutParams(lp);

        videoView.setVideoPath(VideoFilePath);

        // Called before preparation finishes; VideoView records the request and begins playback
        // once the file is prepared.
        videoView.start();
    }
}
