/*
 * Exercises the measure screen on a blank 320x160 JPEG passed as the "bitmap" extra, with taps
 * converted from image pixels to view coordinates. Most tests calibrate first on a segment of
 * known length, because every measuring tool refuses until then. They then read results from the
 * shadow canvas's text history, which is reset just before the tap that commits a shape.
 * Preferences written before open set the line look and receive the stored calibration. Undo and
 * redo, arrow nudges, saving to the two folders, the back dialog and display settings changed on
 * the settings screen are covered too.
 */
package com.norvitro.micfiplusv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

import static com.norvitro.micfiplusv.Steps.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The measure screen on a 320x160 image, touched and driven as a user does. */
@RunWith(RobolectricTestRunner.class)
public class MeasureActivityTest {
    /**
     * Positions of the entries in the measure menu grid, as choose passes them to
     * performItemClick.
     */
    private static final int CALIBRATION = 0, LINE = 1, CIRCLE = 2, ANGLE = 3, RECTANGLE = 4, TEXT = 5;
    private SharedPreferences prefs;
    private MeasureActivity activity;

    @Before
    public void preferences() {
        // The same preference file the screen reads; values put here before open() set its look.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("HiviewPlus3Preferences", 0);
    }

    private void open() throws Exception {
        BufferedImage image = new BufferedImage(320, 160, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MeasureActivity.class)
                .putExtra("bitmap", jpeg.toByteArray());
        activity = Robolectric.buildActivity(MeasureActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Equal scales mean the image was fitted without distortion, which the single scale factor
        // in touch assumes.
        assertEquals(activity.scaleX, activity.scaleY, 0f);
    }

    /** A finger on the image at the given image pixel. */
    private void touch(int ix, int iy) {
        View view = activity.findViewById(R.id.measureview);
        // Maps an image pixel to view coordinates for a centred fit: scale is the smaller ratio,
        // the pixel centre is used (+0.5) and the spare space is split evenly. Example: a 640x400
        // view gives scale min(2, 2.5) = 2, so pixel (50,20) lands at x = 50.5*2 + 0 = 101 and y =
        // 20.5*2 + (400-320)/2 = 81.
        float scale = Math.min(view.getWidth() / 320f, view.getHeight() / 160f);
        float x = (ix + 0.5f) * scale + (view.getWidth() - 320 * scale) / 2;
        float y = (iy + 0.5f) * scale + (view.getHeight() - 160 * scale) / 2;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same spot and time make one tap.
        activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The measure menu, then one of its entries. */
    private void choose(int position) {
        press(activity.findViewById(R.id.ButtonMeasurement));
        // The menu grid is the activity's gridView field; a null view is enough for
        // performItemClick.
        activity.gridView.performItemClick(null, position, position);
    }

    private void answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calibration on a horizontal segment from x1 to x2 (at y 20) of the given known length. */
    private void calibrate(int x1, int x2, String magnification, String length) {
        // Two taps set the ends and the third brings up the dialog, whose two fields get the
        // magnification and the known length; OK is pressed and one more tap follows.
        choose(CALIBRATION);
        touch(x1, 20);
        touch(x2, 20);
        touch(160, 40);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.username)).setText(magnification);
        ((EditText) dialog.findViewById(R.id.password)).setText(length);
        answer(dialog, DialogInterface.BUTTON_POSITIVE);
        touch(160, 40);
    }

    private ShadowCanvas canvas() {
        // The shadow of the activity's canvas field records every text drawn on it.
        return Shadow.extract(activity.canvas);
    }

