/*
 * Edits measurement display settings (unit, decimal places, line colour, font size and line size)
 * and, when opened for a live camera, the camera's resolution and frame-rate choices. onCreate
 * seeds the display fields from intent extras and stores each radio change in shared preferences.
 * If the intent carries camera page text, applyCameraSettings parses it to fill the resolution and
 * fps options and two control values, and attaches the restore, internet and default button
 * listeners. A camera choice sets requestType and related fields, shows a progress dialog and runs
 * CameraRequestTask, which sends an authenticated GET with OkHttp. Each response or failure posts
 * pollRunnable after delayMillis to close that dialog.
 */
package com.norvitro.micfiplusv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

public class SettingActivity extends Activity {
    /**
     * Holds the most recent dialog made by showProgress(true); showProgress(false) dismisses
     * whichever dialog is stored here.
     */
    private ProgressDialog progressDialog;
    public Button restoreButton;
	public Button internetButton;
	public Button defaultButton;
    public Button okButton;

    /**
     * Six resolution slots, filled in order by applyCameraSettings and hidden in onCreate until a
     * qualifying camera entry gives them a label.
     */
    private RadioButton resolutionRadio1 = null;
    private RadioButton resolutionRadio2 = null;
    private RadioButton resolutionRadio3 = null;
    private RadioButton resolutionRadio4 = null;
    private RadioButton resolutionRadio5 = null;
    private RadioButton resolutionRadio6 = null;
    /**
     * Six frame-rate slots labelled 30, 25, 20, 15, 10 and 5 fps; applyCameraSettings shows one
     * slot per visible resolution slot.
     */
    private RadioButton fpsRadio1 = null;
    private RadioButton fpsRadio2 = null;
    private RadioButton fpsRadio3 = null;
    private RadioButton fpsRadio4 = null;
    private RadioButton fpsRadio5 = null;
    private RadioButton fpsRadio6 = null;
    /**
     * Map to 2, 3, 4 and 5 decimal places in onCreate; the listener maps them back from their
     * label text.
     */
    private RadioButton decimalRadio1 = null;
    private RadioButton decimalRadio2 = null;
    private RadioButton decimalRadio3 = null;
    private RadioButton decimalRadio4 = null;
    /**
     * Checked in onCreate when the incoming colour is exactly red, green or blue, in that order.
     */
    private RadioButton colorRadio1 = null;
    private RadioButton colorRadio2 = null;
    private RadioButton colorRadio3 = null;
    /**
     * Checked in onCreate for the unit strings "um", "mm", "mil" and "inch", in that order.
     */
    private RadioButton unitRadio1 = null;
    private RadioButton unitRadio2 = null;
    private RadioButton unitRadio3 = null;
    private RadioButton unitRadio4 = null;
    private EditText lineSizeEdit = null;
    private EditText fontSizeEdit = null;
    /**
     * Index into cameraList of the chosen camera entry; sent as video_idx and video_idx_sel in the
     * resolution and frame-rate commands.
     */
    private int cameraIndex = 0;
    /**
     * Starts as the rate parsed from the camera page, then becomes the number taken from a tapped
     * fps label.
     */
    private int frameRate = 0;
    /**
     * Camera entries split on '#'; each is comma-separated, and entries containing ",1," are read
     * with width in field 2 and height in field 3.
     */
    private String[] cameraList;
    /**
     * Written to preferences as 0 by the default button.
     */
    private int snapshotFlag = 0;

    /**
     * Ids and values of the first two objects in the page's bracketed control list; the default
     * button sends both pairs back as commands.
     */
    private int firstCtrlId = 0;
    private int firstCtrlValue = 0;
    private int secondCtrlId = 0;
    private int secondCtrlValue = 0;

    /**
     * Current display settings, replaced in onCreate by intent extras whose names match the
     * preference keys used when saving.
     */
    public String unit = "mm";
    public int decimalPlaces = 2;
    public int lineColor = Color.RED;        //line color
    public int fontSize = 25;         //font size
    public int lineSize = 2;           //line size
    /**
     * Set from the "WiFiORIMAGE" extra; it decides whether camera settings are parsed and which
     * class the result intent names.
     */
    public boolean fromWifi = false;
    SharedPreferences prefs = null;
    /**
     * Selects the command sendRequest builds: 1 for resolution, 2 for frame rate, 4 for the two
     * control commands.
     */
    int requestType = 0;
    /**
     * When true, sendRequest sends both control commands instead of a single one; it is reset to
     * false after they are queued.
     */
    boolean multiCommand = false;
    /**
     * Delay before pollRunnable closes the progress dialog, counted from each response or failure
     * and from the default button tap.
     */
    int delayMillis = 8000;
    /**
     * Returned to the caller as IMG_WIDTH and IMG_HEIGHT when fromWifi is true; a tapped
     * resolution label replaces them.
     */
    public int imageWidth = 640;
    public int imageHeight = 480;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * OkHttp callback threads run back on the main thread.
     */
    final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call and the flags come
        // first.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        setContentView(R.layout.activity_setting);

