/*
 * Lets the user choose and save options for three image buttons (category and picture for each),
 * image position, two sizes, two reveal actions, two delays, a move mode and an exit mode.
 * onCreate loads every value from the package-named private SharedPreferences, resets out-of-range
 * pictures, copies pictures and categories into three-slot arrays and then calls setup, which
 * wires the views. Those arrays are the shared state: the category spinners and button clicks
 * change them, and the Go button writes them back under the same keys, along with each spinner's
 * current position, before finishing with RESULT_OK. Reveal and move choices that need a sensor
 * the device lacks are pushed back to a fallback with a toast.
 */
package com.dalranex.magicianstoolkit2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

public class SettingsActivity extends Activity {
    private Spinner ImagePositionSpinner;
    private Spinner Size1Spinner;
    private Spinner Size2Spinner;
    private Spinner Reveal1Spinner;
    private Spinner Reveal2Spinner;
    private Spinner Delay1Spinner;
    private Spinner Delay2Spinner;
    private Spinner MoveImageSpinner;
    private Spinner ExitModeSpinner;
    private Spinner ImageCategory1Spinner;
    private Spinner ImageCategory2Spinner;
    private final static int SETTING_NUMBER_OF_IMAGE_BUTTONS = 3;
    /**
     * Slot i of every three-entry array belongs to the view whose id name is "imageButton"
     * followed by i, so the arrays and the layout must agree on three buttons numbered 0 to 2.
     */
    private final ImageButton[] imageButton = new ImageButton[SETTING_NUMBER_OF_IMAGE_BUTTONS];
    private final int[] imageButtonImage = new int[SETTING_NUMBER_OF_IMAGE_BUTTONS];
    private final int[] imageButtonCategory = new int[SETTING_NUMBER_OF_IMAGE_BUTTONS];
    /**
     * Number of pictures in each category, indexed by category; the counts match the drawables
     * pic0_1..pic0_8, pic1_1..pic1_3, pic2_1..pic2_8, pic3_1..pic3_5 and pic4_1..pic4_2. Picture 0
     * stands for the shared "pic0" image, so valid picture indexes for category c run from 0 to
     * the count for c.
     */
    private final int[] SETTING_NUMBER_OF_PICTURES = {8, 3, 8, 5, 2};
    /**
     * Working per-button picture and category that clicks and spinners edit; the save handler
     * reads these arrays, not the numbered SETTING_IMAGE_PICTUREn and SETTING_IMAGE_CATEGORYn
     * fields.
     */
    private final int[] SETTING_IMAGE_PICTURE = new int[SETTING_NUMBER_OF_IMAGE_BUTTONS];
    private final int[] SETTING_IMAGE_CATEGORY = new int[SETTING_NUMBER_OF_IMAGE_BUTTONS];
    private int SETTING_MOVE_IMAGE_POSITION_ID;
    private int SETTING_IMAGE_POSITION_ID;
    private int SETTING_REVEAL_1;
    private int SETTING_REVEAL_2;
    private int SETTING_DELAY_1;
    private int SETTING_DELAY_2;
    private int SETTING_EXIT_MODE;
    private int SETTING_IMAGE_CATEGORY1;
    private int SETTING_IMAGE_CATEGORY2;
    private int SETTING_IMAGE_CATEGORY3;
    private int SETTING_IMAGE_PICTURE1;
    private int SETTING_IMAGE_PICTURE2;
    private int SETTING_IMAGE_PICTURE3;

    private int SETTING_IMAGE_SIZE_1;
    private int SETTING_IMAGE_SIZE_2;

