/*
 * Lets the user calibrate against a known length, measure lines, circles, angles and rectangles,
 * and place text on a still image passed in as a byte array extra, then save the annotated
 * picture. Touches are mapped to bitmap pixels by toImagePoint and stored in four shared point
 * slots. Each touch calls redraw, which repaints the original bitmap, draws crosshairs for placed
 * points, turns a complete set of points into an Annotation and draws every stored Annotation with
 * its computed size or angle. The mode chosen in the grid menu decides how many touches a shape
 * needs, and every mode except calibration and text stays locked until the nMagSet preference
 * holds a positive calibration pair. Undo and redo move annotations between two lists, and
 * settings are reloaded from SharedPreferences after SettingActivity returns.
 */
package com.norvitro.micfiplusv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MotionEventCompat;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

public class MeasureActivity extends Activity
{
	/**
	 * Grid-menu dialog built once in onCreate; the measurement button shows it again, and choosing
	 * an item or pressing the menu key dismisses it.
	 */
	AlertDialog dialog;
	View menuView;
	GridView gridView;

	SharedPreferences prefs;
	private float viewWidth;
	private float viewHeight;
	private ImageView imageView;

	/**
	 * Decoded input image; no canvas ever draws on it, so redraw can restore clean pixels from it
	 * on every pass.
	 */
	private Bitmap originalBitmap;
	/**
	 * Mutable copy that receives all drawing; the image view shows it after each redraw and both
	 * save buttons write it.
	 */
	private Bitmap editedBitmap;

	private float imageWidth;
	private float imageHeight;

	/**
	 * Fit scale last computed by toImagePoint: the smaller of the view-to-image width and height
	 * ratios.
	 */
	public float viewScale;

	public Paint paint;
	public Canvas canvas;
	/**
	 * Full bitmap bounds, used as both source and destination so redraw copies the original 1:1
	 * over the edited bitmap.
	 */
	public Rect imageRect;

	/**
	 * Point slots in bitmap pixels, shared by onTouchEvent, the arrow buttons and redraw. redraw
	 * treats a slot as placed only when both x and y are non-zero, and onTouchEvent treats it as
	 * free only when both are 0.
	 */
	Point firstPoint = new Point(0, 0); // first click
	Point secondPoint = new Point(0, 0); // second click
	Point thirdPoint = new Point(0, 0); // third click
	Point fourthPoint = new Point(0, 0); //  fourth click

	/**
	 * Undo moves the newest item from measurements to undoneMeasurements and redo moves it back; a
	 * newly committed shape clears undoneMeasurements inside redraw.
	 */
	ArrayList<Annotation> measurements = new ArrayList<>(); //store the measurement objects
	ArrayList<Annotation> undoneMeasurements = new ArrayList<>(); //store the undone measurement objects

	/**
	 * Set by the third calibration touch and cleared by the fourth, so the dialog's answer is in
	 * place before the label point is stored.
	 */
	private boolean waitingForLength = false; //waiting for entering actual length in calibration mode

	/**
	 * Both come from the nMagSet preference, where they are written as two numbers joined by a
	 * dash. calibrationValue divides every displayed length, and the menu refuses the measuring
	 * modes while either value is not positive.
	 */
	private float referenceValue = 0.f; // reference value
	private float calibrationValue = 0.f; // calibration value
	/**
	 * Set only by the calibration dialog's OK button; 0 means no usable answer, and redraw then
	 * ends calibration without saving anything.
	 */
	private float knownLength = 0.f; // actual length entered

	/**
	 * Ratio of the on-screen fitted size to the bitmap size, set in onCreate; pixel differences
	 * are multiplied by it before unit conversion, so lengths are measured in fitted screen
	 * pixels.
	 */
	float scaleX = 1.0f;
	float scaleY = 1.0f;

	/**
	 * Text typed in the text-mode dialog; redraw adds a text annotation only if it is non-empty
	 * when the second point is placed.
	 */
	private String pendingText = "";

	/**
	 * Slot number, 1 to 4, that the arrow buttons nudge; 0 or 5 makes them move nothing.
	 */
	private int selectedPoint = 0;
	/**
	 * The grid menu sets 1 for calibration, 2 line, 3 circle, 4 angle, 5 rectangle and 6 text;
	 * with 0 onTouchEvent changes no slot.
	 */
	private int mode = 0; //measurement mode
	/**
	 * These five are loaded from preferences in onCreate and again after settings return. New
	 * annotations copy decimals, color, font size and line width, while the unit used in labels
	 * and factors is read from this field at draw time.
	 */
	public String unit = "mm"; //unit
	public int  decimals=2; //digits
	public int  color=Color.RED; //graphic color
	public int  fontSize=25; //font size for measurement result
	public int  lineWidth=2;//line width