        // Private preference file that holds the settings under the same keys that onCreate reads
        // as intent extras.
        this.prefs = getSharedPreferences("HiviewPlus3Preferences", Context.MODE_PRIVATE);

        this.restoreButton = findViewById(R.id.RestoreButton);
        this.internetButton = findViewById(R.id.InternetButton);
        this.defaultButton = findViewById(R.id.DefaultButton);
        this.okButton = findViewById(R.id.OKButton);

        // Each camera slot is hidden until applyCameraSettings assigns it a label and makes it
        // visible.
        resolutionRadio1 = (RadioButton)findViewById(R.id.resolutionradio1);
        resolutionRadio1.setVisibility(View.INVISIBLE);
        resolutionRadio2 = (RadioButton)findViewById(R.id.resolutionradio2);
        resolutionRadio2.setVisibility(View.INVISIBLE);
        resolutionRadio3 = (RadioButton)findViewById(R.id.resolutionradio3);
        resolutionRadio3.setVisibility(View.INVISIBLE);
        resolutionRadio4 = (RadioButton)findViewById(R.id.resolutionradio4);
        resolutionRadio4.setVisibility(View.INVISIBLE);
        resolutionRadio5 = (RadioButton)findViewById(R.id.resolutionradio5);
        resolutionRadio5.setVisibility(View.INVISIBLE);
        resolutionRadio6 = (RadioButton)findViewById(R.id.resolutionradio6);
        resolutionRadio6.setVisibility(View.INVISIBLE);
        fpsRadio1 = (RadioButton)findViewById(R.id.fpsradio1);
        fpsRadio1.setVisibility(View.INVISIBLE);
        fpsRadio2 = (RadioButton)findViewById(R.id.fpsradio2);
        fpsRadio2.setVisibility(View.INVISIBLE);
        fpsRadio3 = (RadioButton)findViewById(R.id.fpsradio3);
        fpsRadio3.setVisibility(View.INVISIBLE);
        fpsRadio4 = (RadioButton)findViewById(R.id.fpsradio4);
        fpsRadio4.setVisibility(View.INVISIBLE);
        fpsRadio5 = (RadioButton)findViewById(R.id.fpsradio5);
        fpsRadio5.setVisibility(View.INVISIBLE);
        fpsRadio6 = (RadioButton)findViewById(R.id.fpsradio6);
        fpsRadio6.setVisibility(View.INVISIBLE);

        unitRadio1 = (RadioButton)findViewById(R.id.unitradio1);
        unitRadio2 = (RadioButton)findViewById(R.id.unitradio2);
        unitRadio3 = (RadioButton)findViewById(R.id.unitradio3);
        unitRadio4 = (RadioButton)findViewById(R.id.unitradio4);

        decimalRadio1 = (RadioButton)findViewById(R.id.decimalradio1);
        decimalRadio2 = (RadioButton)findViewById(R.id.decimalradio2);
        decimalRadio3 = (RadioButton)findViewById(R.id.decimalradio3);
        decimalRadio4 = (RadioButton)findViewById(R.id.decimalradio4);

        colorRadio1 = (RadioButton)findViewById(R.id.colorradio1);
        colorRadio2 = (RadioButton)findViewById(R.id.colorradio2);
        colorRadio3 = (RadioButton)findViewById(R.id.colorradio3);

        //LINE SIZE EDIT
        lineSizeEdit = (EditText)findViewById(R.id.line_edit_size);
        // Keeps lineSize in step with the text box as the user types.
        lineSizeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the field itself, which holds the same text as s at this point.
                String str = lineSizeEdit.getText().toString();
                // Cleared text keeps the previous lineSize; any other text goes to
                // Integer.parseInt, which throws NumberFormatException if it is not a decimal
                // integer.
                if (str==null || str.length()==0) {
                    return;
                }
                lineSize = Integer.parseInt(str);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //FONT SIZE EDIT
        fontSizeEdit = (EditText)findViewById(R.id.font_edit_size);
        // Keeps fontSize in step with the text box, with the same empty-text rule as the line size
        // box.
        fontSizeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = fontSizeEdit.getText().toString();
                if (str==null || str.length()==0) {
                    return;
                }
                fontSize = Integer.parseInt(str);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Camera settings are parsed first, so the camera controls and their listeners exist
        // before the display extras are applied below.
        Intent intent = getIntent();
        fromWifi = intent.getBooleanExtra("WiFiORIMAGE", false);
        if (fromWifi==true) {
            String res = intent.getStringExtra("SettingContent");
            applyCameraSettings(res);
        }
        // The defaults 2 and 25 match the field initialisers. setText also triggers the watcher,
        // which parses the same value back.
        lineSize = intent.getIntExtra("currentlinesize", 2);
        lineSizeEdit.setText(Integer.toString(lineSize));
        fontSize = intent.getIntExtra("currentfontsize", 25);
        fontSizeEdit.setText(Integer.toString(fontSize));
        // A missing extra falls back to "mm". A string outside the four known units is kept, but
        // no unit radio is checked.
        unit = intent.getStringExtra("currentunit");
        if (unit==null) unit = "mm";
        if (unit.equals("um")) {
            unitRadio1.setChecked(true);
        } else if (unit.equals("mm")) {
            unitRadio2.setChecked(true);
        } else if (unit.equals("mil")) {
            unitRadio3.setChecked(true);
        } else if (unit.equals("inch")) {
            unitRadio4.setChecked(true);
        }
        // A value other than 2 to 5 is kept in decimalPlaces, but no decimal radio is checked.
        decimalPlaces = intent.getIntExtra("currentdecimal", 2);
        if (decimalPlaces==2) {
            decimalRadio1.setChecked(true);
        } else if (decimalPlaces==3) {
            decimalRadio2.setChecked(true);
        } else if (decimalPlaces==4) {
            decimalRadio3.setChecked(true);
        } else if (decimalPlaces==5) {
            decimalRadio4.setChecked(true);
        }
        // A colour other than exact red, green or blue leaves every colour radio unchecked.
        lineColor = intent.getIntExtra("currentcolor", Color.RED);
        if (lineColor==Color.RED) {        //line color
            colorRadio1.setChecked(true);
        } else if (lineColor==Color.GREEN) {
            colorRadio2.setChecked(true);
        } else if (lineColor==Color.BLUE) {
            colorRadio3.setChecked(true);
        }