    /**
     * Set at the start of setup from getDefaultSensor returning null, and read by the reveal and
     * move listeners to refuse choices that need the sensor.
     */
    private boolean NO_ACCELEROMETER;
    private boolean NO_PROXIMITY;
    private boolean NO_MAGNETIC_FIELD;
    private boolean NO_LIGHT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Same file name and mode as the save handler, so every key written there is read back
        // here with the defaults below on first run.
        SharedPreferences settings = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        SETTING_MOVE_IMAGE_POSITION_ID = settings.getInt("SETTING_MOVE_IMAGE_POSITION_ID", 0);
        SETTING_IMAGE_POSITION_ID = settings.getInt("SETTING_IMAGE_POSITION_ID", 0);

        SETTING_IMAGE_SIZE_1 = settings.getInt("SETTING_IMAGE_SIZE_1", 0);
        SETTING_IMAGE_SIZE_2 = settings.getInt("SETTING_IMAGE_SIZE_2", 0);

        SETTING_IMAGE_CATEGORY1 = settings.getInt("SETTING_IMAGE_CATEGORY1", 0);
        SETTING_IMAGE_CATEGORY2 = settings.getInt("SETTING_IMAGE_CATEGORY2", 0);
        SETTING_IMAGE_CATEGORY3 = settings.getInt("SETTING_IMAGE_CATEGORY3", 0);
        SETTING_IMAGE_PICTURE1 = settings.getInt("SETTING_IMAGE_PICTURE1", 0);
        // On first run the three buttons show pictures 0, 1 and 2, all in category 0.
        SETTING_IMAGE_PICTURE2 = settings.getInt("SETTING_IMAGE_PICTURE2", 1);
        SETTING_IMAGE_PICTURE3 = settings.getInt("SETTING_IMAGE_PICTURE3", 2);

        // A stored picture above its category's count falls back to that button's default; for
        // example, picture 5 stored for button 2 in category 4 (2 pictures) gives 5 > 2, so it
        // becomes 1. Stored categories must lie in 0..4 because they index the five-entry count
        // table.
        if (SETTING_IMAGE_PICTURE1 > SETTING_NUMBER_OF_PICTURES[SETTING_IMAGE_CATEGORY1])
            SETTING_IMAGE_PICTURE1 = 0;
        if (SETTING_IMAGE_PICTURE2 > SETTING_NUMBER_OF_PICTURES[SETTING_IMAGE_CATEGORY2])
            SETTING_IMAGE_PICTURE2 = 1;
        if (SETTING_IMAGE_PICTURE3 > SETTING_NUMBER_OF_PICTURES[SETTING_IMAGE_CATEGORY3])
            SETTING_IMAGE_PICTURE3 = 2;
        SETTING_REVEAL_1 = settings.getInt("SETTING_REVEAL_1", 0);
        SETTING_REVEAL_2 = settings.getInt("SETTING_REVEAL_2", 0);
        SETTING_DELAY_1 = settings.getInt("SETTING_DELAY_1", 1);
        SETTING_DELAY_2 = settings.getInt("SETTING_DELAY_2", 0);
        SETTING_EXIT_MODE = settings.getInt("SETTING_EXIT_MODE", 0);

        // The arrays are filled only after the checks above, so setup and the save handler see the
        // corrected pictures.
        SETTING_IMAGE_PICTURE[0] = SETTING_IMAGE_PICTURE1;
        SETTING_IMAGE_PICTURE[1] = SETTING_IMAGE_PICTURE2;
        SETTING_IMAGE_PICTURE[2] = SETTING_IMAGE_PICTURE3;