	/**
	 * Builds the window, menu, bitmaps and scale factors, then wires every button. The bitmap
	 * extra is a precondition, because its size drives all later scaling.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Android requires requestWindowFeature before setContentView, so the window setup comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.activity_measure);

		// visible menus
		String[] iconName = {
			    getString(R.string.string_calibration), getString(R.string.string_line),
				getString(R.string.string_circle), getString(R.string.string_angle),
				getString(R.string.string_rectangle), getString(R.string.string_text)
		};
		// images of menus
		int[] icon = { R.drawable.calibration, R.drawable.line, R.drawable.circle,
				R.drawable.angle, R.drawable.rectangle, R.drawable.text };
		
		// The grid layout is inflated once and reused by the dialog made here and by the fallback
		// dialog in the measurement button.
		menuView = View.inflate(this, R.layout.gridview_measuremenu, null);
		dialog = new AlertDialog.Builder(this).create();

		dialog.setView(menuView);

		// The menu key closes the menu; returning false leaves the key to the normal handling.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				if (keyCode == KeyEvent.KEYCODE_MENU)
				{
					dialog.dismiss();
				}
				return false;
			}
		});

		gridView = (GridView) menuView.findViewById(R.id.gridmeasureview);
		// Item positions follow the order of iconName and icon, and the click switch below depends
		// on that order.
		gridView.setAdapter(createMenuAdapter(iconName, icon));

		// click the grid menu
		gridView.setOnItemClickListener(new OnItemClickListener()
		{
			//set representation mode
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id)
			{
				// Positions 0 and 5, calibration and text, are always accepted. Positions 1 to 4
				// need both calibration numbers positive; otherwise a toast appears and mode keeps
				// its old value. The dialog closes in every case.
				switch (position)
				{
					case 0:
					{
						mode = 1;
						Toast.makeText(getApplicationContext(),
								getString(R.string.CAL), Toast.LENGTH_SHORT).show();
						break;
					}
					case 1:
					{
						if (referenceValue <= 0 || calibrationValue <= 0)
						{
							Toast.makeText(
									getApplicationContext(),
									getString(R.string.string_Invalide),
									Toast.LENGTH_SHORT).show();
							break;
						}

						else
						{
							mode = 2;
							Toast.makeText(getApplicationContext(),
									getString(R.string.line), Toast.LENGTH_SHORT).show();
							break;
						}

					}
					case 2:
					{
						if (referenceValue <= 0 || calibrationValue <= 0)
						{
							Toast.makeText(
									getApplicationContext(),
									getString(R.string.string_Invalide),
									Toast.LENGTH_SHORT).show();
							break;
						}

						else
						{
							mode = 3;
							Toast.makeText(getApplicationContext(),
									getString(R.string.circle), Toast.LENGTH_SHORT).show();
							break;
						}

					}
					case 3:
					{
						if (referenceValue <= 0 || calibrationValue <= 0)
						{
							Toast.makeText(
									getApplicationContext(),
									getString(R.string.string_Invalide),
									Toast.LENGTH_SHORT).show();
							break;
						}

						else
						{
							mode = 4;
							Toast.makeText(getApplicationContext(),
									getString(R.string.angle), Toast.LENGTH_SHORT).show();
							break;
						}

					}
					case 4:
					{
						if (referenceValue <= 0 || calibrationValue <= 0)
						{
							Toast.makeText(
									getApplicationContext(),
									getString(R.string.string_Invalide),
									Toast.LENGTH_SHORT).show();
							break;
						}

						else
						{
							mode = 5;
							Toast.makeText(getApplicationContext(),
									getString(R.string.rectangle), Toast.LENGTH_SHORT)
									.show();
							break;
						}

					}
					case 5:
					{

						mode = 6;
						Toast.makeText(getApplicationContext(),
								getString(R.string.text), Toast.LENGTH_SHORT).show();
						break;
					}
				}
				dialog.dismiss();

			}
		});

		// Settings and calibration are read from this private preferences file, and
		// onActivityResult reads the same keys again.
		prefs = getSharedPreferences("HiviewPlus3Preferences", Activity.MODE_PRIVATE);

		unit = prefs.getString("currentunit", "mm");
		decimals = prefs.getInt("currentdecimal", 2);
		color = prefs.getInt("currentcolor", Color.RED);
		fontSize = prefs.getInt("currentfontsize", 25);
		lineWidth = prefs.getInt("currentlinesize", 2);

		//Magnification of sensor and calibrarion
		String magSet = prefs.getString("nMagSet", "0-0");
		// The default 0-0 parses to two zeros, which keeps the measuring modes locked until a
		// calibration is saved.
		String[] strSplit = magSet.split("-");

		referenceValue = Float.parseFloat(strSplit[0]);
		calibrationValue = Float.parseFloat(strSplit[1]);

		// MagText shows the reference number, or none when it is below 1.
		if (referenceValue < 1) {
			TextView m = (TextView) findViewById(R.id.MagText);
			m.setText("none");
		} else {
			TextView m = (TextView) findViewById(R.id.MagText);
			m.setText(String.format(Locale.getDefault(), "%f", referenceValue));
		}

		Intent intent = getIntent();
		if (intent != null) {
			// The image arrives as an encoded byte array named bitmap; the rest of onCreate reads
			// the decoded size, so the extra has to be present.
			byte[] bis = intent.getByteArrayExtra("bitmap");
			originalBitmap = BitmapFactory.decodeByteArray(bis, 0, bis.length);
		}
		imageView =  findViewById(R.id.measureview);
		imageView.setImageBitmap(originalBitmap);
		
		imageWidth = originalBitmap.getWidth();
		imageHeight = originalBitmap.getHeight();

		int width = Math.round(imageWidth);
		int height = Math.round(imageHeight);
		
		
		WindowManager wm = this.getWindowManager();

		DisplayMetrics dm= new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		float bitmapRatio = (float)width/height;
		// fit the bitmap into the screen keeping its aspect ratio
		if ((int)(screenWidth / bitmapRatio) > screenHeight) {
			screenWidth = (int)(screenHeight * bitmapRatio);
		}
		else {
			screenHeight = (int)(screenWidth / bitmapRatio);
		}

		// Example: a 1920x1080 screen and a 640x480 image give ratio 1.333. Since 1920 / 1.333 =
		// 1440 exceeds 1080, the fitted size is 1440x1080 and both scales are 2.25, so a 100-pixel
		// image distance counts as 225 before unit conversion.
		scaleX = screenWidth / imageWidth;
		scaleY = screenHeight / imageHeight;
		imageRect = new Rect();
		imageRect.left  = 0;
		imageRect.top  =0;
		imageRect.right =(int)imageWidth;
		imageRect.bottom =(int)imageHeight;
		// Canvas needs a mutable bitmap, so drawing goes to an ARGB_8888 copy and the decoded
		// original stays untouched for redraw.
		editedBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
		canvas = new Canvas(editedBitmap);
		// One Paint serves all drawing; redraw changes its color, width, text size and style per
		// annotation, and crosshairs use whatever state it was left in.
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.RED);
		paint.setStrokeWidth(2);

       // save image button
		findViewById(R.id.ButtonSAVE).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getActionMasked();
				if (action == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.buttonbkgndlight);
				}
				if (action == MotionEvent.ACTION_UP) {
					v.setBackgroundResource(R.drawable.buttonbkgnd);
					// Writes a JPEG at quality 90 into MicFiSavedPath when there are measurements,
					// otherwise into MicFiImage, then closes the activity whether or not the write
					// worked. FileOutputStream throws when the folder does not exist, and the
					// error toast is then shown.
					String saveDir = getSaveDirectory();
					if (measurements.size()>0)
						saveDir += "/MicFiSavedPath/";
					else
						saveDir += "/MicFiImage/";
					String fileName = "IMG_" + System.currentTimeMillis() + ".jpg";
					String imgPath = saveDir + fileName; // save the file name
					try (FileOutputStream fos = new FileOutputStream(imgPath)) {
						editedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
						fos.flush();
						fos.close();
						Toast.makeText(getApplicationContext(), fileName +" is saved", Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						Toast.makeText(getApplicationContext(), fileName +" saved error", Toast.LENGTH_SHORT).show();
					}

					// finish the activity
					finish();
				}
				// Returning true consumes the DOWN so this listener also gets the matching UP;
				// every button below follows the same pattern.
				return true;
			}
		});

		// undo button
		findViewById(R.id.ButtonUNDO).setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				int action = event.getActionMasked();
				if (action == MotionEvent.ACTION_DOWN)
				{
					v.setBackgroundResource(R.drawable.buttonbkgndlight);
				}
				if (action == MotionEvent.ACTION_UP)
				{
					v.setBackgroundResource(R.drawable.buttonbkgnd);
					// With an empty list, undo only redraws.
					int sz = measurements.size();
					if (sz > 0)
					{
						Annotation anno = measurements.get(sz - 1);
						undoneMeasurements.add(anno);
						measurements.remove(sz - 1);
					}
					redraw();
				}
				return true;
			}
		});

		// redo button
		findViewById(R.id.ButtonREDO).setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				int action = event.getActionMasked();
				if (action == MotionEvent.ACTION_DOWN)
				{
					v.setBackgroundResource(R.drawable.buttonbkgndlight);
				}
				if (action == MotionEvent.ACTION_UP)
				{
					v.setBackgroundResource(R.drawable.buttonbkgnd);

					// Redo keeps the rest of the redo stack, because redraw takes its comparison
					// count after this add.
					int sz = undoneMeasurements.size();
					if (sz > 0)
					{
						Annotation anno = undoneMeasurements.get(sz - 1);
						measurements.add(anno);
						undoneMeasurements.remove(sz - 1);
					}
					redraw();
				}
				return true;
			}
		});

		// setting button
		findViewById(R.id.ButtonSETTING).setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				int action = event.getActionMasked();
				if (action == MotionEvent.ACTION_DOWN)
				{
					v.setBackgroundResource(R.drawable.buttonbkgndlight);
				}
				if (action == MotionEvent.ACTION_UP)
				{
					v.setBackgroundResource(R.drawable.buttonbkgnd);
					
					// Entering settings drops the current mode, so the arrow buttons stop moving
					// points. Request code 1000 is the one onActivityResult checks.
					selectedPoint = 0;
					mode = 0;
					Intent it = new Intent();
					it.putExtra("WiFiORIMAGE", false);
					it.putExtra("currentunit", unit);
					it.putExtra("currentdecimal", decimals);
					it.putExtra("currentcolor", color);
					it.putExtra("currentfontsize", fontSize);
					it.putExtra("currentlinesize", lineWidth);
					it.setClass(MeasureActivity.this, SettingActivity.class);
					startActivityForResult(it, 1000);

				}
				return true;
			}
		});

		// save file button
		findViewById(R.id.ButtonFILE).setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				int action = event.getActionMasked();
				if (action == MotionEvent.ACTION_DOWN)
				{
					v.setBackgroundResource(R.drawable.buttonbkgndlight);
				}
				if (action == MotionEvent.ACTION_UP)
				{
					v.setBackgroundResource(R.drawable.buttonbkgnd);
					// Saves only when something is measured, always into MicFiSavedPath, and
					// closes the activity either way.
					if (measurements.size()>0)
					{
						String saveDir = getSaveDirectory();
						saveDir += "/MicFiSavedPath/";
						String fileName = "IMG_" + System.currentTimeMillis() + ".jpg";
						String imgPath = saveDir + fileName; // save the filename
						try (FileOutputStream fos = new FileOutputStream(imgPath)) {
							editedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
							fos.flush();
							fos.close();

							Toast.makeText(getApplicationContext(), fileName +" is saved", Toast.LENGTH_SHORT).show();

						} catch (Exception e) {
							Toast.makeText(getApplicationContext(), fileName +" saved error", Toast.LENGTH_SHORT).show();
						}
					}

					finish();
				}
				return true;
			}
		});

		findViewById(R.id.ButtonMeasurement).setOnTouchListener(
				new View.OnTouchListener()
				{
					//click menu button
					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						int action = event.getActionMasked();
						if (action == MotionEvent.ACTION_DOWN)
						{
							v.setBackgroundResource(R.drawable.buttonbkgndlight);
						}
						if (action == MotionEvent.ACTION_UP)
						{
							v.setBackgroundResource(R.drawable.buttonbkgnd);
							//Magnification of sensor and calibaration
							String magSet = prefs.getString("nMagSet", "0-0");
							String[] strSplit = magSet.split("-");

							referenceValue = Float.parseFloat(strSplit[0]);
							calibrationValue = Float.parseFloat(strSplit[1]);
							//show menu
							if (dialog == null)
							{
								dialog = new AlertDialog.Builder(
										MeasureActivity.this).setView(menuView).show();
							}
							else
							{
								Window dialogWindow = dialog.getWindow();
								WindowManager.LayoutParams lp = dialogWindow
										.getAttributes();
								dialogWindow.setAttributes(lp);
								dialog.show();
							}
						}
						return true;
					}
				});

		// Arrow buttons move the selected slot by 3 bitmap pixels and redraw; y grows downward, so
		// Up subtracts. A committed shape does not move, because commit copies the points and
		// resets the slots and selectedPoint to 0.
		findViewById(R.id.ArrowUp).setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				int action = event.getActionMasked();
				if (action == MotionEvent.ACTION_DOWN)
				{
					v.setBackgroundResource(R.drawable.buttonbkgndlight);
				}
				if (action == MotionEvent.ACTION_UP)
				{
					v.setBackgroundResource(R.drawable.buttonbkgnd);
					if (selectedPoint == 1)
					{
						firstPoint.y -= 3;
					}
					else if (selectedPoint == 2)
					{
						secondPoint.y -= 3;
					}
					else if (selectedPoint == 3)
					{
						thirdPoint.y -= 3;
					}
					else if (selectedPoint == 4)
					{
						fourthPoint.y -= 3;
					}
					redraw();
				}
				return true;
			}
		});

		findViewById(R.id.ArrowDown).setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				int action = event.getActionMasked();
				if (action == MotionEvent.ACTION_DOWN)
				{
					v.setBackgroundResource(R.drawable.buttonbkgndlight);
				}
				if (action == MotionEvent.ACTION_UP)
				{
					v.setBackgroundResource(R.drawable.buttonbkgnd);
					if (selectedPoint == 1)
					{
						firstPoint.y += 3;
					}
					else if (selectedPoint == 2)
					{
						secondPoint.y += 3;
					}
					else if (selectedPoint == 3)
					{
						thirdPoint.y += 3;
					}
					else if (selectedPoint == 4)
					{
						fourthPoint.y += 3;
					}
					redraw();
				}
				return true;
			}
		});

		findViewById(R.id.ArrowLeft).setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				int action = event.getActionMasked();
				if (action == MotionEvent.ACTION_DOWN)
				{
					v.setBackgroundResource(R.drawable.buttonbkgndlight);
				}
				if (action == MotionEvent.ACTION_UP)
				{
					v.setBackgroundResource(R.drawable.buttonbkgnd);
					if (selectedPoint == 1)
					{
						firstPoint.x -= 3;
					}
					else if (selectedPoint == 2)
					{
						secondPoint.x -= 3;
					}
					else if (selectedPoint == 3)
					{
						thirdPoint.x -= 3;
					}
					else if (selectedPoint == 4)
					{
						fourthPoint.x -= 3;
					}
					redraw();
				}
				return true;
			}
		});

		findViewById(R.id.ArrowRight).setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				int action = event.getActionMasked();
				if (action == MotionEvent.ACTION_DOWN)
				{
					v.setBackgroundResource(R.drawable.buttonbkgndlight);
				}
				if (action == MotionEvent.ACTION_UP)
				{
					v.setBackgroundResource(R.drawable.buttonbkgnd);
					if (selectedPoint == 1)
					{
						firstPoint.x += 3;
					}
					else if (selectedPoint == 2)
					{
						secondPoint.x += 3;
					}
					else if (selectedPoint == 3)
					{
						thirdPoint.x += 3;
					}
					else if (selectedPoint == 4)
					{
						fourthPoint.x += 3;
					}
					redraw();
				}
				return true;
			}
		});
	}

	/**
	 * Picks the conversion constant for the current unit; the um and mil factors are exactly 1000
	 * times the mm and inch ones, and an unknown unit keeps the mm factor. calibrationValue is
	 * derived with the factor in use at calibration time, so switching unit later scales every
	 * label by the factor ratio: a line calibrated as 2 mm reads 2000 um.
	 */
	public double getUnitFactor()
	{
		double factor = 0.379187;
		switch (unit) {
			case "um":
				factor = 379.187;
				break;
			case "mm":
				factor = 0.379187;
				break;
			case "inch":
				factor = 0.0149286;
				break;
			case "mil":
				factor = 14.9286;
				break;
		}
		return factor;
	}