        // Without camera data the camera controls are disabled. The three buttons are also
        // disabled, and their listeners are only attached in applyCameraSettings.
        if (fromWifi==false) {
            resolutionRadio1.setEnabled(false);
            resolutionRadio2.setEnabled(false);
            resolutionRadio3.setEnabled(false);
            resolutionRadio4.setEnabled(false);
            resolutionRadio5.setEnabled(false);
            resolutionRadio6.setEnabled(false);
            fpsRadio1.setEnabled(false);
            fpsRadio2.setEnabled(false);
            fpsRadio3.setEnabled(false);
            fpsRadio4.setEnabled(false);
            fpsRadio5.setEnabled(false);
            fpsRadio6.setEnabled(false);
            restoreButton.setEnabled(false);
            internetButton.setEnabled(false);
            defaultButton.setEnabled(false);
        }

        // Only the two sizes are saved here, because unit, decimals and colour are saved as soon
        // as their radios change.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor e = prefs.edit();
                e.putInt("currentfontsize", fontSize);
                e.putInt("currentlinesize", lineSize);
                e.apply();

                Intent intent;
                // setResult only hands this intent back to the caller; the class set on it starts
                // nothing. Only the camera case adds the image size.
                if (fromWifi==true) {
                    intent = new Intent(SettingActivity.this, MjpegActivity.class);
                    intent.putExtra("IMG_WIDTH", imageWidth);
                    intent.putExtra("IMG_HEIGHT", imageHeight);
                } else {
                    intent = new Intent(SettingActivity.this, MeasureActivity.class);
                }
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.unitradiogroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            //点击RadioButton时，执行此方法
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // All three display radio groups use the same pattern: they look up the checked
                // button by id and act only on user taps.
                RadioButton radioButton = (RadioButton) findViewById(checkedId);
                // setChecked calls, such as the ones in the default button listener, also fire
                // this listener, and isPressed filters them out.
                if (!radioButton.isPressed()) return;  // handle event from user interaction
                // The unit is stored as the label text, so the labels must equal the strings
                // compared in onCreate for the matching radio to be checked next time.
                unit = radioButton.getText().toString();