    /** The texts drawn since the canvas history was last reset. */
    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < canvas().getTextHistoryCount(); i++) texts.add(canvas().getDrawnTextEvent(i).text);
        return texts;
    }

    private void line(int x1, int y1, int x2, int y2) {
        choose(LINE);
        touch(x1, y1);
        touch(x2, y2);
        // Reset before the last tap, so the texts read afterwards are those drawn when the line
        // commits, 30 pixels below its first end.
        canvas().resetCanvasHistory();
        touch(x1, y1 + 30);
    }

    @Test
    public void calibrationStoresTheScaleAndALineReadsTheKnownLengthInTheChosenLook() throws Exception {
        // Written before open() so the screen starts with this colour, line width and font size.
        prefs.edit().putInt("currentcolor", Color.BLUE).putInt("currentlinesize", 5).putInt("currentfontsize", 33).commit();
        open();
        calibrate(50, 150, "1", "2");

        String[] stored = prefs.getString("nMagSet", "").split("-");
        assertEquals(1f, Float.parseFloat(stored[0]), 0f);
        // The stored scale is 100 image pixels times scaleX times the constant, over the known
        // length 2; with a scaleX of 1 that gives 18.95935.
        assertEquals(100 * activity.scaleX * 0.379187 / 2, Float.parseFloat(stored[1]), 1e-4);
        // The calibration segment is labelled with its known length.
        assertTrue(texts().contains("L:2.0mm"));

        line(60, 100, 160, 100);
        // A second 100-pixel segment reads the same 2.0 mm, and its label is the last text drawn.
        assertEquals("L:2.0mm", canvas().getDrawnTextEvent(canvas().getTextHistoryCount() - 1).text);
        assertEquals(Color.BLUE, activity.paint.getColor());
        assertEquals(5f, activity.paint.getStrokeWidth(), 0f);
        assertEquals(33f, activity.paint.getTextSize(), 0f);
    }

    @Test
    public void measuringRefusesBeforeCalibrationAndAnEmptyLengthCommitsNothing() throws Exception {
        open();
        for (int entry : new int[]{LINE, CIRCLE, ANGLE, RECTANGLE}) {
            ShadowToast.reset();
            choose(entry);
            assertEquals("Please calibrate first", ShadowToast.getTextOfLatestToast());
        }
        touch(40, 40);
        // After the refusals a tap leaves firstPoint at 0, so none of the refused tools is active.
        assertEquals(0, activity.firstPoint.x);

        calibrate(50, 150, "", "");
        // Empty fields commit nothing and leave the stored calibration at its 0-0 default.
        assertTrue(activity.measurements.isEmpty());
        assertEquals("0-0", prefs.getString("nMagSet", "0-0"));

        // a lone decimal point is no number: taken as empty
        calibrate(50, 150, "1", ".");
        assertTrue(activity.measurements.isEmpty());
        assertEquals("0-0", prefs.getString("nMagSet", "0-0"));
    }

    @Test
    public void circleAngleAndRectangleGiveTheirValues() throws Exception {
        open();
        calibrate(50, 150, "1", "2");

        choose(CIRCLE);
        // Three points 50 pixels from (160,80); at 50 pixels per mm from the calibration, radius
        // 1.0 mm gives area pi = 3.14 and circumference 2 pi = 6.28.
        touch(110, 80);
        touch(210, 80);
        touch(160, 130);
        canvas().resetCanvasHistory();
        touch(20, 140);
        assertTrue(texts().toString(), texts().containsAll(List.of("R:1.0mm", "A:3.14mm\u00B2", "C:6.28mm")));

        choose(ANGLE);
        // The only right angle among these points is at (150,100), the second tap.
        touch(100, 100);
        touch(150, 100);
        touch(150, 50);
        canvas().resetCanvasHistory();
        touch(200, 60);
        assertTrue(texts().toString(), texts().contains("90.0\u00B0"));

        choose(RECTANGLE);
        // Opposite corners 100 by 50 pixels apart give 2.0 by 1.0 mm and an area of 2.0 mm².
        touch(60, 40);
        touch(160, 90);
        canvas().resetCanvasHistory();
        touch(170, 40);
        assertTrue(texts().toString(), texts().containsAll(List.of("W:2.0mm", "H:1.0mm", "A:2.0mm\u00B2")));
        // The calibration counts as a measurement, so three shapes make four.
        assertEquals(4, activity.measurements.size());
    }

    @Test
    public void textPlacesItsLabelAtTheSecondTouch() throws Exception {
        open();
        choose(TEXT);
        touch(30, 30);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        EditText field = (EditText) shadowOf(dialog).getView();
        field.setText("cell wall");
        answer(dialog, DialogInterface.BUTTON_POSITIVE);
        canvas().resetCanvasHistory();
        touch(70, 90);

        // The label lands at 70,90 although touch passed view coordinates, so the canvas works in
        // image pixels.
        ShadowCanvas.TextHistoryEvent label = canvas().getDrawnTextEvent(0);
        assertEquals("cell wall", label.text);
        assertEquals(70f, label.x, 0f);
        assertEquals(90f, label.y, 0f);
    }

    @Test
    public void undoRemovesTheLastShapeAndRedoRestoresIt() throws Exception {
        open();
        calibrate(50, 150, "1", "2");
        line(60, 100, 160, 100);
        // The calibration is the first measurement and the line the second.
        assertEquals(2, activity.measurements.size());

        canvas().resetCanvasHistory();
        press(activity.findViewById(R.id.ButtonUNDO));
        assertEquals(1, activity.measurements.size());
        // After undo the canvas is redrawn with only the calibration's label left.
        assertEquals(List.of("L:2.0mm"), texts());

        canvas().resetCanvasHistory();
        press(activity.findViewById(R.id.ButtonREDO));
        assertEquals(2, activity.measurements.size());
        // Redo brings the line back, and both labels are redrawn.
        assertEquals(List.of("L:2.0mm", "L:2.0mm"), texts());
    }

    @Test
    public void arrowsNudgeThePointBeingPlaced() throws Exception {
        open();
        calibrate(50, 150, "1", "2");
        choose(LINE);
        touch(100, 100);

        // Each arrow moves the point by 3 image pixels: right takes x from 100 to 103 and up takes
        // y from 100 to 97.
        press(activity.findViewById(R.id.ArrowRight));
        press(activity.findViewById(R.id.ArrowUp));
        assertEquals(103, activity.firstPoint.x);
        assertEquals(97, activity.firstPoint.y);
    }

    private File folder(String name) {
        // Makes the folder if it is missing, so it serves both to set up and to count.
        File folder = new File(activity.getSaveDirectory(), name);
        folder.mkdirs();
        return folder;
    }

    @Test
    public void saveWritesMeasuredImagesToMicFiSavedPathAndOthersToMicFiImage() throws Exception {
        open();
        folder("MicFiImage");
        folder("MicFiSavedPath");
        // Without any measurement, save writes to MicFiImage and closes the screen.
        press(activity.findViewById(R.id.ButtonSAVE));
        assertEquals(1, folder("MicFiImage").list().length);
        assertEquals(0, folder("MicFiSavedPath").list().length);
        assertTrue(activity.isFinishing());

        open();
        press(activity.findViewById(R.id.ButtonFILE));
        assertEquals(1, folder("MicFiImage").list().length);
        assertEquals(0, folder("MicFiSavedPath").list().length);

        open();
        calibrate(50, 150, "1", "2");
        // After calibrating, the saved image goes to MicFiSavedPath instead.
        press(activity.findViewById(R.id.ButtonSAVE));
        assertEquals(1, folder("MicFiSavedPath").list().length);
        assertEquals(1, folder("MicFiImage").list().length);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAsksBeforeDroppingMeasurements() throws Exception {
        open();
        // With nothing measured, back finishes at once.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());

        open();
        calibrate(50, 150, "1", "2");
        // With a measurement present, back asks first, and only the positive answer finishes.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure exit?", shadowOf(dialog).getMessage().toString());
        assertFalse(activity.isFinishing());
        answer(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void displaySettingsFromTheMeasureScreenRedrawTheShapes() throws Exception {
        open();
        // 300 pixels are calibrated as 1 mm, so a 100-pixel line is 0.333 mm, shown with two
        // decimals as 0.33.
        calibrate(10, 310, "1", "1");
        line(60, 100, 160, 100);
        assertEquals("L:0.33mm", canvas().getDrawnTextEvent(canvas().getTextHistoryCount() - 1).text);

        press(activity.findViewById(R.id.ButtonSETTING));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // False marks the measure screen as the caller, and the unit starts as the stored default
        // mm.
        assertFalse(intent.getBooleanExtra("WiFiORIMAGE", true));
        assertEquals("mm", intent.getStringExtra("currentunit"));
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        // unitradio2 is the mm option, checked from the passed unit.
        assertTrue(((RadioButton) settings.findViewById(R.id.unitradio2)).isChecked());
        // Micrometres, the three-decimal option and green are picked, with line width 4 and font
        // size 30, as the later assertions show.
        MjpegActivityTest.touch(settings.findViewById(R.id.unitradio1));
        MjpegActivityTest.touch(settings.findViewById(R.id.decimalradio2));
        MjpegActivityTest.touch(settings.findViewById(R.id.colorradio2));
        ((EditText) settings.findViewById(R.id.line_edit_size)).setText("4");
        ((EditText) settings.findViewById(R.id.font_edit_size)).setText("30");
        settings.findViewById(R.id.OKButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // The settings screen writes the preferences itself before returning.
        assertEquals(30, prefs.getInt("currentfontsize", 0));

        canvas().resetCanvasHistory();
        // Handing the result back redraws the existing line in micrometres, 0.333 mm as 333.33um,
        // still with two decimals.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        assertTrue(texts().toString(), texts().contains("L:333.33um"));

        line(60, 120, 160, 120);
        // A line drawn after the change uses the new three decimals: 333.333um.
        assertEquals("L:333.333um", canvas().getDrawnTextEvent(canvas().getTextHistoryCount() - 1).text);
        assertEquals(Color.GREEN, activity.paint.getColor());
        assertEquals(4f, activity.paint.getStrokeWidth(), 0f);
        assertEquals(30f, activity.paint.getTextSize(), 0f);
        // Taking the result starts no other screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
