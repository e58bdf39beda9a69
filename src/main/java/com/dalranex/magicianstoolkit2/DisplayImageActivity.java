/*
 * Shows up to three chosen images full screen and moves the visible one by phone tilt, compass
 * change or touch drag, switching to the next image when a configured trigger fires: back key,
 * shake, a drop in light or the proximity sensor. The activity either opens SettingsActivity and
 * waits for its result, or, when the "show_menu" extra is false, reads the stored preferences at
 * once; both paths then build SimulationView. onResume and onPause start and stop the view's
 * sensors through startSimulation and stopSimulation. Each onDraw advances one Particle with
 * Verlet steps from the latest sensor input, clamps it to the screen edges or closes the activity
 * when it leaves through the edge chosen by the exit mode, then redraws. The activity fields
 * iDisplayMode, Reveal and change_ready are shared by onBackPressed, the sensor callbacks and
 * ChangeImage, whose delayed runnables run on the main thread through mHandler.
 */
package com.dalranex.magicianstoolkit2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class DisplayImageActivity extends Activity {

	// Magicians Toolkit Constants
	private int SETTING_MOVE_IMAGE_POSITION_ID;
	private int SETTING_IMAGE_POSITION_ID, SETTING_IMAGE_PICTURE1, SETTING_IMAGE_PICTURE2, SETTING_IMAGE_PICTURE3;
	private int SETTING_IMAGE_CATEGORY1, SETTING_IMAGE_CATEGORY2, SETTING_IMAGE_CATEGORY3;
	private int SETTING_IMAGE_SIZE_1, SETTING_IMAGE_SIZE_2, SETTING_EXIT_MODE;
	private int SETTING_DELAY_1, SETTING_DELAY_2;
	
	// Display Mode (1st/2nd/3rd image)
	private int iDisplayMode;
	// Shake threshold
	private static final int SETTING_SHAKE_THRESHOLD = 500;
	// Sensor calibration time (2 seconds)
	private static final float SETTING_CALIBRATE_SENSOR_SECONDS = 2.0f;
	
	/**
	 * Holds the settings screen's result code, or RESULT_OK when that screen is skipped.
	 */
	private int go;
	private final Handler mHandler = new Handler();
	/**
	 * Reveal[1] and Reveal[2] choose what advances to the second and third image: 0 proximity, 1
	 * back key, 2 shake, 3 light drop. Reveal[0] is fixed at 0 and is never read as a trigger.
	 */
	private final int[] Reveal = new int[3];
	/**
	 * Debounce flag: ChangeImage ignores calls while it is false, and a delayed runnable sets it
	 * back to true.
	 */
	private boolean change_ready = true;
	// List of how many images in each category
	private final int[] SETTING_NUMBER_OF_PICTURES =
			{8, 3, 8, 5, 2};
	/**
	 * Per-slot picture and category indices, copied from the single-value settings in
	 * RestorePreferences and used to build drawable names.
	 */
	private final int[] SETTING_IMAGE_PICTURE = new int[3];
	private final int[] SETTING_IMAGE_CATEGORY = new int[3];
	
	// Used to read the display rotation
	private Display mDisplay;
	private SimulationView mSimulationView;
	private SensorManager mSensorManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Both services must be obtained before SetupSimulation, because the SimulationView
		// constructor and the rotation handling use them.
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// Enables full screen and hide title bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	            WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature must come before any setContentView; here the content view is set
		// later, in SetupSimulation.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		boolean show_menu = getIntent().getBooleanExtra("show_menu", true);
		if(show_menu){
			Intent intent = new Intent(this, SettingsActivity.class);
			// Request code 0; the reply arrives in onActivityResult, which decides between
			// finishing and building the view.
			startActivityForResult(intent, 0);
		}
		else{
			// RESULT_OK is the same code the settings screen returns on success. onResume and
			// onPause only touch mSimulationView when go is RESULT_OK, so the view must exist
			// whenever go holds that value.
			go=RESULT_OK;
			RestorePreferences();
			SetupSimulation();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result code of RESULT_CANCELED closes the activity
		super.onActivityResult(requestCode, resultCode, data);
		// onActivityResult runs before onResume, so a result of RESULT_OK creates the view before
		// onResume starts the sensors. A result of RESULT_CANCELED closes the activity without
		// building the view.
		go=resultCode;
		if(go==RESULT_CANCELED){ finish(); }
		else{
			RestorePreferences();
			SetupSimulation();
		}
	}

	private void SetupSimulation(){
		// Creates new simulation
		mSimulationView = new SimulationView(this);
		// Shows the simulation view
		setContentView(mSimulationView);
		mSimulationView.requestFocus();
	}
	
	private void RestorePreferences(){
		// The preferences file is named after the package.
		SharedPreferences settings = getSharedPreferences(getPackageName(), MODE_PRIVATE);
    	// Missing keys fall back to the defaults below, so a first run shows pictures 0, 1 and 2,
    	// uses the back key for both reveals and waits 500 ms before the second image.
    	SETTING_MOVE_IMAGE_POSITION_ID = settings.getInt("SETTING_MOVE_IMAGE_POSITION_ID", 0);
    	SETTING_IMAGE_POSITION_ID = settings.getInt("SETTING_IMAGE_POSITION_ID", 0);
    	SETTING_IMAGE_SIZE_1 = settings.getInt("SETTING_IMAGE_SIZE_1", 0);
    	SETTING_IMAGE_SIZE_2 = settings.getInt("SETTING_IMAGE_SIZE_2", 0);
    	SETTING_IMAGE_CATEGORY1 = settings.getInt("SETTING_IMAGE_CATEGORY1", 0);
    	SETTING_IMAGE_CATEGORY2 = settings.getInt("SETTING_IMAGE_CATEGORY2", 0);
    	SETTING_IMAGE_CATEGORY3 = settings.getInt("SETTING_IMAGE_CATEGORY3", 0);
		SETTING_IMAGE_PICTURE1  = settings.getInt("SETTING_IMAGE_PICTURE1", 0);
		SETTING_IMAGE_PICTURE2  = settings.getInt("SETTING_IMAGE_PICTURE2", 1);
		SETTING_IMAGE_PICTURE3  = settings.getInt("SETTING_IMAGE_PICTURE3", 2);
		//If the setting is greater than the number of pictures reset it to its default
    	if(SETTING_IMAGE_PICTURE1 > SETTING_NUMBER_OF_PICTURES[SETTING_IMAGE_CATEGORY1]) SETTING_IMAGE_PICTURE1 = 0;
    	// Example: category 1 lists 3 pictures, so a stored picture 5 there is replaced by this
    	// slot's default of 1. The category value is used directly as an index into the five-entry
    	// table.
    	if(SETTING_IMAGE_PICTURE2 > SETTING_NUMBER_OF_PICTURES[SETTING_IMAGE_CATEGORY2]) SETTING_IMAGE_PICTURE2 = 1;
    	if(SETTING_IMAGE_PICTURE3 > SETTING_NUMBER_OF_PICTURES[SETTING_IMAGE_CATEGORY3]) SETTING_IMAGE_PICTURE3 = 2;
    	int SETTING_REVEAL_1 = settings.getInt("SETTING_REVEAL_1", 1);
    	int SETTING_REVEAL_2 = settings.getInt("SETTING_REVEAL_2", 1);
    	Reveal[0] = 0;
    	Reveal[1] = SETTING_REVEAL_1;
    	Reveal[2] = SETTING_REVEAL_2;
    	// Delay codes 1, 2 and 3 become 500, 1000 and 2000 ms in ChangeImage; any other code gives
    	// no delay.
    	SETTING_DELAY_1 = settings.getInt("SETTING_DELAY_1", 1);
    	SETTING_DELAY_2 = settings.getInt("SETTING_DELAY_2", 0);
    	SETTING_EXIT_MODE = settings.getInt("SETTING_EXIT_MODE", 0);
		SETTING_IMAGE_PICTURE[0] = SETTING_IMAGE_PICTURE1;
		SETTING_IMAGE_PICTURE[1] = SETTING_IMAGE_PICTURE2;
		SETTING_IMAGE_PICTURE[2] = SETTING_IMAGE_PICTURE3;
		SETTING_IMAGE_CATEGORY[0] = SETTING_IMAGE_CATEGORY1;
		SETTING_IMAGE_CATEGORY[1] = SETTING_IMAGE_CATEGORY2;
		SETTING_IMAGE_CATEGORY[2] = SETTING_IMAGE_CATEGORY3;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(go==RESULT_OK){ mSimulationView.startSimulation(); }
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(go==RESULT_OK){ mSimulationView.stopSimulation(); }
	}
	
	@Override
    public void onBackPressed() {
		// Back only advances when the back key is the trigger for the next step, and super is
		// never called, so the system back action does not run. The activity finishes only when
		// neither reveal uses the back key; with Reveal[1] equal to 1, back does nothing once the
		// second image is shown.
		if(Reveal[1]==1 && iDisplayMode == 0){ mSimulationView.ChangeImage(1); }
		else if(Reveal[2]==1 && iDisplayMode == 1){ mSimulationView.ChangeImage(2); }
		if(Reveal[1]!=1 && Reveal[2]!=1) finish();
	}

	
	/**
	 * Full-screen view that loads and scales the three images, turns sensor and touch events into
	 * movement of one Particle, and redraws itself continuously.
	 */
	class SimulationView extends View implements SensorEventListener, View.OnTouchListener {
		
		// touch press state
		private boolean iPressed;
		private float startX;
		private float startY;
		// object friction and size
		private final float sFriction = 0.1f;
		/**
		 * Size of the image now on screen, refreshed in onDraw; it stays 0 until the first frame
		 * is drawn, so collisions and hit tests before that treat the image as a point.
		 */
		private float sObjectWidth;
	    private float sObjectHeight;
	    // Detect if object is selected
	    private int objID = 0;
	    /**
	     * Offset from the image's top-left corner to the finger, kept so the image does not jump
	     * to the touch point while dragged.
	     */
	    private float relX = 0f;
	    private float relY = 0f;
		
	    // screen dimensions
		private float mHorizontalBound;
	    private float mVerticalBound;
	
	    // Accelerometer readings
		private float x;
		private float y;
		/**
		 * Previous accelerometer sample, compared with the current one to measure shake speed.
		 */
		private float last_x;
		private float last_y;
		private float z;
		private float last_z;
		// Shake event check
		private long lastUpdate;
		/**
		 * Magnetic baseline. lastMagnetUpdate starts at 0, so the first magnetic event already
		 * passes the 2 s test and becomes the baseline; initialise_magnet then blocks any later
		 * capture.
		 */
		private float magnetX;
		private float magnetY;
		// Magnet event check
		private long lastMagnetUpdate;
		private boolean initialise_magnet;
		/**
		 * Light baseline, captured from the first light event in the same way as the magnetic
		 * baseline.
		 */
		private float LightLUX;
		// Light event check
		private long lastLightUpdate;
		private boolean initialise_light;
		
		// System Sensor values
		private float mSensorX;
		/**
		 * mSensorX and mSensorY are the tilt input in screen axes, filled from the accelerometer
		 * in move mode 1 or from the magnetic offset in mode 2; in any other mode they stay 0, so
		 * only touch moves the image.
		 */
		private float mSensorY;
		private float mSensorLight;
		private float mSensorProximity;

		// Nano Time Stamp
		private long mSensorTimeStamp;
		/**
		 * onDraw adds the CPU time elapsed since this stamp to the last sensor timestamp, so
		 * motion keeps advancing between sensor events.
		 */
		private long mCpuTimeStamp;
	    // Bitmap Objects
		private final Bitmap[] mBitmap = new Bitmap[3];
		/**
		 * Scaled display size of each slot's bitmap, indexed like mBitmap by iDisplayMode.
		 */
		private final float[] aObjectWidth = new float[3];
		private final float[] aObjectHeight = new float[3];
	    
		/**
		 * Time of the previous physics step and its length in seconds, used to form the dT ratio
		 * in updatePositions.
		 */
		private long mLastT;
		private float mLastDeltaT;

		// Initialise Sensors
		private final Sensor mAccelerometer;
		private final Sensor mProximity;
		private final Sensor mLight;
		private final Sensor mMagnet;
		private final ParticleSystem mParticleSystem;

		public SimulationView(Context context) {
			super(context);
			// Holds the unscaled decoded bitmaps; only the scaled copies in mBitmap are kept.
			Bitmap[] object = new Bitmap[3];
			// receive touch screen events
			setFocusableInTouchMode(true);
			setOnTouchListener(this);
			
			// Sensor setup
			mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			mMagnet = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			mLight = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
			
			DisplayMetrics metrics = new DisplayMetrics();
			// getWindowManager belongs to the enclosing activity; these metrics are the first
			// bounds, and onSizeChanged later replaces them with the view size.
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			mHorizontalBound = metrics.widthPixels;
	        mVerticalBound = metrics.heightPixels;
	        // Gets all image resources based on settings and resolution of phone
	        for(int ii=0; ii<3; ii++){
	        	float dstHeight;
				float dstWidth;
				// Picture 0 always loads "pic0" whatever the category; other pictures load
				// "pic<category>_<picture>", for example category 2, picture 3 gives "pic2_3".
				if(SETTING_IMAGE_PICTURE[ii]==0){ object[ii] = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("pic"+SETTING_IMAGE_PICTURE[ii], "drawable", "com.dalranex.magicianstoolkit2")); }
	        	else{ object[ii] = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("pic"+SETTING_IMAGE_CATEGORY[ii]+"_"+SETTING_IMAGE_PICTURE[ii], "drawable", "com.dalranex.magicianstoolkit2")); }
	        	dstHeight = object[ii].getHeight();
	        	dstWidth = object[ii].getWidth();
	        	// Width-to-height ratio, kept constant by every sizing branch below.
	        	float dstFactor = dstWidth / dstHeight;
	        	int image_size = 0;
	        	// The first image always uses size code 0; the other two use their size settings.
	        	switch(ii){
	        	case 0:
	        		image_size = 0;
	        		break;
	        	case 1:
	        		image_size = SETTING_IMAGE_SIZE_1;
	        		break;
	        	case 2:
	        		image_size = SETTING_IMAGE_SIZE_2;
	        		break;
	        	}
	        	// Code 0 only shrinks the image to fit the screen. Example: a 2000x1000 image on a
	        	// 1080x1920 screen keeps height 1000, then width 2000 exceeds 1080, so it becomes
	        	// 1080x540.
	        	switch(image_size){
	        	case 0:
		        	if(dstHeight>mVerticalBound){
		        		dstHeight=mVerticalBound;
		        		dstWidth=dstHeight*dstFactor;
		        	}
		        	if(dstWidth>mHorizontalBound){
		        		dstWidth=mHorizontalBound;
		        		dstHeight=dstWidth/dstFactor;
		        	}
	        		break;
	        	
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
					// Codes 1 to 19 set the height to image_size/20 of the screen height. Example:
					// code 10 on a 1920 px tall screen gives 960 px high and, at ratio 0.5, 480 px
					// wide. If that is too wide, the same fraction of the screen width is used
					// instead.
					dstHeight=mVerticalBound*((float) image_size/20);
					dstWidth=dstHeight*dstFactor;
					if(dstWidth>mHorizontalBound){
						dstWidth=mHorizontalBound*((float) image_size/20);
						dstHeight=dstWidth/dstFactor;
					}
					break;
					
				// Code 20 fills the screen height, or the width if that is tighter, and unlike
				// code 0 it can enlarge a small image.
				case 20:
					dstHeight=mVerticalBound;
					dstWidth=dstHeight*dstFactor;
					if(dstWidth>mHorizontalBound){
						dstWidth=mHorizontalBound;
						dstHeight=dstWidth/dstFactor;
					}
					break;
	        	}
	        	aObjectHeight[ii] = dstHeight;
	        	aObjectWidth[ii] = dstWidth;
	        	// The scaled size is truncated to whole pixels, while the float size in aObject
	        	// arrays is what collisions use.
	        	mBitmap[ii] = Bitmap.createScaledBitmap(object[ii], (int) dstWidth, (int) dstHeight, true);
	        }
        	iDisplayMode = 0;
	        // The position ID works as a 3x3 grid: X is centred for 0, 2 and 7, right-aligned for
	        // 3, 5 and 8, and left (0) otherwise; Y is centred for 0, 4 and 5, bottom for 6, 7 and
	        // 8, and top otherwise. The second image's size is used because setStartPos places the
	        // particle here when it appears.
	        switch(SETTING_IMAGE_POSITION_ID){
	        case 0: case 2: case 7:
        		startX = (mHorizontalBound-aObjectWidth[1]) / 2;
	        	break;
	        case 3: case 5: case 8:
	        	startX = mHorizontalBound-aObjectWidth[1];
	        	break;
		    }
			switch(SETTING_IMAGE_POSITION_ID){
	        case 0: case 4: case 5:
        		startY = (mVerticalBound-aObjectHeight[1]) / 2;
	        	break;
	        case 6: case 7: case 8:
	        	startY = mVerticalBound-aObjectHeight[1];
	        	break;
		    }
			// the particle starts at the computed start position
			mParticleSystem = new ParticleSystem();
		}
		
		public void startSimulation() {
			// All four sensors report to this same listener; stopSimulation removes all of them in
			// one call.
			mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
			mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_UI);
			mSensorManager.registerListener(this, mMagnet, SensorManager.SENSOR_DELAY_UI);
			mSensorManager.registerListener(this, mLight, SensorManager.SENSOR_DELAY_UI);
		}

		public void stopSimulation() {
			mSensorManager.unregisterListener(this);
		}
		
		/**
		 * Changes Display Mode
		 * 0 Close the display
		 * 1 Show 2nd Image
		 * 2 Show 3rd Image
		 * 
		 * Uses the delay settings for the 2nd and 3rd images
		 * */
		public void ChangeImage(int num){
			// Delay in ms before the mode change. Case 0 closes after 10 ms. Cases 1 and 2 switch
			// only after the configured delay, and the final runnable re-enables changes 1000 ms
			// after that; for example, SETTING_DELAY_1 of 2 shows the second image after 1000 ms
			// and accepts triggers again after 2000 ms.
			long d = 0;
			
			if(change_ready==true){
				switch(num){
				case 0:
					iDisplayMode = 0;
					change_ready = false;
					mHandler.postDelayed(new Runnable() { @Override public void run() { finish(); } }, 10);
					break;
				case 1:
					// The particle jumps to the start position at once, before the delayed switch
					// shows the second image there.
					mParticleSystem.setStartPos();
					switch(SETTING_DELAY_1){
						case 1: d=500;break;case 2: d=1000;break;case 3: d=2000;break;
					}
					mHandler.postDelayed(new Runnable() {
				    	@Override
				    	public void run() {
				    		iDisplayMode = 1;
				    		change_ready = false;
				    	}
				    }, d);
					break;
				case 2:
					// A third slot picture of 0 means the sequence ends at the second image; the
					// same rule sets exit_image to 1 elsewhere.
					if(SETTING_IMAGE_PICTURE[2]!=0){
						switch(SETTING_DELAY_2){
							case 1: d=500;break;case 2: d=1000;break;case 3: d=2000;break;
						}
						mHandler.postDelayed(new Runnable() {
					    	@Override
					    	public void run() {
					    		iDisplayMode = 2;
					    		change_ready = false;
					    	}
					    }, d);
					}
					break;
				}
				mHandler.postDelayed(new Runnable() {
			    	@Override
			    	public void run() {
			    		change_ready=true;
			    	}
			    }, 1000+d);
			}
		}

		@Override 
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			// From here on, collisions use the view's own size rather than the display metrics.
			mHorizontalBound = w;
			mVerticalBound = h;
		}
		
		@Override
		public void onSensorChanged(SensorEvent event) {
			switch(event.sensor.getType()){
			case Sensor.TYPE_ACCELEROMETER:
				if(SETTING_MOVE_IMAGE_POSITION_ID==1){
					// Device axes are remapped for the current rotation so that tilt input stays
					// aligned with the screen's x and y.
					switch (mDisplay.getRotation()) {
					case Surface.ROTATION_0:
						mSensorX = event.values[0];
						mSensorY = -event.values[1];
						break;
			        case Surface.ROTATION_90:
			        	mSensorX = -event.values[1];
			        	mSensorY = -event.values[0];
			            break;
			        case Surface.ROTATION_180:
			        	mSensorX = -event.values[0];
			        	mSensorY = event.values[1];
			            break;
			        case Surface.ROTATION_270:
			        	mSensorX = event.values[1];
			        	mSensorY = event.values[0];
			            break;
			        }
					// Readings between -0.8 and 0.8 are zeroed so a phone held nearly flat leaves
					// the image still.
					if(mSensorX<0.8f && mSensorX>-0.8f) mSensorX=0;
					if(mSensorY<0.8f && mSensorY>-0.8f) mSensorY=0;
					mSensorTimeStamp = event.timestamp;
					mCpuTimeStamp = System.nanoTime();
				}
				
		        long curTime = System.currentTimeMillis();
		        // only allow one update every 100ms.
		        if ((curTime - lastUpdate) > 100) {
		            // Shake detection runs on every accelerometer event whatever the move setting.
		            // Speed is the change in the sum of the three axes per ms, times 10000: a
		            // change of 6 over 110 ms gives about 545, above the threshold of 500.
		            long diffTime = (curTime - lastUpdate);
		            lastUpdate = curTime;

		            x = event.values[SensorManager.DATA_X];
		            y = event.values[SensorManager.DATA_Y];
		            z = event.values[SensorManager.DATA_Z];

		            float speed = Math.abs(x+y+z - last_x - last_y - last_z) / diffTime * 10000;

		            if (speed > SETTING_SHAKE_THRESHOLD) {
		            	// exit_image is the index of the last image: 2, or 1 when the third slot's
		            	// picture is 0.
		            	int exit_image = 2;
		            	if(SETTING_IMAGE_PICTURE3==0) exit_image=1;
						if(iDisplayMode == 0 && Reveal[1]==2) ChangeImage(1);
						else if(iDisplayMode == 1 && Reveal[2]==2) ChangeImage(2);
						// Exit mode 8 closes the display on a shake, but only while the last image
						// is already showing.
						if(iDisplayMode == exit_image && SETTING_EXIT_MODE == 8) ChangeImage(0);
		            }
		            last_x = x;
		            last_y = y;
		            last_z = z;
		        }
		        break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				long cur_magnet = System.currentTimeMillis();
				if(((cur_magnet - lastMagnetUpdate) > SETTING_CALIBRATE_SENSOR_SECONDS * 1000) && !initialise_magnet){
					lastMagnetUpdate = cur_magnet;
					magnetX = event.values[0];
					magnetY = event.values[1];
					initialise_magnet = true;
				}
				/** movement control */
				if(SETTING_MOVE_IMAGE_POSITION_ID==2){
					// Movement follows the offset from the magnetic baseline rather than the raw
					// field; computePhysics uses a smaller multiplier for this mode.
					switch (mDisplay.getRotation()) {
					case Surface.ROTATION_0:
						mSensorX = -(event.values[0] - magnetX);
						mSensorY = event.values[1] - magnetY;
						break;
			        case Surface.ROTATION_90:
			        	mSensorX = event.values[1] - magnetY;
			        	mSensorY = event.values[0] - magnetX;
			            break;
			        case Surface.ROTATION_180:
			        	mSensorX = event.values[0] - magnetX;
			        	mSensorY = -(event.values[1] - magnetY);
			            break;
			        case Surface.ROTATION_270:
			        	mSensorX = -(event.values[1] - magnetY);
			        	mSensorY = -(event.values[0] - magnetX);
			            break;
			        }
					if(mSensorX<0.8f && mSensorX>-0.8f) mSensorX=0;
					if(mSensorY<0.8f && mSensorY>-0.8f) mSensorY=0;
					mSensorTimeStamp = event.timestamp;
					mCpuTimeStamp = System.nanoTime();
				}
				break;
			case Sensor.TYPE_LIGHT:
				long cur_light = System.currentTimeMillis();
				// The baseline light level is taken from the first light event, then every later
				// reading is compared with it.
				if(((cur_light - lastLightUpdate) > SETTING_CALIBRATE_SENSOR_SECONDS * 1000) && !initialise_light){
					lastLightUpdate = cur_light;
					LightLUX = event.values[0];
					initialise_light = true;
				}
				mSensorLight = event.values[0];
				// The light trigger fires at or below half the baseline, for example at 150 lux or
				// less after a baseline of 300 lux.
				if(iDisplayMode==0 && mSensorLight <= LightLUX/2 && Reveal[1]==3) ChangeImage(1);
				else if(iDisplayMode==1 && mSensorLight <= LightLUX/2 && Reveal[2]==3) ChangeImage(2);
				break;
			case Sensor.TYPE_PROXIMITY:
				mSensorProximity = event.values[0];
				// Only an exact reading of 0 counts as the sensor being covered.
				if(iDisplayMode==0 && mSensorProximity == 0 && Reveal[1]==0) ChangeImage(1);
				else if(iDisplayMode==1 && mSensorProximity == 0 && Reveal[2]==0) ChangeImage(2);
				break;
			}
		}


		/**
		 * Wraps the single Particle; it also stores frame times in the view's mLastT and
		 * mLastDeltaT fields.
		 */
		class ParticleSystem {
			private final Particle mObject = new Particle();
	
			/** Updates positions */
			private void updatePositions(float sx, float sy, long timestamp) {
				// The first call only records the time, and the second also records the step
				// length; movement starts on the third call, once there is a previous step to form
				// dTC. Timestamps are in ns, hence the 1e-9 factor.
				if (mLastT != 0) {
					final float dT = (timestamp - mLastT) * (1.0f / 1000000000.0f);
					if (mLastDeltaT != 0) {
						// Ratio of this step to the previous one, so the velocity term stays
						// correct when frame times vary; for example, 0.02 s after 0.01 s gives 2.
						final float dTC = dT / mLastDeltaT;
						mObject.computePhysics(sx, sy, dT, dTC);
					}
					mLastDeltaT = dT;
				}
				mLastT = timestamp;
			}
	
			/**
			 * While the finger is down, physics is skipped so the drag sets the position alone;
			 * edge checks still run, which lets a drag past an open edge close the display.
			 */
			public void update(float sx, float sy, long now) {
				// update the system's positions
				if(!iPressed) updatePositions(sx, sy, now);
				// We do no more than a limited number of iterations
				final int NUM_MAX_ITERATIONS = 10;
				boolean more = true;
				for (int k = 0; k < NUM_MAX_ITERATIONS && more; k++) {
					more = false;
					mObject.resolveCollisionWithBounds();
				}
			}
	
			public float getPosX() {
				return mObject.mPosX;
			}
	
			public float getPosY() {
				return mObject.mPosY;
			}
			
			public void setPressed(boolean value){
				iPressed = value;
			}
			
			/**
			 * Setting the last position equal to the new one gives zero velocity, so a released
			 * drag carries no momentum.
			 */
			public void setX(float newValue) {
				mObject.mAccelX = 0;
				mObject.mPosX = newValue;
				mObject.mLastPosX = newValue;
			}
			
			public void setY(float newValue) {
				mObject.mAccelY = 0;
				mObject.mPosY = newValue;
				mObject.mLastPosY = newValue;
			}
			
			public void setStartPos(){
				mObject.mAccelX = 0;
				mObject.mPosX = startX;
				mObject.mLastPosX = startX;
				mObject.mPosY = startY;
				mObject.mLastPosY = startY;
			}
		}
	
		/**
		 * Verlet particle: each step adds the scaled last displacement and the stored acceleration
		 * times dT squared. The acceleration stored at the end is first used in the next step.
		 */
		class Particle {
			private float mAccelX;
			private float mAccelY;
			private float mLastPosX;
			private float mLastPosY;
			private float mPosX;
			private float mPosY;
			private final float mOneMinusFriction = 1.0f - sFriction;
	
			Particle() {
				mLastPosX = startX;
				mPosX = startX;
				mLastPosY = startY;
				mPosY = startY;
			}
	
			public void computePhysics(float sx, float sy, float dT, float dTC) {
				// u = f(t) / m * t^2
				float gx = -sx * 1000.0F;
				float gy = -sy * 1000.0F;
				float m=0.5f;
				if(SETTING_MOVE_IMAGE_POSITION_ID==2) m=0.01f;
				float ax = gx * m;
				float ay = gy * m;
				final float dTdT = dT * dT;
				// With friction 0.1, 90% of the previous displacement carries into this step.
				final float x = mPosX + mOneMinusFriction * dTC * (mPosX - mLastPosX) + mAccelX * dTdT;
				final float y = mPosY + mOneMinusFriction * dTC * (mPosY - mLastPosY) + mAccelY * dTdT;
				mLastPosX = mPosX;
				mLastPosY = mPosY;
				mPosX = x;
				mPosY = y;
				mAccelX = ax;
				mAccelY = ay;
			}
	
			/**
			 * Keeps the image inside [0, bound minus image size] on each axis, except that the
			 * exit mode may open one edge while the last image is shown. Horizontal modes are 2,
			 * 3, 6 and 7, vertical modes are 0, 1, 4 and 5, and any other mode clamps all four
			 * edges.
			 */
			public void resolveCollisionWithBounds() {
				final float xmax = mHorizontalBound;
				final float ymax = mVerticalBound;
				final float x = mPosX;
				final float y = mPosY;
				int exit_image = 2;
            	if(SETTING_IMAGE_PICTURE3==0) exit_image=1;
            	// Direction tweaks
            	switch(SETTING_EXIT_MODE){
					// Mode 2, left edge by drag: while the finger is down on the last image, the
					// image closes once x is below minus half its width, for example -200 for a
					// 400 px wide image.
					case 2:
						if (x+sObjectWidth > xmax) {
							mPosX = xmax-sObjectWidth;
					        mLastPosX = xmax-sObjectWidth;
					    } else if (x < 0) {
					    	if(iPressed==true && iDisplayMode>=exit_image){
					    		if(x < 0-sObjectWidth/2 && iDisplayMode==exit_image) ChangeImage(0);
					    	}
					    	else{	
					    		mPosX = 0;
					    		mLastPosX = 0;
					    	}
					    }
						break;
					// Mode 3, right edge by drag: the display closes once more than half the image
					// width passes the right edge while it is being dragged.
					case 3:
						if (x+sObjectWidth > xmax && !(iPressed==true && iDisplayMode>=exit_image)) {
							mPosX = xmax-sObjectWidth;
					        mLastPosX = xmax-sObjectWidth;
					    } else if (x+sObjectWidth/2 > xmax && iPressed==true && iDisplayMode==exit_image) {
					    	ChangeImage(0);
					    }else if(x < 0){
					    	mPosX = 0;
							mLastPosX = 0;
					    }
						break;
					// Mode 6, left edge by sliding: with no finger down on the last image, the
					// left edge is open and the display closes once the image is fully off screen.
					case 6:
						if (x+sObjectWidth > xmax) {
							mPosX = xmax-sObjectWidth;
					        mLastPosX = xmax-sObjectWidth;
					    } else if (x < 0) {
					    	if(iPressed==false && iDisplayMode>=exit_image){
					    		if(x < 0-sObjectWidth && iDisplayMode==exit_image) ChangeImage(0);
					    	}
					    	else{
					    		mPosX = 0;
					    		mLastPosX = 0;
					    	}
					    }
						break;
					// Mode 7, right edge by sliding: the display closes once the image's left side
					// passes the right edge with no finger down.
					case 7:
						if (x+sObjectWidth > xmax && !(iPressed==false && iDisplayMode>=exit_image)) {
							mPosX = xmax-sObjectWidth;
					        mLastPosX = xmax-sObjectWidth;
					    } else if (x > xmax) {
					    	if(iPressed==false && iDisplayMode==exit_image) ChangeImage(0);
					    } else if (x < 0) {
					    	mPosX = 0;
					    	mLastPosX = 0;
					    }
						break;
					default:
						if (x+sObjectWidth > xmax) {
							mPosX = xmax-sObjectWidth;
					        mLastPosX = xmax-sObjectWidth;
					    } else if (x < 0) {
					    	mPosX = 0;
					    	mLastPosX = 0;
					    }
						break;
					}
				// Vertical modes follow the same pattern: 0 drags out through the top, 1 drags out
				// through the bottom, 4 slides out through the top, and 5 slides out through the
				// bottom.
				switch(SETTING_EXIT_MODE){
					case 0: if(y+sObjectHeight > ymax){
							mPosY = ymax-sObjectHeight;
				            mLastPosY = ymax-sObjectHeight;
						} else if(y < 0 && !(iPressed==true && iDisplayMode>=exit_image)){
							mPosY = 0;
				            mLastPosY = 0;
						} else if(y < 0-sObjectHeight/2 && iPressed==true && iDisplayMode==exit_image){
							ChangeImage(0);
						}
						break;
					case 1: if(y+sObjectHeight > ymax && !(iPressed==true && iDisplayMode>=exit_image)){
							mPosY = ymax-sObjectHeight;
				            mLastPosY = ymax-sObjectHeight;
						} else if(y+sObjectHeight/2 > ymax && iPressed==true && iDisplayMode==exit_image){
							ChangeImage(0);
						} else if(y < 0){
							mPosY = 0;
				            mLastPosY = 0;
						}
						break;
					case 4:
						if(y+sObjectHeight > ymax){
							mPosY = ymax-sObjectHeight;
				            mLastPosY = ymax-sObjectHeight;
						} else if(y < 0 && (iDisplayMode<exit_image || iPressed==true)){
							mPosY = 0;
				            mLastPosY = 0;
						} else if(y < 0-sObjectHeight && iDisplayMode==exit_image && !iPressed){
							ChangeImage(0);
						}
						break;
					case 5:
						if(y+sObjectHeight > ymax && !(iPressed==false && iDisplayMode>=exit_image)){
							mPosY = ymax-sObjectHeight;
				            mLastPosY = ymax-sObjectHeight;
						} else if(y > ymax && iPressed==false && iDisplayMode==exit_image){
							ChangeImage(0);
						} else if(y < 0){
							mPosY = 0;
				            mLastPosY = 0;
						}
						break;
					default:
						if(y+sObjectHeight > ymax){
							mPosY = ymax-sObjectHeight;
				            mLastPosY = ymax-sObjectHeight;
						} else if(y < 0){
							mPosY = 0;
				            mLastPosY = 0;
						}
						break;
				}
			}
		}
	
		@Override
		protected void onDraw(Canvas canvas) {
			ParticleSystem particleSystem = mParticleSystem;
			// Estimated sensor-clock time for this frame, in the same nanosecond base as
			// event.timestamp.
			final long now = mSensorTimeStamp + (System.nanoTime() - mCpuTimeStamp);
			final float sx = mSensorX;
			final float sy = mSensorY;
			
			particleSystem.update(sx, sy, now);
			final float x = particleSystem.getPosX();
			final float y = particleSystem.getPosY();
			// The bitmap is drawn before the size fields are refreshed, so this frame's collision
			// check used the previous frame's image size.
			canvas.drawBitmap(mBitmap[iDisplayMode], x, y, null);
			// remember the current image size for collision and touch checks
	        sObjectHeight = aObjectHeight[iDisplayMode];
	        sObjectWidth = aObjectWidth[iDisplayMode];
			// Request another redraw
			invalidate();
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}


		@Override
		public boolean onTouch(View view, MotionEvent event) {
			int eventaction = event.getAction();
			ParticleSystem particleSystem = mParticleSystem;
			float X = event.getX();
			float Y = event.getY();
			switch (eventaction ) {
			// The press flag is set before the hit test, so physics pauses even for a touch that
			// misses the image.
			case MotionEvent.ACTION_DOWN: 
				objID = 0;
				relX = 0.0f;
				relY = 0.0f;
				particleSystem.setPressed(true);
				//get RealX from particle system
				final float ObjX = particleSystem.getPosX();
				final float ObjY = particleSystem.getPosY();
				if(X>ObjX && X<(sObjectWidth+ObjX) && Y>ObjY && Y<(sObjectHeight+ObjY)){
					objID = 1;
					relX = X-ObjX;
					relY = Y-ObjY;
					break;
				}
				// touch missed the object: fall through and release it
			case MotionEvent.ACTION_MOVE:
				// Without a grabbed image, a move falls through to the release code below.
				if(objID>0){		
					// finger moves a selected piece
					particleSystem.setX(X-relX);
					particleSystem.setY(Y-relY);
					break;
				} 
			case MotionEvent.ACTION_UP: 
				particleSystem.setPressed(false);
				objID = 0;
				break;
			}
			invalidate(); // redraw screen
			// The event is always consumed, so the view receives the rest of each gesture.
			return true;
		}
	}
}