        SETTING_IMAGE_CATEGORY[0] = SETTING_IMAGE_CATEGORY1;
        SETTING_IMAGE_CATEGORY[1] = SETTING_IMAGE_CATEGORY2;
        SETTING_IMAGE_CATEGORY[2] = SETTING_IMAGE_CATEGORY3;
        // setup must run after loading because it selects spinner positions and picks drawables
        // from these fields.
        setup();
    }

    private void setup() {
        // The sensor flags are computed before any listener is registered, so the first selection
        // callback already sees them.
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        NO_ACCELEROMETER = (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null);
        NO_PROXIMITY = (sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) == null);
        NO_MAGNETIC_FIELD = (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) == null);
        NO_LIGHT = (sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT) == null);
        // The first category spinner drives button 1 and slot 1, keyed by SETTING_IMAGE_CATEGORY2;
        // button 0 has no category spinner and keeps its loaded category.
        ImageCategory1Spinner = findViewById(R.id.category1);
        ImageCategory1Spinner.setSelection(SETTING_IMAGE_CATEGORY2);
        ImageCategory1Spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Looks the button up itself rather than relying on the loop below having filled
                // imageButton[1].
                imageButton[1] = findViewById(getResources().getIdentifier("imageButton" + 1, "id", "com.dalranex.magicianstoolkit2"));
                imageButton[1].setTag(1);
                // Only a position different from the stored category counts as a change, so a
                // callback reporting the already stored category keeps the saved picture; a real
                // change resets the picture to 1 and shows "pic<category>_1", for example "pic3_1"
                // for category 3.
                if (ImageCategory1Spinner.getSelectedItemPosition() != SETTING_IMAGE_CATEGORY2) {
                    SETTING_IMAGE_CATEGORY2 = ImageCategory1Spinner.getSelectedItemPosition();
                    SETTING_IMAGE_CATEGORY[1] = SETTING_IMAGE_CATEGORY2;
                    SETTING_IMAGE_PICTURE[1] = 1;
                    SETTING_IMAGE_PICTURE2 = 1;

                    imageButton[1].setImageResource(getResources().getIdentifier("pic" + SETTING_IMAGE_CATEGORY[1] + "_" + SETTING_IMAGE_PICTURE[1], "drawable", "com.dalranex.magicianstoolkit2"));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

        // The second category spinner does the same for button 2 and slot 2, keyed by
        // SETTING_IMAGE_CATEGORY3.
        ImageCategory2Spinner = findViewById(R.id.category2);
        ImageCategory2Spinner.setSelection(SETTING_IMAGE_CATEGORY3);
        ImageCategory2Spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                imageButton[2] = findViewById(getResources().getIdentifier("imageButton" + 2, "id", "com.dalranex.magicianstoolkit2"));
                imageButton[2].setTag(2);
                if (ImageCategory2Spinner.getSelectedItemPosition() != SETTING_IMAGE_CATEGORY3) {
                    SETTING_IMAGE_CATEGORY3 = ImageCategory2Spinner.getSelectedItemPosition();
                    SETTING_IMAGE_CATEGORY[2] = SETTING_IMAGE_CATEGORY3;
                    SETTING_IMAGE_PICTURE[2] = 1;
                    SETTING_IMAGE_PICTURE3 = 1;


                    imageButton[2].setImageResource(getResources().getIdentifier("pic" + SETTING_IMAGE_CATEGORY[2] + "_" + SETTING_IMAGE_PICTURE[2], "drawable", "com.dalranex.magicianstoolkit2"));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Each button is found by its built id name, tagged with its index so the shared click
        // logic can find its slot, and given its current picture.
        for (int ib = 0; ib < SETTING_NUMBER_OF_IMAGE_BUTTONS; ib++) {
            int resID = getResources().getIdentifier("imageButton" + ib, "id", "com.dalranex.magicianstoolkit2");
            imageButton[ib] = findViewById(resID);
            imageButton[ib].setTag(ib);
            // Picture 0 is the shared "pic0" image; other pictures are per category ("picC_P")
            if (SETTING_IMAGE_PICTURE[ib] == 0)
                imageButton[ib].setImageResource(getResources().getIdentifier("pic" + SETTING_IMAGE_PICTURE[ib], "drawable", "com.dalranex.magicianstoolkit2"));
            else
                imageButton[ib].setImageResource(getResources().getIdentifier("pic" + SETTING_IMAGE_CATEGORY[ib] + "_" + SETTING_IMAGE_PICTURE[ib], "drawable", "com.dalranex.magicianstoolkit2"));

            imageButton[ib].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag set above is the button index; toString then parseInt turns it back
                    // into an int.
                    int buttonIndex = Integer.parseInt(v.getTag().toString());
                    // Clicks cycle through the category's pictures and wrap to 0, the shared
                    // "pic0"; for example, in category 1 (3 pictures) picture 3 goes to 4, which
                    // is over 3, so it becomes 0 and shows "pic0", and the next click shows
                    // "pic1_1".
                    SETTING_IMAGE_PICTURE[buttonIndex] += 1;
                    if (SETTING_IMAGE_PICTURE[buttonIndex] > SETTING_NUMBER_OF_PICTURES[SETTING_IMAGE_CATEGORY[buttonIndex]])
                        SETTING_IMAGE_PICTURE[buttonIndex] = 0;
                    // Button 1 never shows "pic0": a wrap to 0 is turned into 1, so it cycles only
                    // through 1 to the count.
                    if (buttonIndex == 1)
                        if (SETTING_IMAGE_PICTURE[buttonIndex] == 0)
                            SETTING_IMAGE_PICTURE[buttonIndex] = 1;
                    if (SETTING_IMAGE_PICTURE[buttonIndex] == 0) {
                        imageButton[buttonIndex].setImageResource(getResources().getIdentifier("pic" + SETTING_IMAGE_PICTURE[buttonIndex], "drawable", "com.dalranex.magicianstoolkit2"));
                    } else {
                        imageButton[buttonIndex].setImageResource(getResources().getIdentifier("pic" + SETTING_IMAGE_CATEGORY[buttonIndex] + "_" + SETTING_IMAGE_PICTURE[buttonIndex], "drawable", "com.dalranex.magicianstoolkit2"));
                    }
                }
            });
        }

        // The listener is attached before the saved position is restored, so the sensor check
        // covers the restored move mode as well as later user choices.
        MoveImageSpinner = findViewById(R.id.MoveImageSpinner);
        setupMoveSpinner(MoveImageSpinner);

        MoveImageSpinner.setSelection(SETTING_MOVE_IMAGE_POSITION_ID);
        ExitModeSpinner = findViewById(R.id.ExitModeSpinner);
        setupExitModeSpinner(ExitModeSpinner);
        ExitModeSpinner.setSelection(SETTING_EXIT_MODE);
        // The image position, size and delay spinners get no listener; their positions are only
        // read when Go is pressed.
        ImagePositionSpinner = findViewById(R.id.ImagePosition);
        ImagePositionSpinner.setSelection(SETTING_IMAGE_POSITION_ID);

        Size1Spinner = findViewById(R.id.size1);
        Size1Spinner.setSelection(SETTING_IMAGE_SIZE_1);
        Size2Spinner = findViewById(R.id.size2);
        Size2Spinner.setSelection(SETTING_IMAGE_SIZE_2);
        Reveal1Spinner = findViewById(R.id.reveal1);
        setupRevealSpinner(Reveal1Spinner);
        Reveal1Spinner.setSelection(SETTING_REVEAL_1);
        Reveal2Spinner = findViewById(R.id.reveal2);
        setupRevealSpinner(Reveal2Spinner);
        Reveal2Spinner.setSelection(SETTING_REVEAL_2);
        Delay1Spinner = findViewById(R.id.delay1);
        Delay1Spinner.setSelection(SETTING_DELAY_1);
        Delay2Spinner = findViewById(R.id.delay2);
        Delay2Spinner.setSelection(SETTING_DELAY_2);

        Button button1 = findViewById(R.id.button1);

        button1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Spinner positions are saved as they stand, including any fallback applied by a
                // sensor check; pictures and categories come from the arrays because no spinner
                // holds all of them.
                SharedPreferences settings = getSharedPreferences(getPackageName(), MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                editor.putInt("SETTING_MOVE_IMAGE_POSITION_ID", MoveImageSpinner.getSelectedItemPosition());

                editor.putInt("SETTING_IMAGE_PICTURE1", SETTING_IMAGE_PICTURE[0]);
                editor.putInt("SETTING_IMAGE_PICTURE2", SETTING_IMAGE_PICTURE[1]);
                editor.putInt("SETTING_IMAGE_PICTURE3", SETTING_IMAGE_PICTURE[2]);
                editor.putInt("SETTING_IMAGE_CATEGORY1", SETTING_IMAGE_CATEGORY[0]);
                editor.putInt("SETTING_IMAGE_CATEGORY2", SETTING_IMAGE_CATEGORY[1]);
                editor.putInt("SETTING_IMAGE_CATEGORY3", SETTING_IMAGE_CATEGORY[2]);
                editor.putInt("SETTING_IMAGE_POSITION_ID", ImagePositionSpinner.getSelectedItemPosition());

                editor.putInt("SETTING_IMAGE_SIZE_1", Size1Spinner.getSelectedItemPosition());
                editor.putInt("SETTING_IMAGE_SIZE_2", Size2Spinner.getSelectedItemPosition());

                editor.putInt("SETTING_REVEAL_1", Reveal1Spinner.getSelectedItemPosition());
                editor.putInt("SETTING_REVEAL_2", Reveal2Spinner.getSelectedItemPosition());
                editor.putInt("SETTING_DELAY_1", Delay1Spinner.getSelectedItemPosition());
                editor.putInt("SETTING_DELAY_2", Delay2Spinner.getSelectedItemPosition());
                editor.putInt("SETTING_EXIT_MODE", ExitModeSpinner.getSelectedItemPosition());
                // commit writes synchronously, so the values are stored before the result is set
                // and the activity finishes.
                editor.commit();
                // The intent carries no extras; the new settings travel only through the
                // preferences.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_settings, menu);
        return true;
    }

    /**
     * Reveal positions 0, 2 and 3 need the proximity, accelerometer and light sensors; when the
     * sensor is missing a toast explains it and position 1 is selected. Position 1 falls to the
     * default branch, so the callback raised by that fallback neither toasts again nor loops. Both
     * reveal spinners share this logic.
     */
    private void setupRevealSpinner(final Spinner reveal) {
        reveal.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                switch (position) {
                    case 2:
                        if (NO_ACCELEROMETER) {
                            Toast.makeText(getApplicationContext(), "No accelerometer sensor detected", Toast.LENGTH_LONG).show();
                            reveal.setSelection(1);
                        }
                        break;
                    case 0:
                        if (NO_PROXIMITY) {
                            Toast.makeText(getApplicationContext(), "No proximity sensor detected", Toast.LENGTH_LONG).show();
                            reveal.setSelection(1);
                        }
                        break;
                    case 3:
                        if (NO_LIGHT) {
                            Toast.makeText(getApplicationContext(), "No light sensor detected", Toast.LENGTH_LONG).show();
                            reveal.setSelection(1);
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });
    }

    /**
     * Move positions 1 and 2 need the accelerometer and the magnetic field sensor; a missing one
     * gives a toast and selects position 0, which is not checked, so the fallback settles at once.
     */
    private void setupMoveSpinner(final Spinner move) {
        move.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                switch (position) {
                    case 2:
                        if (NO_MAGNETIC_FIELD) {
                            Toast.makeText(getApplicationContext(), "No magnetic field sensor detected", Toast.LENGTH_LONG).show();
                            move.setSelection(0);
                        }
                        break;
                    case 1:
                        if (NO_ACCELEROMETER) {
                            Toast.makeText(getApplicationContext(), "No accelerometer sensor detected", Toast.LENGTH_LONG).show();
                            move.setSelection(0);
                        }
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });
    }

    /**
     * The listener ignores every event; the exit mode is only read from the spinner when Go is
     * pressed.
     */
    private void setupExitModeSpinner(final Spinner exit_mode) {
        exit_mode.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });
    }

}