	/**
	 * Repaints the edited bitmap from scratch: it copies the original, draws 5-pixel crosshairs
	 * for the placed points of the current mode, commits the shape once its last point exists,
	 * then draws every annotation in measurements. It runs after each touch, nudge, undo, redo and
	 * settings change, so anything not stored in measurements vanishes on the next pass.
	 */
	public final void redraw() {
		canvas.drawBitmap(originalBitmap, imageRect, imageRect, paint);
		// convert factor
		double unitFactor = getUnitFactor();
		// a shape committed below starts a new history, so nothing undone can be redone after it
		int committed = measurements.size();

		if (mode == 1) {
			// calibration
			if (firstPoint.x != 0 && firstPoint.y != 0) {
				canvas.drawLine(firstPoint.x - 5, firstPoint.y, firstPoint.x + 5,
						firstPoint.y, paint);
				canvas.drawLine(firstPoint.x, firstPoint.y - 5, firstPoint.x,
						firstPoint.y + 5, paint);
			}
			if (secondPoint.x != 0 && secondPoint.y != 0) {
				canvas.drawLine(secondPoint.x - 5, secondPoint.y, secondPoint.x + 5,
						secondPoint.y, paint);
				canvas.drawLine(secondPoint.x, secondPoint.y - 5, secondPoint.x,
						secondPoint.y + 5, paint);
			}

			if (firstPoint.x != 0 && firstPoint.y != 0 && secondPoint.x != 0
					&& secondPoint.y != 0 && thirdPoint.x != 0 && thirdPoint.y != 0) {
				if (knownLength > 0) {
					float previousReference = referenceValue;
					float dr = (float) (Math.sqrt(
							Math.pow((secondPoint.y - firstPoint.y) * scaleY, 2.0)
									+ Math.pow((secondPoint.x - firstPoint.x) * scaleX, 2.0))
							* unitFactor / referenceValue);
					// referenceValue cancels out, so the new value is distance * unitFactor /
					// knownLength. Example: a scaled distance of 500 with the mm factor 0.379187
					// and a known length of 2 gives 189.5935 / 2 = 94.797, and that line then
					// displays 189.5935 / 94.797 = 2.00 mm.
					referenceValue = dr / knownLength * referenceValue;
					calibrationValue = referenceValue;

					// save
					SharedPreferences.Editor editor = prefs.edit();
					// The stored pair is the value typed in the dialog followed by the computed
					// one; the measurement button reads them back in that order.
					editor.putString("nMagSet", String.valueOf(previousReference) + "-"
							+ String.valueOf(referenceValue));
					editor.apply();

					// The calibration segment itself is kept as a type 1 annotation, so it is
					// drawn with its length like a line.
					Annotation anno = new Annotation(1, unit, decimals, lineWidth,
							color, fontSize, color, 1);
					anno.points.add(new Point(firstPoint));
					anno.points.add(new Point(secondPoint));
					anno.points.add(new Point(thirdPoint));
					measurements.add(anno);
				}
				selectedPoint = 0;
				firstPoint.x = firstPoint.y = 0;
				secondPoint.x = secondPoint.y = 0;
				thirdPoint.x = thirdPoint.y = 0;
				mode = 0;
			}

		} else if (mode == 2) {
			if (firstPoint.x != 0 && firstPoint.y != 0) {
				canvas.drawLine(firstPoint.x - 5, firstPoint.y, firstPoint.x + 5,
						firstPoint.y, paint);
				canvas.drawLine(firstPoint.x, firstPoint.y - 5, firstPoint.x,
						firstPoint.y + 5, paint);
			}
			if (secondPoint.x != 0 && secondPoint.y != 0) {
				canvas.drawLine(secondPoint.x - 5, secondPoint.y, secondPoint.x + 5,
						secondPoint.y, paint);
				canvas.drawLine(secondPoint.x, secondPoint.y - 5, secondPoint.x,
						secondPoint.y + 5, paint);
			}

			// A line needs two end points; a third touch places the label and commits the shape.
			// The slots are then reset and mode stays 2 for the next line.
			if (firstPoint.x != 0 && firstPoint.y != 0 && secondPoint.x != 0
					&& secondPoint.y != 0 && thirdPoint.x != 0 && thirdPoint.y != 0) {
				Annotation anno = new Annotation(2, unit, decimals, lineWidth,
						color, fontSize, color, 1);
				anno.points.add(new Point(firstPoint));
				anno.points.add(new Point(secondPoint));
				anno.points.add(new Point(thirdPoint));
				measurements.add(anno);
				selectedPoint = 0;
				firstPoint.x = firstPoint.y = 0;
				secondPoint.x = secondPoint.y = 0;
				thirdPoint.x = thirdPoint.y = 0;
			}

		} else if (mode == 3) {
			if (firstPoint.x != 0 && firstPoint.y != 0) {
				canvas.drawLine(firstPoint.x - 5, firstPoint.y, firstPoint.x + 5,
						firstPoint.y, paint);
				canvas.drawLine(firstPoint.x, firstPoint.y - 5, firstPoint.x,
						firstPoint.y + 5, paint);
			}
			if (secondPoint.x != 0 && secondPoint.y != 0) {
				canvas.drawLine(secondPoint.x - 5, secondPoint.y, secondPoint.x + 5,
						secondPoint.y, paint);
				canvas.drawLine(secondPoint.x, secondPoint.y - 5, secondPoint.x,
						secondPoint.y + 5, paint);
			}

			if (thirdPoint.x != 0 && thirdPoint.y != 0) {
				canvas.drawLine(thirdPoint.x - 5, thirdPoint.y, thirdPoint.x + 5,
						thirdPoint.y, paint);
				canvas.drawLine(thirdPoint.x, thirdPoint.y - 5, thirdPoint.x,
						thirdPoint.y + 5, paint);
			}

			// A circle commits after four touches: three points on the circle and a fourth for the
			// labels.
			if (firstPoint.x != 0 && firstPoint.y != 0 && secondPoint.x != 0
					&& secondPoint.y != 0 && thirdPoint.x != 0 && thirdPoint.y != 0
					&& fourthPoint.x != 0 && fourthPoint.y != 0) {
				Annotation anno = new Annotation(3, unit, decimals, lineWidth,
						color, fontSize, color, 1);
				anno.points.add(new Point(firstPoint));
				anno.points.add(new Point(secondPoint));
				anno.points.add(new Point(thirdPoint));
				anno.points.add(new Point(fourthPoint));
				measurements.add(anno);
				selectedPoint = 0;
				firstPoint.x = firstPoint.y = 0;
				secondPoint.x = secondPoint.y = 0;
				thirdPoint.x = thirdPoint.y = 0;
				fourthPoint.x = fourthPoint.y = 0;

			}

		} else if (mode == 4) {
			//line
			if (firstPoint.x != 0 && firstPoint.y != 0) {
				canvas.drawLine(firstPoint.x - 5, firstPoint.y, firstPoint.x + 5,
						firstPoint.y, paint);
				canvas.drawLine(firstPoint.x, firstPoint.y - 5, firstPoint.x,
						firstPoint.y + 5, paint);
			}
			if (secondPoint.x != 0 && secondPoint.y != 0) {
				canvas.drawLine(secondPoint.x - 5, secondPoint.y, secondPoint.x + 5,
						secondPoint.y, paint);
				canvas.drawLine(secondPoint.x, secondPoint.y - 5, secondPoint.x,
						secondPoint.y + 5, paint);
			}

			if (thirdPoint.x != 0 && thirdPoint.y != 0) {
				canvas.drawLine(thirdPoint.x - 5, thirdPoint.y, thirdPoint.x + 5,
						thirdPoint.y, paint);
				canvas.drawLine(thirdPoint.x, thirdPoint.y - 5, thirdPoint.x,
						thirdPoint.y + 5, paint);
			}

			// An angle uses the first three points as two segments meeting at the second point,
			// and the fourth as the label position.
			if (firstPoint.x != 0 && firstPoint.y != 0 && secondPoint.x != 0
					&& secondPoint.y != 0 && thirdPoint.x != 0 && thirdPoint.y != 0
					&& fourthPoint.x != 0 && fourthPoint.y != 0) {
				Annotation anno = new Annotation(4, unit, decimals, lineWidth,
						color, fontSize, color, 1);
				anno.points.add(new Point(firstPoint));
				anno.points.add(new Point(secondPoint));
				anno.points.add(new Point(thirdPoint));
				anno.points.add(new Point(fourthPoint));
				measurements.add(anno);
				selectedPoint = 0;
				firstPoint.x = firstPoint.y = 0;
				secondPoint.x = secondPoint.y = 0;
				thirdPoint.x = thirdPoint.y = 0;
				fourthPoint.x = fourthPoint.y = 0;

			}

		} else if (mode == 5) {
			if (firstPoint.x != 0 && firstPoint.y != 0) {
				canvas.drawLine(firstPoint.x - 5, firstPoint.y, firstPoint.x + 5,
						firstPoint.y, paint);
				canvas.drawLine(firstPoint.x, firstPoint.y - 5, firstPoint.x,
						firstPoint.y + 5, paint);
			}
			if (secondPoint.x != 0 && secondPoint.y != 0) {
				canvas.drawLine(secondPoint.x - 5, secondPoint.y, secondPoint.x + 5,
						secondPoint.y, paint);
				canvas.drawLine(secondPoint.x, secondPoint.y - 5, secondPoint.x,
						secondPoint.y + 5, paint);
			}

			// The first two points are opposite corners; the measured width and height use
			// absolute differences, and the third touch is the label position.
			if (firstPoint.x != 0 && firstPoint.y != 0 && secondPoint.x != 0
					&& secondPoint.y != 0 && thirdPoint.x != 0 && thirdPoint.y != 0) {
				Annotation anno = new Annotation(5, unit, decimals, lineWidth,
						color, fontSize, color, 1);
				anno.points.add(new Point(firstPoint));
				anno.points.add(new Point(secondPoint));
				anno.points.add(new Point(thirdPoint));
				measurements.add(anno);
				selectedPoint = 0;
				firstPoint.x = firstPoint.y = 0;
				secondPoint.x = secondPoint.y = 0;
				thirdPoint.x = thirdPoint.y = 0;
			}
		} else if (mode == 8) {

			if (firstPoint.x != 0 && firstPoint.y != 0) {
				canvas.drawLine(firstPoint.x - 5, firstPoint.y, firstPoint.x + 5,
						firstPoint.y, paint);
				canvas.drawLine(firstPoint.x, firstPoint.y - 5, firstPoint.x,
						firstPoint.y + 5, paint);
			}
			if (secondPoint.x != 0 && secondPoint.y != 0) {
				canvas.drawLine(secondPoint.x - 5, secondPoint.y, secondPoint.x + 5,
						secondPoint.y, paint);
				canvas.drawLine(secondPoint.x, secondPoint.y - 5, secondPoint.x,
						secondPoint.y + 5, paint);
			}

			if (thirdPoint.x != 0 && thirdPoint.y != 0) {
				canvas.drawLine(thirdPoint.x - 5, thirdPoint.y, thirdPoint.x + 5,
						thirdPoint.y, paint);
				canvas.drawLine(thirdPoint.x, thirdPoint.y - 5, thirdPoint.x,
						thirdPoint.y + 5, paint);
			}

			if (firstPoint.x != 0 && firstPoint.y != 0 && secondPoint.x != 0
					&& secondPoint.y != 0 && thirdPoint.x != 0 && thirdPoint.y != 0
					&& fourthPoint.x != 0 && fourthPoint.y != 0) {
				Annotation anno = new Annotation(8, unit, decimals, lineWidth,
						color, fontSize, color, 1);
				anno.points.add(new Point(firstPoint));
				anno.points.add(new Point(secondPoint));
				anno.points.add(new Point(thirdPoint));
				anno.points.add(new Point(fourthPoint));
				measurements.add(anno);
				selectedPoint = 0;
				firstPoint.x = firstPoint.y = 0;
				secondPoint.x = secondPoint.y = 0;
				thirdPoint.x = thirdPoint.y = 0;
				fourthPoint.x = fourthPoint.y = 0;

			}

		} else if (mode == 6) {
			// Text commits when the second point is placed and is drawn at that point. An empty or
			// cancelled entry adds nothing, but the slots are still cleared.
			if (firstPoint.x != 0 && firstPoint.y != 0 && secondPoint.x != 0
					&& secondPoint.y != 0) {
				if (pendingText != null && pendingText.length() > 0) {
					Annotation anno = new Annotation(6, unit, decimals, lineWidth,
							color, fontSize, color, 1);
					anno.points.add(new Point(secondPoint));
					anno.label = pendingText;
					measurements.add(anno);
				}
				selectedPoint = 0;
				//所有的点置零
				firstPoint.x = firstPoint.y = 0;
				secondPoint.x = secondPoint.y = 0;
			}

		}
		if (measurements.size() > committed)
			undoneMeasurements.clear();

		int sz = measurements.size();
		// Each annotation is re-measured on every pass with the current scaleX, scaleY, unit
		// factor and calibrationValue, together with its own stored decimals, color, width and
		// font size.
		for (int ii = 0; ii < sz; ii++)
		{
			Annotation anno = measurements.get(ii);
			if (anno.type == 1)
			{
				paint.setColor(anno.lineColor);
				paint.setStrokeWidth(anno.lineWidth);
				// The segment runs from point 0 to point 1, and the label sits at point 2.
				canvas.drawLine(anno.points.get(0).x, anno.points.get(0).y,
						anno.points.get(1).x, anno.points.get(1).y, paint);

				paint.setColor(anno.lineColor);
				paint.setTextSize(anno.fontSize);
				//line length, displayed at the third point
				int x3 = anno.points.get(2).x;
				int y3 = anno.points.get(2).y;

				// dl = line length
				double dl = Math
						.sqrt(Math.pow(
								(anno.points.get(1).y - anno.points.get(0).y)
										* scaleY, 2.0)
								+ Math.pow((anno.points.get(1).x - anno.points
										.get(0).x)
										* scaleX, 2.0))
						* unitFactor / calibrationValue;

				// Only anno.decimals values 2 to 5 choose a rounding; any other value leaves 0.0 on
				// screen. Example: 2.34567 with 3 gives round(2345.67) / 1000.0 = 2.346.
				double dlrnd = 0.00;
				if (anno.decimals == 2) {
					dlrnd = Math.round(dl * 100.0) / 100.0;
				} else if (anno.decimals == 3) {
					dlrnd = Math.round(dl * 1000.0) / 1000.0;
				} else if (anno.decimals == 4) {
					dlrnd = Math.round(dl * 10000) / 10000.0;
				} else if (anno.decimals == 5) {
					dlrnd = Math.round(dl * 100000.0) / 100000.0;
				}

				String dchar = Double.toString(dlrnd);
				String dispStr = String.format("L:%s%s", dchar, unit);
				canvas.drawText(dispStr, x3, y3, paint);
			}
			else if (anno.type == 2)
			{
				// Line annotations are drawn and labelled exactly like calibration ones.
				paint.setColor(anno.lineColor);
				paint.setStrokeWidth(anno.lineWidth);
				canvas.drawLine(anno.points.get(0).x, anno.points.get(0).y,
						anno.points.get(1).x, anno.points.get(1).y, paint);

				paint.setColor(anno.lineColor);
				paint.setTextSize(anno.fontSize);
				int x3 = anno.points.get(2).x;
				int y3 = anno.points.get(2).y;

				double dl = Math
						.sqrt(Math.pow(
								(anno.points.get(1).y - anno.points.get(0).y)
										* scaleY, 2.0)
								+ Math.pow((anno.points.get(1).x - anno.points
										.get(0).x)
										* scaleX, 2.0))
						* unitFactor  / calibrationValue;

				double dlrnd = 0.00;
				if (anno.decimals == 2) {
					dlrnd = Math.round(dl * 100.0) / 100.0;
				} else if (anno.decimals == 3) {
					dlrnd = Math.round(dl * 1000.0) / 1000.0;
				} else if (anno.decimals == 4) {
					dlrnd = Math.round(dl * 10000) / 10000.0;
				} else if (anno.decimals == 5) {
					dlrnd = Math.round(dl * 100000.0) / 100000.0;
				}

				String dchar = Double.toString(dlrnd);
				String dispStr = String.format("L:%s%s", dchar, unit);
				canvas.drawText(dispStr, x3, y3, paint);

			}
			else if (anno.type == 3)
			{
				paint.setColor(anno.lineColor);
				paint.setStrokeWidth(anno.lineWidth);
				// Stroke style draws only the outline; FILL is set again before the labels so the
				// text is solid.
				paint.setStyle(Paint.Style.STROKE);

				// The drawn radius is in bitmap pixels, while the measured radius below applies
				// scaleX and scaleY.
				Point center = circumcenter(anno.points.get(0),
						anno.points.get(1), anno.points.get(2));

				double r1 = Math.sqrt(Math.pow((center.y - anno.points.get(0).y)
						* 1.0, 2.0)
						+ Math.pow(
						(center.x - anno.points.get(0).x) * 1.0,
						2.0));
				canvas.drawCircle(center.x, center.y, (float) r1,
						paint);

				double r = Math.sqrt(Math.pow((center.y - anno.points.get(0).y)
						* scaleY, 2.0)
						+ Math.pow(
						(center.x - anno.points.get(0).x) * scaleX,
						2.0));
				paint.setColor(anno.lineColor);
				paint.setTextSize(anno.fontSize);
				paint.setStyle(Paint.Style.FILL);

				// Example: a scaled radius of 100 with the mm factor and calibrationValue 10 gives
				// r = 3.79187, an area of about 45.17 and a circumference of about 23.83 at two
				// decimals; each value is rounded separately.
				r = r * unitFactor / calibrationValue;
				double area = Math.PI * r * r;
				double perimeter = 2 * Math.PI * r;

				double rr = 0.0, pp = 0.0, aa = 0.0;
				if (anno.decimals == 2) {
					rr = Math.round(r * 100) / 100.0;
					aa = Math.round(area * 100) / 100.0;
					pp = Math.round(perimeter * 100) / 100.0;
				} else if (anno.decimals == 3) {
					rr = Math.round(r * 1000) / 1000.0;
					aa = Math.round(area * 1000) / 1000.0;
					pp = Math.round(perimeter * 1000) / 1000.0;
				} else if (anno.decimals == 4) {
					rr = Math.round(r * 10000) / 10000.0;
					aa = Math.round(area * 10000) / 10000.0;
					pp = Math.round(perimeter * 10000) / 10000.0;
				} else if (anno.decimals == 5) {
					rr = Math.round(r * 100000) / 100000.0;
					aa = Math.round(area * 100000) / 100000.0;
					pp = Math.round(perimeter * 100000) / 100000.0;
				}

				String dcharRR = Double.toString(rr);
				String dispStrRR = String.format("R:%s%s", dcharRR, unit);
				String dcharAA = Double.toString(aa);
				String dispStrAA = String.format("A:%s%s\u00B2", dcharAA, unit);
				String dcharPP = Double.toString(pp);
				String dispStrPP = String.format("C:%s%s", dcharPP, unit);
				// The three label lines are spaced anno.fontSize apart, the same value used as the
				// text size.
				canvas.drawText(dispStrRR, anno.points.get(3).x,
						anno.points.get(3).y, paint);

				canvas.drawText(dispStrAA, anno.points.get(3).x,
						anno.points.get(3).y + anno.fontSize, paint);
				canvas.drawText(dispStrPP, anno.points.get(3).x,
						anno.points.get(3).y + 2 * anno.fontSize, paint);

			}

			else if (anno.type == 4)
			{
				paint.setColor(anno.lineColor);
				paint.setStrokeWidth(anno.lineWidth);
				canvas.drawLine(anno.points.get(0).x, anno.points.get(0).y,
						anno.points.get(1).x, anno.points.get(1).y, paint);

				canvas.drawLine(anno.points.get(1).x, anno.points.get(1).y,
						anno.points.get(2).x, anno.points.get(2).y, paint);

				// Both segments share point 1, so angleBetween finds their intersection there and
				// measures between the rays to point 0 and point 2; it uses raw bitmap
				// coordinates, not scaled ones.
				double angle = angleBetween(anno.points.get(0).x,
						anno.points.get(0).y, anno.points.get(1).x,
						anno.points.get(1).y, anno.points.get(1).x,
						anno.points.get(1).y, anno.points.get(2).x,
						anno.points.get(2).y);

				paint.setColor(anno.lineColor);
				paint.setTextSize(anno.fontSize);
				double ang = 0.0;
				if (anno.decimals == 2)
					ang = Math.round(angle * 100) / 100.0;
				else if (anno.decimals == 3)
					ang = Math.round(angle * 1000) / 1000.0;
				else if (anno.decimals == 4)
					ang = Math.round(angle * 10000) / 10000.0;
				else if (anno.decimals == 5)
					ang = Math.round(angle * 100000) / 100000.0;

				// Angle labels carry a degree sign and no unit.
				String dchar = Double.toString(ang);
				String dispStr = dchar + "\u00B0";
				canvas.drawText(dispStr, anno.points.get(3).x,
						anno.points.get(3).y, paint);
			}

			else if (anno.type == 5)
			{
				paint.setColor(anno.lineColor);
				// Only the outline is stroked; FILL is restored before the text below.
				paint.setStrokeWidth(anno.lineWidth);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawRect(anno.points.get(0).x, anno.points.get(0).y, anno.points.get(1).x, anno.points.get(1).y, paint);

				paint.setStyle(Paint.Style.FILL);
				paint.setColor(anno.lineColor);
				paint.setTextSize(anno.fontSize);
				// Example: corners (100,100) and (300,200) with scale 1 and calibrationValue equal
				// to the unit factor give W 200, H 100 and A 20000.
				double lw = Math.abs(anno.points.get(1).x - anno.points.get(0).x) * scaleX;
				double lh = Math.abs(anno.points.get(1).y - anno.points.get(0).y) * scaleY;

				lw = lw * unitFactor / calibrationValue;
				lh = lh * unitFactor / calibrationValue;
				double dlarea = lw * lh;

				double width = 0.0, height = 0.0, area = 0.0;
				if (anno.decimals == 2) {
					width = Math.round(lw * 100) / 100.0;
					height = Math.round(lh * 100) / 100.0;
					area = Math.round(dlarea * 100) / 100.0;
				} else if (anno.decimals == 3) {
					width = Math.round(lw * 1000) / 1000.0;
					height = Math.round(lh * 1000) / 1000.0;
					area = Math.round(dlarea * 1000) / 1000.0;
				} else if (anno.decimals == 4) {
					width = Math.round(lw * 10000) / 10000.0;
					height = Math.round(lh * 10000) / 10000.0;
					area = Math.round(dlarea * 10000) / 10000.0;
				} else if (anno.decimals == 5) {
					width = Math.round(lw * 100000) / 100000.0;
					height = Math.round(lh * 100000) / 100000.0;
					area = Math.round(dlarea * 100000) / 100000.0;
				}

				String dcharW = Double.toString(width);
				String dispStrW = String.format("W:%s%s", dcharW, unit);
				String dcharH = Double.toString(height);
				String dispStrH = String.format("H:%s%s", dcharH, unit);
				String dcharA = Double.toString(area);
				String dispStrA = String.format("A:%s%s\u00B2", dcharA, unit);

				canvas.drawText(dispStrW, anno.points.get(2).x, anno.points.get(2).y, paint);
				canvas.drawText(dispStrH, anno.points.get(2).x, anno.points.get(2).y + anno.fontSize, paint);
				canvas.drawText(dispStrA, anno.points.get(2).x, anno.points.get(2).y + 2 * anno.fontSize, paint);
			}
			else if (anno.type == 6)
			{
				paint.setColor(anno.lineColor);
				paint.setTextSize(anno.fontSize);

				int x = anno.points.get(0).x;
				int y = anno.points.get(0).y;

				// Text annotations hold a single point, where the label's baseline starts.
				canvas.drawText(anno.label, x, y, paint);
			}
		}
		// Hands the edited bitmap to the view, which shows the original until the first redraw.
		imageView.setImageBitmap(editedBitmap);
	}

