/*
 * Tests the live view, MjpegActivity, against a local MicroscopeStandIn HTTP server, and tests
 * MjpegFrameReader directly on multipart streams built in memory. Each test gets a fresh server in
 * @Before. Tests that open the live view set the server's public fields first, then build the
 * activity and poll with Steps.waitFor, because frames reach the ImageView from the app's own
 * threads. The settings test follows the whole round trip: it opens the camera settings screen,
 * checks that each choice reaches the server, then hands the result back so the view reconnects.
 */
package com.norvitro.micfiplusv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.RadioButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import javax.imageio.ImageIO;

import static com.norvitro.micfiplusv.Steps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MjpegActivityTest {
    /**
     * A new instance per test. Changing sendContentLength or modeIndex before openLiveView decides
     * what the first stream carries.
     */
    private MicroscopeStandIn microscope;
    /**
     * JUnit creates a new test object for each method, so this stays null in the reader-only
     * tests, and teardown skips it.
     */
    private ActivityController<MjpegActivity> controller;
    private MjpegActivity activity;

    @Before
    public void startMicroscope() throws Exception {
        // start() also points the JVM's plain HTTP proxy properties at this server's port.
        microscope = MicroscopeStandIn.start();
    }

    @After
    public void stop() {
        // The activity is taken down while the server still runs. Closing the server then clears
        // the proxy properties, so the next test's start() can set its own port.
        if (controller != null) controller.pause().stop().destroy();
        microscope.close();
    }

    private void openLiveView() {
        controller = Robolectric.buildActivity(MjpegActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Returns null until the view has a drawable. The cast fails with ClassCastException if the
     * view ever holds a drawable that is not a BitmapDrawable.
     */
    private Bitmap shown() {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.mjpegview)).getDrawable();
        return drawable == null ? null : drawable.getBitmap();
    }

    /**
     * Re-reads the current drawable on every call to shown(). The condition is true only when a
     * bitmap exists and both of its sizes match. If that never happens, waitFor fails the test
     * after ten seconds.
     */
    private void waitForFrameOf(int width, int height) throws InterruptedException {
        waitFor("a " + width + "x" + height + " frame", () -> shown() != null
                && shown().getWidth() == width && shown().getHeight() == height);
    }

    @Test
    public void liveViewShowsTheStreamsFramesAsTheyCome() throws Exception {
        openLiveView();
        // Bitmap does not override equals, so polling the same frame again adds nothing. Three
        // entries mean the shown bitmap was replaced at least twice.
        Set<Bitmap> frames = new HashSet<>();
        waitFor("three frames", () -> {
            if (shown() != null) frames.add(shown());
            return frames.size() >= 3;
        });
        // With modeIndex left at 0, the server streams the first MODES entry, 640x480, for every
        // frame.
        for (Bitmap frame : frames) {
            assertEquals(640, frame.getWidth());
            assertEquals(480, frame.getHeight());
        }
    }

    @Test
    public void partsWithoutContentLengthAreReadUpToTheEndMarker() throws Exception {
        // The stream's parts then carry no Content-Length header. Mode 1 makes them 320x240, so a
        // frame of that size can only come from parts the activity cut out without a length.
        microscope.sendContentLength = false;
        microscope.modeIndex = 1;
        openLiveView();
        waitForFrameOf(320, 240);
    }

    /** A stream of the given parts: strings as ASCII, byte arrays as they are. */
    private static MjpegFrameReader reader(Object... parts) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (Object part : parts)
            stream.write(part instanceof String ? ((String) part).getBytes(StandardCharsets.US_ASCII) : (byte[]) part);
        return new MjpegFrameReader(new ByteArrayInputStream(stream.toByteArray()));
    }

    private static byte[] jpeg(int width) throws IOException {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The height is fixed at 8. The width alone tells the tests which part a decoded bitmap
        // came from.
        ImageIO.write(new BufferedImage(width, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        return jpeg.toByteArray();
    }

    @Test
    public void readerDecodesEveryIntervalthFrame() throws Exception {
        byte[] frame = jpeg(16);
        String header = "--b\r\nContent-Type: image/jpeg\r\nContent-Length: " + frame.length + "\r\n\r\n";
        // Four identical parts, each with a Content-Length header that matches its JPEG.
        MjpegFrameReader reader = reader(header, frame, header, frame, header, frame, header, frame);
        // With an interval of 2, each call consumes one part but only every second part is
        // decoded. The four calls give bitmap, null, bitmap, null.
        reader.setFrameInterval(2);
        assertNotNull(reader.readFrame());
        assertNull(reader.readFrame());
        assertNotNull(reader.readFrame());
        assertNull(reader.readFrame());
    }

    @Test
    public void readerTakesPartsWithoutLengthFromMarkerToMarkerAndRefusesAStreamWithoutMarkers() throws Exception {
        // The first part has no Content-Length and carries an extra header line. The second part
        // has an empty header block, and the stream ends with the closing boundary "--b--".
        MjpegFrameReader reader = reader("--b\r\nContent-Type: image/jpeg\r\nX-Timestamp: 1700000000.123456\r\n\r\n", jpeg(16),
                "\r\n--b\r\n\r\n", jpeg(32), "\r\n--b--\r\n");
        reader.setFrameInterval(1);
        // Widths 16 and then 32 show that each part ends at the next marker, so the two JPEGs are
        // neither merged nor skipped.
        assertEquals(16, reader.readFrame().getWidth());
        assertEquals(32, reader.readFrame().getWidth());

        // Bytes with no boundary marker anywhere must make readFrame throw IOException, rather
        // than return a frame or null.
        assertThrows(IOException.class, reader(new byte[50000])::readFrame);
    }

    @Test
    public void snapshotOpensTheMeasureScreenOnTheFrame() throws Exception {
        openLiveView();
        // Waiting for a full-size frame first ensures the snapshot has a frame to capture.
        waitForFrameOf(640, 480);
        activity.findViewById(R.id.ButtonSnapshot).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MeasureActivity.class.getName(), intent.getComponent().getClassName());
        // The snapshot travels to MeasureActivity as JPEG bytes in the "bitmap" extra. Decoding
        // them back checks that the 640x480 size survives the trip.
        byte[] jpeg = intent.getByteArrayExtra("bitmap");
        Bitmap snapshot = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(640, snapshot.getWidth());
        assertEquals(480, snapshot.getHeight());
    }

    @Test
    public void cameraSettingsChangeTheMicroscopeAndTheLiveViewReconnects() throws Exception {
        // commit() writes synchronously, so these values are in place before the activity reads
        // them and forwards them as extras.
        activityPrefs().edit().putString("currentunit", "um").putInt("currentdecimal", 4).commit();
        openLiveView();
        activity.findViewById(R.id.ButtonSettings).performClick();
        // A one-element array lets the lambda store the intent. The intent appears only once the
        // app has fetched the settings page, whose script the SettingContent extra must contain,
        // so the test polls for it.
        Intent[] started = new Intent[1];
        waitFor("the camera settings", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        Intent intent = started[0];
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("WiFiORIMAGE", false));
        assertTrue(intent.getStringExtra("SettingContent").contains("var cameraList"));
        assertEquals("um", intent.getStringExtra("currentunit"));
        assertEquals(4, intent.getIntExtra("currentdecimal", 0));

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        // The labels match MODES entries 0, 1 and 4. The checked button matches the server's
        // starting mode 0.
        RadioButton[] resolutions = radios(settings, R.id.resolutionradio1, R.id.resolutionradio2, R.id.resolutionradio3);
        assertEquals("640X480", resolutions[0].getText().toString());
        assertEquals("320X240", resolutions[1].getText().toString());
        assertEquals("800X600", resolutions[2].getText().toString());
        assertTrue(resolutions[0].isChecked());
        RadioButton[] rates = radios(settings, R.id.fpsradio1, R.id.fpsradio2, R.id.fpsradio3);
        // The checked rate matches the server's starting frameRate of 30.
        assertEquals("30 fps", rates[0].getText().toString());
        assertEquals("20 fps", rates[2].getText().toString());
        assertTrue(rates[0].isChecked());

        // Each selection reaches the server before OK is pressed. modeIndex and frameRate change
        // only when apply.cgi arrives, so the test waits for each one in turn.
        touch(resolutions[1]);
        waitFor("the 320x240 mode", () -> microscope.modeIndex == 1);
        touch(rates[2]);
        waitFor("20 fps", () -> microscope.frameRate == 20);

        // OK must finish with RESULT_OK and report the newly chosen size, 320x240, as extras.
        settings.findViewById(R.id.OKButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        Intent result = shadowOf(settings).getResultIntent();
        assertEquals(320, result.getIntExtra("IMG_WIDTH", 0));
        assertEquals(240, result.getIntExtra("IMG_HEIGHT", 0));

        // The result goes back to the live view as if the settings screen had finished. imageWidth
        // is already updated when the call returns. The server draws each stream at the size
        // current when the stream opens, so a 320x240 frame proves that the view opened a new
        // stream.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, result);
        assertEquals(320, activity.imageWidth);
        waitForFrameOf(320, 240);
    }

    private android.content.SharedPreferences activityPrefs() {
        // Same preferences file and private mode (0) that the app's screens use.
        return org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("HiviewPlus3Preferences", 0);
    }

    private static RadioButton[] radios(Activity activity, int... ids) {
        RadioButton[] radios = new RadioButton[ids.length];
        // findViewById infers the RadioButton type. An id missing from the layout leaves a null in
        // the array.
        for (int i = 0; i < ids.length; i++) radios[i] = activity.findViewById(ids[i]);
        return radios;
    }

    /** A finger on a radio button: pressed while it is checked. */
    static void touch(RadioButton radio) {
        // performClick alone leaves the button unpressed. Pressing around the click means code
        // that reads isPressed() during the click sees true, and releasing afterwards keeps the
        // state from carrying over to later clicks.
        radio.setPressed(true);
        radio.performClick();
        radio.setPressed(false);
    }
}
