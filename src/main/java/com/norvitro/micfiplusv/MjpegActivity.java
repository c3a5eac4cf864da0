/*
 * Shows the microscope's live MJPEG stream, with its lifetime tied to onStart and onStop. connect
 * runs an AsyncTask that opens the stream request in the background, then on the UI thread hands
 * the reader to a plain thread that decodes frames and posts each one to the ImageView. disconnect
 * clears the two fields that thread checks and cancels the call. The last frame shown is kept so
 * the snapshot control can re-encode it for the measure screen. The settings control fetches the
 * device's video page for the settings screen, and an OK result from that screen restarts the
 * stream.
 */
package com.norvitro.micfiplusv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Live view of the microscope's MJPEG stream, with a snapshot control that opens the measure
 * screen and a settings control that opens the camera settings.
 */
public class MjpegActivity extends Activity {
    private ImageView imageView;
    /**
     * Written only on the UI thread by the frame loop's posted runnables and read by the snapshot
     * click, so it is always the frame last shown.
     */
    private Bitmap currentFrame;
    /**
     * The reader that the running loop owns; the loop reads only while this still points at its
     * own reader, so clearing or replacing it ends an older loop even after a new stream has
     * started.
     */
    private volatile MjpegFrameReader frameReader;
    /**
     * Set on the task's background thread and cancelled from the UI thread, hence volatile; it
     * holds only the most recent call.
     */
    private volatile Call streamCall;
    /**
     * Checked before each read; false stops the loop once its current readFrame returns.
     */
    private volatile boolean streaming = false;
    /**
     * Start at 640 by 480 and change only from the settings result.
     */
    public int imageWidth = 640;
    public int imageHeight = 480;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Must come before setContentView, as it does here, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        setContentView(R.layout.activity_mjpeg);
        imageView = findViewById(R.id.mjpegview);

        // snapshot: the frame on screen opens the measure screen
        findViewById(R.id.ButtonSnapshot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing has been decoded yet, so the snapshot does nothing.
                if (currentFrame == null) return;
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Intent extras carry bytes, so the frame is re-encoded as JPEG at quality 90
                // under the same "bitmap" extra the gallery fills from files.
                currentFrame.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                Intent intent = new Intent(MjpegActivity.this, MeasureActivity.class);
                intent.putExtra("bitmap", bos.toByteArray());
                startActivity(intent);
            }
        });

        // settings: fetch the device's video page and hand it to SettingActivity
        findViewById(R.id.ButtonSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Request request = new Request.Builder()
                        .header("Authorization", Credentials.basic("admin", "admin"))
                        .url("http://10.10.1.1/wizardvideo.asp")
                        .get()
                        .build();
                // enqueue calls back on OkHttp's own threads, so both outcomes go back through
                // runOnUiThread before showing a toast or starting an activity.
                new OkHttpClient().newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Please connect wifi microscope", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The body is read in full here, off the UI thread; any HTTP status
                        // reaches onResponse, so an error page is passed on as the page content.
                        final String page = response.body().string();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                openSettings(page);
                            }
                        });
                    }
                });
            }
        });
    }

    private void openSettings(String page) {
        SharedPreferences prefs = getSharedPreferences("HiviewPlus3Preferences", Activity.MODE_PRIVATE);
        Intent it = new Intent(MjpegActivity.this, SettingActivity.class);
        it.putExtra("WiFiORIMAGE", true);
        it.putExtra("SettingContent", page);
        it.putExtra("currentunit", prefs.getString("currentunit", "mm"));
        it.putExtra("currentdecimal", prefs.getInt("currentdecimal", 2));
        it.putExtra("currentcolor", prefs.getInt("currentcolor", Color.RED));
        it.putExtra("currentfontsize", prefs.getInt("currentfontsize", 25));
        it.putExtra("currentlinesize", prefs.getInt("currentlinesize", 2));
        startActivityForResult(it, 1000);
    }

    @Override
    protected void onStart() {
        // Every start reconnects, so coming back from the measure or settings screen resumes the
        // stream.
        super.onStart();
        connect();
    }

    @Override
    protected void onStop() {
        disconnect();
        super.onStop();
    }

    private void connect() {
        // Set before the task starts so the frame loop, created later on another thread, sees
        // true.
        streaming = true;
        new StreamTask().execute(new String[]{"http://10.10.1.1:8899"});
    }

    // cancelling the call ends the reading thread's blocked read; that thread closes the reader
    private void disconnect() {
        streaming = false;
        // Clearing the reader fails the loop's identity check at once, even if a new connect has
        // already set streaming back to true.
        frameReader = null;
        if (streamCall != null) streamCall.cancel();
    }

    // the camera settings hand back the resolution now chosen; the stream restarts with it
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the settings request with OK and data restarts the stream; the old loop stops
        // because frameReader no longer matches it, and the new one gets a fresh reader.
        if (requestCode == 1000 && resultCode == RESULT_OK && data != null) {
            imageWidth = data.getIntExtra("IMG_WIDTH", imageWidth);
            imageHeight = data.getIntExtra("IMG_HEIGHT", imageHeight);
            disconnect();
            connect();
        }
    }

    /**
     * Raw AsyncTask: the background half opens the stream and returns a reader or null, the
     * UI-thread half starts the frame loop.
     */
    @SuppressLint("StaticFieldLeak")
    public class StreamTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object... params) {
            return sendRequest((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResponse((MjpegFrameReader) result);
        }

        /**
         * Runs on the background thread; execute blocks until the response headers arrive, and any
         * IOException, including one from a cancel during connect, gives null and so no loop.
         */
        protected MjpegFrameReader sendRequest(String... param) {
            Request request = new Request.Builder()
                    .header("Authorization", Credentials.basic("admin", "admin"))
                    .url(param[0] + "/?action=stream")
                    .get()
                    .build();
            try {
                // Stored before execute so disconnect can cancel the call while it blocks.
                streamCall = new OkHttpClient().newCall(request);
                Response response = streamCall.execute();
                return new MjpegFrameReader(response.body().byteStream());
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        // reads frames off the main thread until the activity stops; a null frame is skipped.
        // A stream that opens after the activity stopped goes to the thread too, which closes it.
        protected void handleResponse(final MjpegFrameReader reader) {
            // A failed or cancelled request shows nothing and is not retried.
            if (reader == null) return;
            // Claimed on the UI thread before the thread starts, so this reader is the only one
            // the new loop accepts.
            frameReader = reader;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // readFrame skips frames between those it decodes and throws once the stream
                    // has ended; more nulls in a row than that are frames that no longer decode,
                    // which ends the loop too
                    int misses = 0;
                    try {
                        while (streaming && frameReader == reader) {
                            final Bitmap frame = reader.readFrame();
                            if (frame == null) {
                                // Example: with frameInterval 3, the fourth null in a row ends the
                                // loop, and any decoded frame resets the count to 0.
                                if (++misses > reader.frameInterval) break;
                                continue;
                            }
                            misses = 0;
                            // One runnable per frame keeps them in order on the UI thread, so the
                            // view ends on the newest.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    currentFrame = frame;
                                    imageView.setImageBitmap(frame);
                                }
                            });
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The reader is closed whether the loop ended by flag, by misses or by an
                    // exception, so the response body is released in every case.
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }
}