	// deal with Setting menu result
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only a successful return with request 1000 reloads values, and they are read from
		// preferences, not from the returned intent. Existing annotations keep their own decimals,
		// color, width and font size, so only the unit change affects them.
		if (requestCode == 1000 && resultCode == Activity.RESULT_OK)
		{
			unit = prefs.getString("currentunit", "mm");
			decimals = prefs.getInt("currentdecimal", 2);
			color = prefs.getInt("currentcolor", Color.RED);
			fontSize = prefs.getInt("currentfontsize", 25);
			lineWidth = prefs.getInt("currentlinesize", 2);
			redraw();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Only the first pointer and only ACTION_DOWN are used; each mode fills the first free
		// slot in order and redraws, and redraw commits once the last slot is filled.
		int action = MotionEventCompat.getActionMasked(event);

		// The touch is converted to bitmap pixels before any slot is set, so every stored point is
		// in bitmap space.
		Point pt = toImagePoint(event.getX(0), event.getY(0));
		int ptx = pt.x;
		int pty = pt.y;
		if (action == MotionEvent.ACTION_DOWN)
		{
			if (mode == 1) // calibration mode
			{
				// Calibration takes four touches: two ends, a third that opens the length dialog
				// without storing a point, and a fourth that stores the label point so redraw can
				// finish.
				if (firstPoint.x == 0 && firstPoint.y == 0)
				{
					selectedPoint = 1;
					firstPoint.x = ptx;
					firstPoint.y = pty;
					redraw();
				}
				else if (firstPoint.x != 0 && firstPoint.y != 0
						&& secondPoint.x == 0 && secondPoint.y == 0
						&& thirdPoint.x == 0 && thirdPoint.y == 0)
				{
					selectedPoint = 2;
					secondPoint.x = ptx;
					secondPoint.y = pty;
					redraw();
				}
				else if (firstPoint.x != 0 && firstPoint.y != 0
						&& secondPoint.x != 0 && secondPoint.y != 0
						&& thirdPoint.x == 0 && thirdPoint.y == 0)
				{

					// first touch asks for the actual length, the next one places the label
					if (!waitingForLength)
					{
					waitingForLength = true;
					// Clearing knownLength means a dialog closed without OK, or with unusable
					// input, leaves redraw nothing to calibrate with.
					knownLength = 0.f;
					

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(getString(R.string.Enteractuallength));

					final LayoutInflater inflater = LayoutInflater.from(this);
					final View view = inflater.inflate(R.layout.dialog, null);
					builder.setView(view);

					final EditText magnificationField = (EditText) view
							.findViewById(R.id.username);
					// Both fields accept decimal numbers only.
					magnificationField.setInputType(InputType.TYPE_CLASS_NUMBER
							| InputType.TYPE_NUMBER_FLAG_DECIMAL);

					final EditText lengthField = (EditText) view
							.findViewById(R.id.password);
					lengthField.setInputType(InputType.TYPE_CLASS_NUMBER
							| InputType.TYPE_NUMBER_FLAG_DECIMAL);

					builder.setPositiveButton("OK",
							new DialogInterface.OnClickListener()
							{

								@Override
								public void onClick(DialogInterface dialog,
										int which)
								{
									String magnificationStr = magnificationField.getText()
											.toString().trim();
									String lengthStr = lengthField.getText()
											.toString().trim();

									if (lengthStr.length() > 0 && lengthStr != null
											&& magnificationStr.length() > 0
											&& magnificationStr != null)
									{
										// The first field holds the new referenceValue and the second
										// the known length. A field that holds no number, such as a
										// lone decimal point, is taken as empty.
										try
										{
											knownLength = Float.parseFloat(lengthStr);
											referenceValue = Float.parseFloat(magnificationStr);
										}
										catch (NumberFormatException e)
										{
											knownLength = 0.f;
											return;
										}

										// The label updates only after both numbers parse.
										TextView m = (TextView) findViewById(R.id.MagText);
										m.setText(String.format(Locale.getDefault(), "%f", referenceValue));
									}
									else
										knownLength = 0.f;

								}
							});

					builder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog,
										int which)
								{
									knownLength = 0.f;
								}
							});
					builder.show();
					}
					else
					{
						waitingForLength = false;
					selectedPoint = 3;
					thirdPoint.x = ptx;
					thirdPoint.y = pty;
					redraw();
				}
				}
				else
				{
					selectedPoint = 4;
					redraw();
				}

			}
			else if (mode == 2) // mode for line selected
			{
				if (firstPoint.x == 0 && firstPoint.y == 0
						&& secondPoint.x == 0 && secondPoint.y == 0)
				{
					selectedPoint = 1;
					firstPoint.x = ptx;
					firstPoint.y = pty;
					redraw();
				}
				else if (firstPoint.x != 0 && firstPoint.y != 0
						&& secondPoint.x == 0 && secondPoint.y == 0
						&& thirdPoint.x == 0 && thirdPoint.y == 0)
				{
					selectedPoint = 2;
					secondPoint.x = ptx;
					secondPoint.y = pty;
					redraw();
				}
				else if (firstPoint.x != 0 && firstPoint.y != 0
						&& secondPoint.x != 0 && secondPoint.y != 0
						&& thirdPoint.x == 0 && thirdPoint.y == 0)
				{
					selectedPoint = 3;
					thirdPoint.x = ptx;
					thirdPoint.y = pty;
					redraw();
				}
				else
				{
					selectedPoint = 4;
					redraw();
				}

			}
			else if (mode == 3) // mode for circle selected
			{
				if (firstPoint.x == 0 && firstPoint.y == 0
						&& secondPoint.x == 0 && secondPoint.y == 0)
				{
					selectedPoint = 1;
					firstPoint.x = ptx;
					firstPoint.y = pty;
					redraw();
				}
				else if (firstPoint.x != 0 && firstPoint.y != 0
						&& secondPoint.x == 0 && secondPoint.y == 0
						&& thirdPoint.x == 0 && thirdPoint.y == 0)
				{
					selectedPoint = 2;
					secondPoint.x = ptx;
					secondPoint.y = pty;
					redraw();
				}
				else if (firstPoint.x != 0 && firstPoint.y != 0
						&& secondPoint.x != 0 && secondPoint.y != 0
						&& thirdPoint.x == 0 && thirdPoint.y == 0)
				{
					// This is the last point on the circle; the next touch fills the fourth slot
					// with the label position and completes the shape.
					selectedPoint = 3;
					thirdPoint.x = ptx;
					thirdPoint.y = pty;
					redraw();
				}
				else if (firstPoint.x != 0 && firstPoint.y != 0
						&& secondPoint.x != 0 && secondPoint.y != 0
						&& thirdPoint.x != 0 && thirdPoint.y != 0
						&& fourthPoint.x == 0 && fourthPoint.y == 0)
				{

					// dispose the fourth point
					selectedPoint = 4;
					fourthPoint.x = ptx;
					fourthPoint.y = pty;
					redraw();
				}
				else
				{

					selectedPoint = 5;
					redraw();
				}

			}
			else if (mode == 4) // mode for angle choice
			{
				if (firstPoint.x == 0 && firstPoint.y == 0
						&& secondPoint.x == 0 && secondPoint.y == 0)
				{
					selectedPoint = 1;
					firstPoint.x = ptx;
					firstPoint.y = pty;
					redraw();
				}
				else if (firstPoint.x != 0 && firstPoint.y != 0
						&& secondPoint.x == 0 && secondPoint.y == 0
						&& thirdPoint.x == 0 && thirdPoint.y == 0)
				{
					selectedPoint = 2;
					secondPoint.x = ptx;
					secondPoint.y = pty;
					redraw();
				}
				else if (firstPoint.x != 0 && firstPoint.y != 0
						&& secondPoint.x != 0 && secondPoint.y != 0
						&& thirdPoint.x == 0 && thirdPoint.y == 0)
				{
					// dispose the third point
					selectedPoint = 3;
					thirdPoint.x = ptx;
					thirdPoint.y = pty;
					redraw();
				}
				else if (firstPoint.x != 0 && firstPoint.y != 0
						&& secondPoint.x != 0 && secondPoint.y != 0
						&& thirdPoint.x != 0 && thirdPoint.y != 0
						&& fourthPoint.x == 0 && fourthPoint.y == 0)
				{

					// dispose the fourth point
					selectedPoint = 4;
					fourthPoint.x = ptx;
					fourthPoint.y = pty;
					redraw();
				}
				else
				{

					selectedPoint = 5;
					redraw();
				}

			}
			else if (mode == 5) // mode for rectangle
			{
				if (firstPoint.x == 0 && firstPoint.y == 0
						&& secondPoint.x == 0 && secondPoint.y == 0)
				{
					selectedPoint = 1;
					firstPoint.x = ptx;
					firstPoint.y = pty;
					redraw();
					// After the first corner, a toast asks for the opposite corner.
					Toast.makeText(getApplicationContext(),
							"Lower-right corner of rectangle", Toast.LENGTH_LONG)
							.show();
				}
				else if (firstPoint.x != 0 && firstPoint.y != 0
						&& secondPoint.x == 0 && secondPoint.y == 0
						&& thirdPoint.x == 0 && thirdPoint.y == 0)
				{
					selectedPoint = 2;
					secondPoint.x = ptx;
					secondPoint.y = pty;
					redraw();
				}
				else if (firstPoint.x != 0 && firstPoint.y != 0
						&& secondPoint.x != 0 && secondPoint.y != 0
						&& thirdPoint.x == 0 && thirdPoint.y == 0)
				{
					// dispose the third point
					selectedPoint = 3;
					thirdPoint.x = ptx;
					thirdPoint.y = pty;
					redraw();
				}
				else
				{

					selectedPoint = 4;
					redraw();
				}

			}
			else if (mode == 8)
			{
				if (firstPoint.x == 0 && firstPoint.y == 0
						&& secondPoint.x == 0 && secondPoint.y == 0)
				{
					selectedPoint = 1;
					firstPoint.x = ptx;
					firstPoint.y = pty;
					redraw();
				}
				else if (firstPoint.x != 0 && firstPoint.y != 0
						&& secondPoint.x == 0 && secondPoint.y == 0
						&& thirdPoint.x == 0 && thirdPoint.y == 0)
				{
					// dispose the second point
					selectedPoint = 2;
					secondPoint.x = ptx;
					secondPoint.y = pty;
					redraw();
				}
				else if (firstPoint.x != 0 && firstPoint.y != 0
						&& secondPoint.x != 0 && secondPoint.y != 0
						&& thirdPoint.x == 0 && thirdPoint.y == 0)
				{
					selectedPoint = 3;
					thirdPoint.x = ptx;
					thirdPoint.y = pty;
					redraw();
				}
				else if (firstPoint.x != 0 && firstPoint.y != 0
						&& secondPoint.x != 0 && secondPoint.y != 0
						&& thirdPoint.x != 0 && thirdPoint.y != 0
						&& fourthPoint.x == 0 && fourthPoint.y == 0)
				{
					selectedPoint = 4;
					fourthPoint.x = ptx;
					fourthPoint.y = pty;
					redraw();
				}
				else
				{
					selectedPoint = 5;
					redraw();
				}

			}
			else if (mode == 6) // text mode
			{
				// The first touch only records a point and opens the text dialog, with no redraw,
				// so no marker appears until the second touch, which also commits the text.
				if (firstPoint.x == 0 && firstPoint.y == 0 && secondPoint.x == 0
						&& secondPoint.y == 0)
				{

					selectedPoint = 1;
					firstPoint.x = ptx;
					firstPoint.y = pty;

					// Cleared first, so an earlier entry is not reused if this dialog is dismissed
					// without pressing either button.
					pendingText = "";
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					final EditText et = new EditText(this);
					builder.setView(et);

					builder.setPositiveButton("OK",
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog,
										int which)
								{
									pendingText = et.getEditableText().toString();

								}
							});
					builder.setNegativeButton("CANCEL",
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog,
										int which)
								{
									pendingText = "";
									dialog.cancel();
								}
							});
					builder.create().show();

				}
				else if (firstPoint.x != 0 && firstPoint.y != 0
						&& secondPoint.x == 0 && secondPoint.y == 0)
				{
					selectedPoint = 2;
					secondPoint.x = ptx;
					secondPoint.y = pty;
					redraw();
				}
				else
				{
					selectedPoint = 3;
					redraw();
				}
			}
		}

		// Default handling still runs after any slot update.
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		// Back goes through confirmExit; the method returns false for every key without calling
		// the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			confirmExit("Are you sure exit?");
		}
		return false;
	}

	// exit directly when there is nothing measured, otherwise ask first
	private void confirmExit(String str)
	{
		if (measurements.size() <= 0) {
			finish();
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Warning");
			builder.setMessage(str);

			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					finish();
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	}

	// map touch position to image position
	public final Point toImagePoint(float x, float y)
	{
		// The bitmap is assumed to be centred at the smaller ratio; the margin is subtracted on
		// each axis before dividing by that scale. Example: a 1920x1080 view and a 640x480 image
		// give ratios 3 and 2.25, a horizontal margin of 240, and a touch at (1200,540) maps to
		// (426,240). Touches in a margin give negative or zero coordinates, because the cast
		// truncates toward zero.
		viewWidth = imageView.getWidth();
		viewHeight = imageView.getHeight();
		float scaleWidth = viewWidth / imageWidth;
		float scaleHeight = viewHeight / imageHeight;
		if (scaleWidth < scaleHeight)
		{
			viewScale = scaleWidth;
			float fx = (x - (viewWidth - imageWidth * viewScale) / 2 ) /viewScale;
			float fy = (y - (viewHeight - imageHeight * viewScale) / 2) / viewScale;
			return new Point((int)fx, (int)fy);
		}
		else
		{
			viewScale = scaleHeight;
			float fx = (x - (viewWidth - imageWidth * viewScale) / 2 ) /viewScale;
			float fy = (y - (viewHeight - imageHeight * viewScale) / 2) / viewScale;
			return new Point((int)fx, (int)fy);
		}
	}

	// center of the circle through three points
	public final Point circumcenter(Point a, Point b, Point c)
	{

		float ax = a.x;
		float ay = a.y;
		float bx = b.x;
		float by = b.y;
		float cx = c.x;
		float cy = c.y;

		// Each perpendicular bisector gives one linear equation, x*px + y*py = e for a and b and
		// f*px + g*py = h for c and b, and Cramer's rule with determinant i solves them. Example:
		// (10,20), (20,10) and (30,20) give i = -200 and centre (20,20).
		float x = ax - bx;
		float y = ay - by;
		float e = (float) (Math.pow(ax, 2.0) - Math.pow(bx, 2.0)
				+ Math.pow(ay, 2.0) - Math.pow(by, 2.0)) / 2f;
		float f = cx - bx;
		float g = cy - by;
		float h = (float) (Math.pow(cx, 2.0) - Math.pow(bx, 2.0)
				+ Math.pow(cy, 2.0) - Math.pow(by, 2.0)) / 2f;
		float i = x * g - f * y;

		float px = 0.0f;
		float py = 0.0f;

		// Collinear points make the determinant 0; the first point is then returned as the centre,
		// giving radius 0.
		if (i == 0f)
		{
			px = ax;
			py = ay;
		}
		else
		{
			py = (x * h - f * e) / i;
			px = (g * e - y * h) / i;
		}
		return new Point((int) (px + 0.5), (int) (py + 0.5)); // round to the nearest int
	}

	// Calculate the angle between two lines
	public float angleBetween(int x11, int y11, int x12, int y12, int x21,
			int y21, int x22, int y22)
	{

		float x11a = x11;
		float x12a = x12;
		float x21a = x21;
		float x22a = x22;

		float y11a = y11;
		float y12a = y12;
		float y21a = y21;
		float y22a = y22;

		// A2 and B2 are the x extents, and C2 and D2 the y extents, of the two segments. The
		// branches below find the intersection from the slopes and treat a zero x extent as a
		// vertical line.
		float A2 = (x12a - x11a);
		float B2 = (x22a - x21a);
		float C2 = (y12a - y11a);
		float D2 = (y22a - y21a);
		float ix = 0.0f, iy = 0.0f;

		if (A2 != 0 && B2 != 0)
		{
			float L2 = D2 / B2;
			float L1 = C2 / A2;

			// Equal slopes mean parallel lines with no intersection. The result is then 180 when
			// both segments run the same way, as with the vertex between the two ends, else 0.
			if (L2 == L1)
			{
				if (A2 * B2 > 0)
				{
					return 180;
				}
				return 0;
			}
			// intersection of the two lines
			ix = (x22a * L2 - y22a - x12a * L1 + y12a) / (L2 - L1);
			iy = L1 * (ix - x12a) + y12a;
		}
		else if (A2 == 0 && B2 != 0)
		{
			// If only the first line is vertical, the intersection lies on it at its x, at that x
			// along the second line.
			float L2 = D2 / B2;
			ix = x11a;
			iy = L2 * (x11a - x22a) + y22a;
		}
		else if (A2 != 0 && B2 == 0)
		{
			// If only the second line is vertical, the same applies with the roles swapped.
			float L1 = C2 / A2;
			ix = x21a;
			iy = L1 * (x21a - x12a) + y12a;
		}
		else if (A2 == 0 && B2 == 0)
		{
			// If both lines are vertical, the sign of the y extents chooses between 180 and 0, as
			// with equal slopes above.
			if (C2 * D2 > 0)
			{
				return 180;
			}
			return 0;
		}

		// use the end point of each line farther from the intersection
		double dist1 = (ix - x11a) * (ix - x11a) + (iy - y11a) * (iy - y11a);
		double dist2 = (ix - x12a) * (ix - x12a) + (iy - y12a) * (iy - y12a);

		// On a tie the second end point is used.
		if (!(dist1 > dist2))
		{
			x11a = x12a;
			y11a = y12a;
		}
		double dist3 = (ix - x21a) * (ix - x21a) + (iy - y21a) * (iy - y21a);
		double dist4 = (ix - x22a) * (ix - x22a) + (iy - y22a) * (iy - y22a);

		if (!(dist3 > dist4))
		{
			x21a = x22a;
			y21a = y22a;
		}

		float dx21 = x11a - ix;
		float dx31 = x21a - ix;
		float dy21 = y11a - iy;
		float dy31 = y21a - iy;
		float m12 = (float) Math.sqrt(dx21 * dx21 + dy21 * dy21);
		float m13 = (float) Math.sqrt(dx31 * dx31 + dy31 * dy31);
		// acos yields 0 to 180 degrees, the unsigned angle between the rays. Example: (10,10),
		// (20,10), (20,30) make the second line vertical and the intersection (20,10); the vectors
		// are (-10,0) and (0,20), and their dot product of 0 gives 90.
		double theta = Math
				.acos((dx21 * dx31 + dy21 * dy31) / (m12 * m13));
		return (float) (theta * 180 / Math.PI);
	}

	//装配图标和文字
	private SimpleAdapter createMenuAdapter(String name[], int[] icon)
	{
		// Each map pairs an icon and a name by index under the keys SimpleAdapter binds to
		// item_image and item_text. The loop runs over the names, so icon needs at least as many
		// entries.
		ArrayList<HashMap<String, Object>> data = new ArrayList<>();
		for (int i = 0; i < name.length; i++)
		{
			HashMap<String, Object> map = new HashMap<>();
			map.put("itemImage", icon[i]);
			map.put("itemText", name[i]);
			data.add(map);
		}

		return new SimpleAdapter(this, data,
				R.layout.item_menu, new String[] { "itemImage", "itemText" },
				new int[] { R.id.item_image, R.id.item_text });
	}

	// app files directory on newer systems, otherwise the storage root above "/Android"
	String getSaveDirectory() {
		// Above API level Q the app's external files directory is returned as is. Otherwise the
		// loop climbs parents until a path without /Android appears; for example
		// .../emulated/0/Android/data/<package>/files climbs to .../emulated/0.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
			return Objects.requireNonNull(getExternalFilesDir(null)).getAbsolutePath();
		}
		else {
			File dir = getExternalFilesDir(null);
			while (true) {
				assert dir != null;
				dir = dir.getParentFile();
				if (dir != null && !dir.getAbsolutePath().contains("/Android"))
					break;
			}
			assert dir != null;
			return dir.getAbsolutePath();
		}
	}
}
