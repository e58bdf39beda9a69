/*
 * Robolectric tests that drive the image display through Host and check what appears by drawing
 * the content view into a bitmap and searching it for each picture's corner colour. Each test puts
 * its choices into a shared preferences editor. They reach the app only when display() or the test
 * commits them. The display is then started with show_menu false, or through the settings, and fed
 * Back keys, touches and sensor readings. Time moves only through run(), in steps of at most 16
 * ms, so reveal delays and movement are measured against those steps.
 */
package com.dalranex.magicianstoolkit2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import host.Host;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDisplay;

/**
 * At mdpi one dp is one pixel, so the 320 by 480 screen and every expected rectangle below are in
 * pixels; the first test overrides the size to 300 by 150.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class DisplayImageActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences.Editor prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit();
    private final Host host = new Host();

    @Before
    public void device() {
        // Every test here has all four sensors. The first delay defaults to 0, and a test's own
        // put of that key before the commit replaces it.
        Host.addSensors();
        prefs.putInt("SETTING_DELAY_1", 0);
    }

    /** Starts the display straight on the saved choices, as the extra show_menu = false asks. */
    private void display() {
        // The commit comes first because the app reads the saved values when it starts; anything
        // put after this call stays unsaved until the next commit.
        prefs.commit();
        host.start(Host.launchIntent().putExtra("show_menu", false));
        run(20);
    }

    /** Lets time pass while the screen redraws, as a phone's does every 16 ms. */
    private void run(int millis) {
        // run(50) becomes steps of 16, 16, 16 and 2 ms. After each step a laid-out SimulationView
        // on top is drawn once; the width check skips it before layout, since a zero-width bitmap
        // cannot be created, and the null check lets a run continue after the last activity has
        // finished.
        for (int step; millis > 0; millis -= step) {
            host.run(step = Math.min(millis, 16));
            View view = host.top() == null ? null : ((ViewGroup) host.top().findViewById(android.R.id.content)).getChildAt(0);
            if (view instanceof DisplayImageActivity.SimulationView && view.getWidth() > 0) frame();
        }
    }

    /** Two accelerometer readings that swing fast; the app takes one each 100 ms of real time. */
    private void shake() throws InterruptedException {
        // The 110 ms real-time sleep puts the resting reading and the 25 swing on x into different
        // 100 ms samples; without it both could land in one.
        Host.sense(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f);
        Thread.sleep(110);
        Host.sense(Sensor.TYPE_ACCELEROMETER, 25f, 0f, 9.81f);
        run(20);
    }

    private void back() {
        host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        run(20);
    }

    private void touch(int action, float x, float y) {
        host.top().dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private void drag(Rect from, int dx, int dy) {
        touch(MotionEvent.ACTION_DOWN, from.centerX(), from.centerY());
        touch(MotionEvent.ACTION_MOVE, from.centerX() + dx, from.centerY() + dy);
        run(16);
        touch(MotionEvent.ACTION_UP, from.centerX() + dx, from.centerY() + dy);
        run(20);
    }

    /** Draws the screen as the user sees it and returns where the picture shows, or null. */
    private Rect shown(String picture) {
        // Boxes every pixel equal to the decoded picture's top-left pixel, so this relies on that
        // colour appearing nowhere else on screen: any stray match widens the box.
        Bitmap screen = frame();
        int colour = BitmapFactory.decodeResource(app.getResources(), app.getResources().getIdentifier(picture, "drawable", app.getPackageName())).getPixel(0, 0);
        Rect box = null;
        for (int y = 0; y < screen.getHeight(); y++)
            for (int x = 0; x < screen.getWidth(); x++)
                if (screen.getPixel(x, y) == colour) {
                    // The first match seeds a one-pixel box and union stretches it, so matches at
                    // (7,2) and (3,5) give left 3, top 2, right 8, bottom 6.
                    if (box == null) box = new Rect(x, y, x + 1, y + 1);
                    box.union(x, y, x + 1, y + 1);
                }
        return box;
    }

    private Bitmap frame() {
        View view = ((ViewGroup) host.top().findViewById(android.R.id.content)).getChildAt(0);
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        return screen;
    }

    private void assertBox(Rect expected, Rect actual) {
        assertNotNull(actual);
        // One pixel either way on each edge is allowed so that rounding of a scaled picture does
        // not fail the match.
        assertTrue(expected + " != " + actual, Math.abs(expected.left - actual.left) <= 1 && Math.abs(expected.top - actual.top) <= 1
                && Math.abs(expected.right - actual.right) <= 1 && Math.abs(expected.bottom - actual.bottom) <= 1);
    }

    private void sense(int type, float[] values, int times) {
        for (int i = 0; i < times && host.top() != null; i++) {
            Host.sense(type, values);
            run(16);
        }
    }

    @Test
    @Config(qualifiers = "w300dp-h150dp-mdpi")
    public void displayIsFullScreenWithTheFirstImageFittedAndTheOthersSizedAndPlaced() {
        // pic0 fills the 150-pixel height at 100 wide against the right edge with position 8;
        // SETTING_IMAGE_SIZE_1 at 20 gives pic0_1 the same box, while SETTING_IMAGE_SIZE_2 at 10
        // halves pic0_2 to 50 by 75, keeping its top-right corner.
        prefs.putInt("SETTING_IMAGE_SIZE_1", 20).putInt("SETTING_IMAGE_SIZE_2", 10).putInt("SETTING_IMAGE_POSITION_ID", 8)
                .putInt("SETTING_REVEAL_1", 1).putInt("SETTING_REVEAL_2", 1).putInt("SETTING_DELAY_2", 0).commit();
        host.start(Host.launchIntent());
        host.top().findViewById(R.id.button1).performClick();
        run(50);
        assertTrue(host.top() instanceof DisplayImageActivity);
        assertTrue((host.top().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertNull(host.top().getActionBar());
        assertBox(new Rect(200, 0, 300, 150), shown("pic0"));
        back();
        assertBox(new Rect(200, 0, 300, 150), shown("pic0_1"));
        run(1000);
        back();
        assertBox(new Rect(200, 0, 250, 75), shown("pic0_2"));
    }

    @Test
    public void proximityThenDarknessRevealTheNextImagesAfterTheirDelays() {
        prefs.putInt("SETTING_REVEAL_1", 0).putInt("SETTING_DELAY_1", 2).putInt("SETTING_REVEAL_2", 3).putInt("SETTING_DELAY_2", 0);
        display();
        Host.sense(Sensor.TYPE_LIGHT, 300f);
        Host.sense(Sensor.TYPE_PROXIMITY, 5f);
        run(20);
        assertNotNull(shown("pic0"));
        Host.sense(Sensor.TYPE_PROXIMITY, 0f);
        // With SETTING_DELAY_1 at 2, covering leaves pic0 up after 900 ms and shows pic0_1 by 1100
        // ms, so the delay ends between them.
        run(900);
        assertNotNull(shown("pic0"));
        run(200);
        assertNotNull(shown("pic0_1"));
        run(1000);
        // Light at 160 does not reveal pic0_2 but 100 does, so the threshold lies between them;
        // with SETTING_DELAY_2 at 0 the change shows within 20 ms.
        Host.sense(Sensor.TYPE_LIGHT, 160f);
        run(20);
        assertNotNull(shown("pic0_1"));
        Host.sense(Sensor.TYPE_LIGHT, 100f);
        run(20);
        assertNotNull(shown("pic0_2"));
    }

    @Test
    public void backThenShakeRevealTheNextImages() throws InterruptedException {
        prefs.putInt("SETTING_REVEAL_1", 1).putInt("SETTING_REVEAL_2", 2);
        display();
        back();
        assertNotNull(shown("pic0_1"));
        run(1100);
        Host.sense(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f);
        Thread.sleep(110);
        Host.sense(Sensor.TYPE_ACCELEROMETER, 2f, 0f, 9.81f);
        run(20);
        assertNotNull(shown("pic0_1"));
        shake();
        assertNotNull(shown("pic0_2"));
    }

    @Test
    public void dragMovesTheImageAndATouchBesideItDoesNot() {
        display();
        Rect start = shown("pic0");
        // On the default screen pic0 starts 120 by 180 at (100, 150); the touch at (10, 200) is
        // beside it, so that move leaves it in place.
        assertBox(new Rect(100, 150, 220, 330), start);
        touch(MotionEvent.ACTION_DOWN, 10, 200);
        touch(MotionEvent.ACTION_MOVE, 60, 250);
        touch(MotionEvent.ACTION_UP, 60, 250);
        assertBox(start, shown("pic0"));
        drag(start, -50, 60);
        // A drag of (-50, 60) turns (100, 150, 220, 330) into (50, 210, 170, 390).
        Rect moved = new Rect(start);
        moved.offset(-50, 60);
        assertBox(moved, shown("pic0"));
    }

    @Test
    public void tiltMovesTheImageOutsideTheDeadZone() {
        prefs.putInt("SETTING_MOVE_IMAGE_POSITION_ID", 1);
        display();
        Rect start = shown("pic0");
        // With movement 1 the accelerometer moves the picture: readings of 0.5 either way leave it
        // still, while x at -5 pushes it more than 10 pixels right with its top unchanged.
        sense(Sensor.TYPE_ACCELEROMETER, new float[] {-0.5f, 0.5f, 9.81f}, 10);
        assertBox(start, shown("pic0"));
        sense(Sensor.TYPE_ACCELEROMETER, new float[] {-5f, 0f, 9.81f}, 10);
        Rect now = shown("pic0");
        assertTrue(now.left > start.left + 10);
        assertEquals(start.top, now.top);
    }

    @Test
    public void aMagnetMovesTheImageAwayFromTheFirstReading() {
        prefs.putInt("SETTING_MOVE_IMAGE_POSITION_ID", 2);
        display();
        Rect start = shown("pic0");
        // The first magnetic reading is the baseline, so equal readings move nothing; raising y by
        // 300, from -30 to 270, moves the picture up and not across.
        sense(Sensor.TYPE_MAGNETIC_FIELD, new float[] {20f, -30f, -40f}, 10);
        assertBox(start, shown("pic0"));
        sense(Sensor.TYPE_MAGNETIC_FIELD, new float[] {20f, 270f, -40f}, 10);
        Rect now = shown("pic0");
        assertTrue(now.top < start.top - 10);
        assertEquals(start.left, now.left);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        display();
        start = shown("pic0");
        sense(Sensor.TYPE_MAGNETIC_FIELD, new float[] {20f, -30f, -40f}, 10);
        assertBox(start, shown("pic0"));
    }

    @Test
    public void draggingTheLastImageHalfOffTheEdgeCloses() {
        prefs.putInt("SETTING_EXIT_MODE", 3).putInt("SETTING_REVEAL_1", 1).putInt("SETTING_IMAGE_PICTURE3", 0);
        display();
        // Dragging pic0 160 right would put it at 260 to 380, but it stops against the 320-pixel
        // edge at 200 to 320, and the display stays open.
        drag(shown("pic0"), 160, 0);
        assertBox(new Rect(200, 150, 320, 330), shown("pic0"));
        back();
        run(1100);
        // If pic0_1 starts where pic0 did, 100 to 220, the 80 drag leaves it at 180 to 300, inside
        // the screen. The further 90 puts 70 of its 120 pixels past the edge, which is more than
        // half, and the display closes.
        drag(shown("pic0_1"), 80, 0);
        assertNotNull(host.top());
        drag(shown("pic0_1"), 90, 0);
        assertNull(host.top());
    }

    @Test
    public void lettingTheLastImageSlideOffTheEdgeCloses() {
        prefs.putInt("SETTING_EXIT_MODE", 5).putInt("SETTING_MOVE_IMAGE_POSITION_ID", 1).putInt("SETTING_REVEAL_1", 1)
                .putInt("SETTING_IMAGE_PICTURE3", 0);
        display();
        sense(Sensor.TYPE_ACCELEROMETER, new float[] {0f, 9f, 9.81f}, 40);
        assertBox(new Rect(100, 300, 220, 480), shown("pic0"));
        back();
        run(1100);
        sense(Sensor.TYPE_ACCELEROMETER, new float[] {0f, 9f, 9.81f}, 40);
        assertNull(host.top());
    }

    @Test
    public void shakingClosesTheLastImage() throws InterruptedException {
        prefs.putInt("SETTING_EXIT_MODE", 8).putInt("SETTING_REVEAL_1", 1).putInt("SETTING_REVEAL_2", 1);
        display();
        back();
        run(1100);
        back();
        run(1100);
        shake();
        assertNull(host.top());
    }

    @Test
    public void backClosesTheDisplayOnlyWhenNoRevealUsesIt() {
        // With reveals on proximity and light, Back has nothing to reveal and closes the display.
        // With SETTING_REVEAL_1 at 1, the first Back shows pic0_1. The second reveal uses
        // proximity, so a later Back leaves pic0_1 up.
        prefs.putInt("SETTING_REVEAL_1", 0).putInt("SETTING_REVEAL_2", 3);
        display();
        back();
        assertNull(host.top());
        prefs.putInt("SETTING_REVEAL_1", 1).putInt("SETTING_REVEAL_2", 0);
        display();
        back();
        run(1100);
        back();
        assertNotNull(shown("pic0_1"));
    }

    @Test
    public void startsStraightOnTheSavedChoicesWithoutTheSettings() {
        prefs.putInt("SETTING_IMAGE_CATEGORY1", 2).putInt("SETTING_IMAGE_PICTURE1", 5)
                .putInt("SETTING_IMAGE_CATEGORY2", 4).putInt("SETTING_IMAGE_PICTURE2", 9).putInt("SETTING_REVEAL_1", 1);
        display();
        assertTrue(host.top() instanceof DisplayImageActivity);
        assertNotNull(shown("pic2_5"));
        back();
        assertNotNull(shown("pic4_1"));
    }
}