                SharedPreferences.Editor e = prefs.edit();
                e.putString("currentunit", unit);
                e.apply();
            }
        });

        radioGroup = (RadioGroup) findViewById(R.id.decimalradiogroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            //点击RadioButton时，执行此方法
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton radioButton = (RadioButton) findViewById(checkedId);
                if (!radioButton.isPressed()) return;  // handle event from user interaction
                // Maps the label to a digit count: "0.000" gives 3, "0.0000" gives 4, "0.00000"
                // gives 5, and any other label gives 2.
                String decimalStr = radioButton.getText().toString();
                if (decimalStr.equals("0.000")) {
                    decimalPlaces = 3;
                } else if (decimalStr.equals("0.0000")) {
                    decimalPlaces = 4;
                } else if (decimalStr.equals("0.00000")) {
                    decimalPlaces = 5;
                } else {
                    decimalPlaces = 2;
                }

                SharedPreferences.Editor e = prefs.edit();
                e.putInt("currentdecimal", decimalPlaces);
                e.apply();
            }
        });

        radioGroup = (RadioGroup) findViewById(R.id.colorradiogroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            //点击RadioButton时，执行此方法
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton radioButton = (RadioButton) findViewById(checkedId);
                if (!radioButton.isPressed()) return;  // handle event from user interaction
                // "Red" gives red, "Green" gives green, and any other label gives blue.
                String colorStr = radioButton.getText().toString();
                if (colorStr.equals("Red")) {        //line color
                    lineColor = Color.RED;
                } else if (colorStr.equals("Green")) {
                    lineColor = Color.GREEN;
                } else {
                    lineColor = Color.BLUE;
                }

                SharedPreferences.Editor e = prefs.edit();
                e.putInt("currentcolor", lineColor);
                e.apply();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem menuItem) {
        // The up button returns the launching intent unchanged with RESULT_OK, then still passes
        // the event to the superclass.
        if (menuItem.getItemId() == android.R.id.home) {
            setResult(RESULT_OK, getIntent());
            finish();
        }
        return super.onMenuItemSelected(featureId, menuItem);
    }

    /**
     * Parses camera page text into resolution and fps options, two control id/value pairs and the
     * current selections, and wires the camera buttons. If a marker it searches for is absent,
     * indexOf returns -1 and substring or parseInt throws.
     */
    public void applyCameraSettings(String res) {
        String videoStart = "var cameraList = ";
        String videoEnd = "var ctrlList";
        // Takes the text from "var cameraList = " up to "var ctrlList" and strips every space.
        // Splitting on ';' must then give the camera list, width and height as the first three
        // statements.
        String cameraSection = res.substring(res.indexOf(videoStart), res.indexOf(videoEnd));
        cameraSection = cameraSection.replace(" ", "");
        String[] statements = cameraSection.split(";");
        for (int i = 0; i < 3; i++) {
            // Keeps the text between the first and last double quote of each statement; for
            // example, x="640" becomes 640.
            int start = statements[i].indexOf("\"");
            int end = statements[i].lastIndexOf("\"");
            statements[i] = statements[i].substring(start+1, end);
        }
        cameraList = statements[0].split("#");
        int videoWidth = Integer.parseInt(statements[1]);
        int videoHeight = Integer.parseInt(statements[2]);

        //find resolutions
        int validCnt = 0;
        for (String cameraItem : cameraList)  {
            // An entry qualifies only if it contains ",1," and its width field is between 320 and
            // 1280 inclusive; a width of 1920, for instance, is skipped.
            if (cameraItem.contains(",1,")) {
                String[] oneCamera = cameraItem.split(",");
                if (Integer.parseInt(oneCamera[2])>1280 || Integer.parseInt(oneCamera[2])<320) continue;
                // Qualifying entries fill the slots in list order. After six, none of the branches
                // match, so later entries are dropped and validCnt stays at 6.
                if (validCnt==0) {
                    resolutionRadio1.setVisibility(View.VISIBLE);
                    // The label has the form "640X480", and the resolution listener splits it on
                    // "X" to recover both numbers.
                    resolutionRadio1.setText(oneCamera[2] +"X"+ oneCamera[3]);
                    validCnt++;
                } else if (validCnt==1) {
                    resolutionRadio2.setText(oneCamera[2] +"X"+ oneCamera[3]);
                    resolutionRadio2.setVisibility(View.VISIBLE);
                    validCnt++;
                } else if (validCnt==2) {
                    resolutionRadio3.setText(oneCamera[2] +"X"+ oneCamera[3]);
                    resolutionRadio3.setVisibility(View.VISIBLE);
                    validCnt++;
                } else if (validCnt==3) {
                    resolutionRadio4.setText(oneCamera[2] +"X"+ oneCamera[3]);
                    resolutionRadio4.setVisibility(View.VISIBLE);
                    validCnt++;
                } else if (validCnt==4) {
                    resolutionRadio5.setText(oneCamera[2] +"X"+ oneCamera[3]);
                    resolutionRadio5.setVisibility(View.VISIBLE);
                    validCnt++;
                } else if (validCnt==5) {
                    resolutionRadio6.setText(oneCamera[2] +"X"+ oneCamera[3]);
                    resolutionRadio6.setVisibility(View.VISIBLE);
                    validCnt++;
                }
            }
        }

        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.resolutionradiogroup);
        // Resolution taps show the progress dialog, then send a video index command for the
        // matching camera entry.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            //点击RadioButton时，执行此方法
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton radioButton = (RadioButton) findViewById(checkedId);
                if (!radioButton.isPressed()) return;  // handle event from user interaction
                // The listener already runs on the UI thread, so runOnUiThread shows the dialog at
                // once, before the request starts.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(true);
                    }
                });

                String resolutionStr = radioButton.getText().toString();
                String[] shortText = resolutionStr.split("X");
                // The loop does not stop at a match, so each entry containing both numbers as
                // substrings sets the fields and starts its own task.
                for (int iCamera = 0; iCamera < cameraList.length; iCamera++) {
                    if (cameraList[iCamera].contains(",1,")) {
                        if (cameraList[iCamera].contains(shortText[0]) && cameraList[iCamera].contains(shortText[1])) {
                            imageWidth = Integer.parseInt(shortText[0]);
                            imageHeight = Integer.parseInt(shortText[1]);
                            cameraIndex = iCamera;
                            requestType = 1;
                            multiCommand = false;
                            // The task builds its URL from the fields, not from this argument,
                            // reading them when the background work runs.
                            new CameraRequestTask().execute(new String[]{"http://10.10.1.1:8899"});
                        }
                    }
                }
            }
        });

        //find framerates
        String frameSection = res.substring(res.indexOf("var video_frame_save"), res.indexOf("var only_stream"));
        // The current frame rate is the quoted text between "var video_frame_save" and "var
        // only_stream".
        String str = frameSection.substring(frameSection.indexOf("\"")+1, frameSection.lastIndexOf("\""));
        frameRate = Integer.parseInt(str);
        // One fps option is shown per accepted resolution; with three resolutions, 30, 25 and 20
        // fps appear. The labels are fixed and not read from the page.
        for (int i = 0; i<validCnt; i++) {
            if (i==0) {
                fpsRadio1.setText("30 fps");
                fpsRadio1.setVisibility(View.VISIBLE);
            } else if (i==1) {
                fpsRadio2.setText("25 fps");
                fpsRadio2.setVisibility(View.VISIBLE);
            } else if (i==2) {
                fpsRadio3.setText("20 fps");
                fpsRadio3.setVisibility(View.VISIBLE);
            } else if (i==3) {
                fpsRadio4.setText("15 fps");
                fpsRadio4.setVisibility(View.VISIBLE);
            } else if (i==4) {
                fpsRadio5.setText("10 fps");
                fpsRadio5.setVisibility(View.VISIBLE);
            } else if (i==5) {
                fpsRadio6.setText("5 fps");
                fpsRadio6.setVisibility(View.VISIBLE);
            }
        }

        radioGroup = (RadioGroup) findViewById(R.id.rateradiogroup);
        // Frame-rate taps send a frame command that uses the chosen rate and the current
        // cameraIndex.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            //点击RadioButton时，执行此方法
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton radioButton = (RadioButton) findViewById(checkedId);
                if (!radioButton.isPressed()) return;  // handle event from user interaction
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(true);
                    }
                });
                String frameStr = radioButton.getText().toString();
                // A label such as "25 fps" splits on the space, giving 25.
                String[] shortText = frameStr.split(" ");
                frameRate = Integer.parseInt(shortText[0]);
                requestType = 2;
                multiCommand = false;
                new CameraRequestTask().execute(new String[]{"http://10.10.1.1:8899"});
            }
        });

        // Control data is read from between the first '[' and the first ']' of the whole text. The
        // first object lies between the first '{' and '}' of that section.
        String ctrlSection = res.substring(res.indexOf("[")+1, res.indexOf("]"));
        int indexStart = ctrlSection.indexOf("{");
        int indexEnd = ctrlSection.indexOf("}");
        String ctrlObject = ctrlSection.substring(indexStart+1, indexEnd);
        String[] ctrlFields = ctrlObject.split(",");
        String[] keyValue;
        // Field 1 holds the id and field 6 the value. Unlike the camera section, this text keeps
        // its spaces: after the ':' split, the part ` "12"` drops its first two characters and its
        // last one, giving 12.
        keyValue = ctrlFields[1].split(":");
        firstCtrlId = Integer.parseInt(keyValue[1].substring(2, keyValue[1].length()-1));
        keyValue = ctrlFields[6].split(":");
        firstCtrlValue = Integer.parseInt(keyValue[1].substring(2, keyValue[1].length()-1));

        // The second object is the next '{'...'}' pair after the first object, and its fields are
        // read the same way.
        indexStart = ctrlSection.indexOf("{", indexEnd);
        indexEnd = ctrlSection.indexOf("}", indexEnd+1);
        ctrlObject = ctrlSection.substring(indexStart+1, indexEnd);
        ctrlFields = ctrlObject.split(",");
        keyValue = ctrlFields[1].split(":");
        secondCtrlId = Integer.parseInt(keyValue[1].substring(2, keyValue[1].length()-1));
        keyValue = ctrlFields[6].split(":");
        secondCtrlValue = Integer.parseInt(keyValue[1].substring(2, keyValue[1].length()-1));

        //recovery setting
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restore copies these three folders from the storage root into matching folders
                // under the app's external files directory.
                String storageImagePath = getStorageRoot()+"/MicFiImage/";
                String appImagePath = getAppExternalDir()+"/MicFiImage/";
                String storageSavedPath = getStorageRoot()+"/MicFiSavedPath/";
                String appSavedPath = getAppExternalDir()+"/MicFiSavedPath/";
                String storageVideoPath = getStorageRoot()+"/MicFiVideo/";
                String appVideoPath = getAppExternalDir()+"/MicFiVideo/";

                File fileImage = new File(storageImagePath);
                File fileSaved = new File(storageSavedPath);
                File fileVideo = new File(storageVideoPath);
                // Restore stops with a message unless all three source folders exist.
                if (!fileImage.exists() || !fileSaved.exists() || !fileVideo.exists()) {
                    Toast.makeText(SettingActivity.this, "Recovery cannot be completed without data.", Toast.LENGTH_LONG).show();
                    return;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(true);
                    }
                });

                // Copying runs on a new thread. A file that fails is printed and skipped, and the
                // loop goes on.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        //Image
                        File imageSaved = new File(appImagePath);
                        if (!imageSaved.exists()) {
                            imageSaved.mkdirs();
                        }
                        // Top-level files are copied directly into the target folder; folders are
                        // copied recursively through copyDirectory.
                        File[] imageFile = new File(storageImagePath).listFiles();
                        for (int i = 0; i < imageFile.length; i++) {
                            if (imageFile[i].isFile()) {
                                try {
                                    copyFile(imageFile[i], new File(appImagePath + imageFile[i].getName()));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (imageFile[i].isDirectory()) {//检查此路径名的文件是否是一个目录(文件夹)
                                String sourceDir = storageImagePath + File.separator + imageFile[i].getName();
                                String targetDir = appImagePath + File.separator + imageFile[i].getName();
                                try {
                                    copyDirectory(sourceDir, targetDir);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        //Saved
                        File savedFile = new File(appSavedPath);
                        if (!savedFile.exists()) {
                            savedFile.mkdirs();
                        }
                        File[] savingFile = new File(storageSavedPath).listFiles();
                        for (int i = 0; i < savingFile.length; i++) {
                            if (savingFile[i].isFile()) {
                                try {
                                    copyFile(savingFile[i], new File(appSavedPath + savingFile[i].getName()));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (savingFile[i].isDirectory()) {//检查此路径名的文件是否是一个目录(文件夹)
                                String sourceDir = storageSavedPath + File.separator + savingFile[i].getName();
                                String targetDir = appSavedPath + File.separator + savingFile[i].getName();
                                try {
                                    copyDirectory(sourceDir, targetDir);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        //video
                        File videoFile = new File(appVideoPath);
                        if (!videoFile.exists()) {
                            videoFile.mkdirs();
                        }
                        File[] videoingFile = new File(storageVideoPath).listFiles();
                        for (int i = 0; i < videoingFile.length; i++) {
                            if (videoingFile[i].isFile()) {
                                try {
                                    copyFile(videoingFile[i], new File(appVideoPath + videoingFile[i].getName()));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (videoingFile[i].isDirectory()) {//检查此路径名的文件是否是一个目录(文件夹)
                                String sourceDir = storageVideoPath + File.separator + videoingFile[i].getName();
                                String targetDir = appVideoPath + File.separator + videoingFile[i].getName();
                                try {
                                    copyDirectory(sourceDir, targetDir);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // The dialog is dismissed and the message shown on the UI thread once all
                        // three folders have been processed.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showProgress(false);
                                Toast.makeText(SettingActivity.this, "Recovery complete", Toast.LENGTH_LONG).show();
                            }
                        });
                    };
                }).start();
            }
        });

		// buttons for internet settings
        internetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the internet settings screen without waiting for a result.
                Intent intent = new Intent(SettingActivity.this, InternetActivity.class);
                startActivity(intent);
            }
        });

        //restore factory settings
        defaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the display settings to the same values the fields start with, saves
                // them, and then updates the widgets.
                SharedPreferences.Editor e = prefs.edit();
                snapshotFlag = 0;
                e.putInt("bSnapshot", snapshotFlag);
                decimalPlaces = 2;
                e.putInt("currentdecimal", decimalPlaces);
                lineColor = Color.RED;        //line color
                e.putInt("currentcolor", lineColor);
                fontSize = 25;         //font size
                e.putInt("currentfontsize", fontSize);
                lineSize = 2;           //line size
                e.putInt("currentlinesize", lineSize);
                unit = "mm";
                e.putString("currentunit", unit);
                e.apply();

                // These setChecked calls fire the radio listeners, which return early because no
                // button is pressed. setText fires the watchers, which parse the new values back
                // in.
                decimalRadio1.setChecked(true);
                colorRadio1.setChecked(true);
                fontSizeEdit.setText(Integer.toString(fontSize));
                lineSizeEdit.setText(Integer.toString(lineSize));
                unitRadio2.setChecked(true);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(true);
                    }
                });

                // Sends both control commands with the values read from the page. pollRunnable is
                // posted here and again after each of the two responses or failures.
                requestType = 4;
                multiCommand = true;
                new CameraRequestTask().execute(new String[]{"http://10.10.1.1:8899"});
                handler.postDelayed(pollRunnable, delayMillis);
            }
        });

        // Checks the resolution slot whose label contains both the page's width and height as
        // substrings. Hidden slots are tested with their layout text.
        for (int iSet = 0; iSet < 6; iSet++) {
            if (iSet==0 && resolutionRadio1!=null) {
                String resolutionStr = resolutionRadio1.getText().toString();
                if (resolutionStr.contains(String.valueOf(videoWidth)) && resolutionStr.contains(String.valueOf(videoHeight))) {
                    resolutionRadio1.setChecked(true);
                }
            }
            if (iSet==1 && resolutionRadio2!=null) {
                String resolutionStr = resolutionRadio2.getText().toString();
                if (resolutionStr.contains(String.valueOf(videoWidth)) && resolutionStr.contains(String.valueOf(videoHeight))) {
                    resolutionRadio2.setChecked(true);
                }
            }
            if (iSet==2 && resolutionRadio3!=null) {
                String resolutionStr = resolutionRadio3.getText().toString();
                if (resolutionStr.contains(String.valueOf(videoWidth)) && resolutionStr.contains(String.valueOf(videoHeight))) {
                    resolutionRadio3.setChecked(true);
                }
            }
            if (iSet==3 && resolutionRadio4!=null) {
                String resolutionStr = resolutionRadio4.getText().toString();
                if (resolutionStr.contains(String.valueOf(videoWidth)) && resolutionStr.contains(String.valueOf(videoHeight))) {
                    resolutionRadio4.setChecked(true);
                }
            }
            if (iSet==4 && resolutionRadio5!=null) {
                String resolutionStr = resolutionRadio5.getText().toString();
                if (resolutionStr.contains(String.valueOf(videoWidth)) && resolutionStr.contains(String.valueOf(videoHeight))) {
                    resolutionRadio5.setChecked(true);
                }
            }
            if (iSet==5 && resolutionRadio6!=null) {
                String resolutionStr = resolutionRadio6.getText().toString();
                if (resolutionStr.contains(String.valueOf(videoWidth)) && resolutionStr.contains(String.valueOf(videoHeight))) {
                    resolutionRadio6.setChecked(true);
                }
            }
        }
        // Unlike the tap listener, this loop stops at the first qualifying entry containing both
        // numbers.
        for (int iCamera = 0; iCamera < cameraList.length; iCamera++) {
            if (cameraList[iCamera].contains(",1,")) {
                if (cameraList[iCamera].contains(String.valueOf(videoWidth)) && cameraList[iCamera].contains(String.valueOf(videoHeight))) {
                    cameraIndex = iCamera;
                    break;
                }
            }
        }
        // Checks each fps slot whose label contains the current rate's digits. A rate of 5 matches
        // "25 fps", "15 fps" and "5 fps", and because checking a radio clears the others in its
        // group, the last match in slot order stays checked.
        for (int iSet = 0; iSet < 6; iSet++) {
            if (iSet==0 && fpsRadio1!=null) {
                String ctrateStr = fpsRadio1.getText().toString();
                if (ctrateStr.contains(String.valueOf(frameRate))) {
                    fpsRadio1.setChecked(true);
                }
            }
            if (iSet==1 && fpsRadio2!=null) {
                String ctrateStr = fpsRadio2.getText().toString();
                if (ctrateStr.contains(String.valueOf(frameRate))) {
                    fpsRadio2.setChecked(true);
                }
            }
            if (iSet==2 && fpsRadio3!=null) {
                String ctrateStr = fpsRadio3.getText().toString();
                if (ctrateStr.contains(String.valueOf(frameRate))) {
                    fpsRadio3.setChecked(true);
                }
            }
            if (iSet==3 && fpsRadio4!=null) {
                String ctrateStr = fpsRadio4.getText().toString();
                if (ctrateStr.contains(String.valueOf(frameRate))) {
                    fpsRadio4.setChecked(true);
                }
            }
            if (iSet==4 && fpsRadio5!=null) {
                String ctrateStr = fpsRadio5.getText().toString();
                if (ctrateStr.contains(String.valueOf(frameRate))) {
                    fpsRadio5.setChecked(true);
                }
            }
            if (iSet==5 && fpsRadio6!=null) {
                String ctrateStr = fpsRadio6.getText().toString();
                if (ctrateStr.contains(String.valueOf(frameRate))) {
                    fpsRadio6.setChecked(true);
                }
            }
        }
    }

    /**
     * Streams oldFile into newFile through a 5120-byte buffer, creating or overwriting newFile.
     * The finally block closes the streams even if a read or write throws.
     */
    public void copyFile(File oldFile, File newFile) throws IOException {
        FileInputStream fileInputStream = new FileInputStream(oldFile);
        BufferedInputStream in = new BufferedInputStream(fileInputStream);
        FileOutputStream fileOutputStream = new FileOutputStream(newFile);
        BufferedOutputStream out = new BufferedOutputStream(fileOutputStream);
        byte[] b = new byte[5120];
        int len;
        try {
            // read returns -1 at end of file, and each chunk writes only the len bytes actually
            // read.
            while ((len=in.read(b))!=-1){
                out.write(b, 0, len);
            }
            out.flush();
        } finally {
            in.close();
            out.close();
            fileOutputStream.close();
            fileInputStream.close();
        }
    }

    /**
     * Copies a folder tree. The target folder is created first so each file copy has a parent
     * folder, and every subfolder is handled by a recursive call with the same source and target
     * suffix.
     */
    public void copyDirectory(String sourceDir, String targetDir) throws IOException {
        // 新建目标目录
        (new File(targetDir)).mkdirs();
        // 获取源文件夹当前下的文件或目录
        File[] file = (new File(sourceDir)).listFiles();
        for (int i = 0; i < file.length; i++) {
            if (file[i].isFile()) {
                // 目标文件
                File targetFile = new File(new File(targetDir).getAbsolutePath() + File.separator + file[i].getName());
                copyFile(file[i], targetFile);
            }
            if (file[i].isDirectory()) {
                // 准备复制的源文件夹
                String dir1 = sourceDir + "/" + file[i].getName();
                // 准备复制的目标文件夹
                String dir2 = targetDir + "/" + file[i].getName();
                copyDirectory(dir1, dir2);
            }
        }
    }

    //获取根目录
    String getStorageRoot() {
        // Climbs from the app's external files folder until the path no longer contains
        // "/Android". For example, /storage/emulated/0/Android/data/app/files climbs four levels
        // to /storage/emulated/0.
        File externalFileDir = getExternalFilesDir(null);
        do {
            externalFileDir = Objects.requireNonNull(externalFileDir).getParentFile();
        } while (Objects.requireNonNull(externalFileDir).getAbsolutePath().contains("/Android"));
        return Objects.requireNonNull(externalFileDir).getAbsolutePath();
    }

    //保存位置
    String getAppExternalDir() {
        // Target root for restore copies; the folder names are appended by the caller.
        return Objects.requireNonNull(getExternalFilesDir(null)).getAbsolutePath();
    }

    /**
     * Showing creates an indeterminate dialog and must happen on the UI thread. Hiding posts the
     * dismiss to the UI thread, so pollRunnable and worker code can call it.
     */
    private void showProgress(final boolean show) {
        if (show) {
            progressDialog = ProgressDialog.show(this, "Processing", "Please wait...", true);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                }
            });
        }
    }

    /**
     * Sends the command chosen by requestType off the UI thread. The OkHttp calls are queued and
     * finish later on their own threads.
     */
    @SuppressLint("StaticFieldLeak")
    public class CameraRequestTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object... params) {
            // sendRequest always returns null, so onPostExecute passes null to handleResponse,
            // which does nothing.
            return sendRequest((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResponse((MjpegFrameReader) result);
        }

        protected MjpegFrameReader sendRequest(String... param) {
            String commandStr = null;

            // A resolution command always sets the frame rate to 30. A frame command sends an
            // empty video_idx but keeps cameraIndex in video_idx_sel.
            if (requestType == 1) {
                commandStr = "http://10.10.1.1/apply.cgi?submit_button=wizardvideo&video_idx=" + Integer.toString(cameraIndex) + "&video_frame=30&action=video_idx&video_idx_sel=" + Integer.toString(cameraIndex) + "&video_frame_sel=30";
            } else if (requestType == 2) {
                commandStr = "http://10.10.1.1/apply.cgi?submit_button=wizardvideo&video_idx=&video_frame=" + Integer.toString(frameRate) + "&action=video_frame&video_idx_sel=" + Integer.toString(cameraIndex) + "&video_frame_sel=" + Integer.toString(frameRate);
            } else if (requestType == 4) {
                // Type 4 sets multiCommand itself, so the two control commands are sent even if
                // the caller left the flag false.
                multiCommand = true;
            }
            if (multiCommand) {
                // Sends the first control pair and then the second, each as its own request.
                for (int iCommand = 0; iCommand < 2; iCommand++) {
                    if (iCommand == 0) {
                        commandStr = "http://10.10.1.1:8899/?action=command&dest=0&plugin=0&id=" + Integer.toString(firstCtrlId) + "&group=01&value=" + Integer.toString(firstCtrlValue);
                    } else if (iCommand == 1) {
                        commandStr = "http://10.10.1.1:8899/?action=command&dest=0&plugin=0&id=" + Integer.toString(secondCtrlId) + "&group=01&value=" + Integer.toString(secondCtrlValue);
                    }
                    String user = "admin";
                    String password = "admin";
                    // Each request carries an HTTP Basic Authorization header built by
                    // Credentials.basic.
                    String credential = Credentials.basic(user, password);
                    Request request = new Request.Builder()
                            .header("Authorization", credential)
                            .url(commandStr)
                            .get()
                            .build();
                    // enqueue returns at once, so both requests go out without waiting. Their
                    // callbacks run on OkHttp threads and hand the dialog dismissal to the
                    // main-thread handler.
                    OkHttpClient client = new OkHttpClient();
                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            handler.postDelayed(pollRunnable, delayMillis);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // The body is never read; closing the response releases its connection
                            // before the dismissal is scheduled.
                            response.close();
                            handler.postDelayed(pollRunnable, delayMillis);
                        }
                    });
                }
                // Cleared after both requests are queued, so a later task sends a single command
                // unless it sets the flag again.
                multiCommand = false;
            } else {
                String user = "admin";
                String password = "admin";
                String credential = Credentials.basic(user, password);
                Request request = new Request.Builder()
                        .header("Authorization", credential)
                        .url(commandStr)
                        .get()
                        .build();
                // Sends the single resolution or frame command built above, with the same callback
                // handling as the control commands.
                OkHttpClient client = new OkHttpClient();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        handler.postDelayed(pollRunnable, delayMillis);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        response.close();
                        handler.postDelayed(pollRunnable, delayMillis);
                    }
                });
            }
            return null;
        }

        protected void handleResponse(MjpegFrameReader reader) {
        }
    }

    /**
     * Closes the progress dialog after the request delay. It may run more than once for one
     * action, for example three times after the default button.
     */
    Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProgress(false);
                }
            });
        }
    };
}
