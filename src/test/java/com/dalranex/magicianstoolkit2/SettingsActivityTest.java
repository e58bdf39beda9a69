/*
 * Robolectric tests of the settings screen, started from the launcher intent through Host, which
 * the first test checks lands on SettingsActivity. Tests that call Host.addSensors get all four
 * sensors; the others run on a device with none, which is what makes the toast test's choices get
 * refused. A button's picture is compared by the top-left pixel of its drawable against the same
 * pixel of a named drawable. Spinner choices go through pick(), so the app has reacted before each
 * check.
 */
package com.dalranex.magicianstoolkit2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ImageButton;
import android.widget.Spinner;
import host.Host;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The preferences are read directly, so a test's own edit().commit() seeds the values the
     * screen opens on, and the asserts read what Go saved.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    private final Host host = new Host();

    private Activity launch() {
        host.start(Host.launchIntent());
        return host.top();
    }

    private int colourOf(String picture) {
        // Two pictures sharing a top-left colour could not be told apart by this check.
        return BitmapFactory.decodeResource(app.getResources(), app.getResources().getIdentifier(picture, "drawable", app.getPackageName())).getPixel(0, 0);
    }

    private int shown(Activity a, int button) {
        // Adds the button index to imageButton0's id, which assumes the ids of imageButton0, 1 and
        // 2 are consecutive.
        return ((BitmapDrawable) ((ImageButton) a.findViewById(R.id.imageButton0 + button)).getDrawable()).getBitmap().getPixel(0, 0);
    }

    private Spinner spinner(Activity a, int id) {
        return (Spinner) a.findViewById(id);
    }

    private void pick(Activity a, int id, int position) {
        spinner(a, id).setSelection(position);
        // An AdapterView calls its selection listener after a later layout, not inside
        // setSelection, so the 100 ms run lets the app see the choice.
        host.run(100);
    }

    @Test
    public void launcherOpensTheDisplayWhichOpensTheSettingsForAResult() {
        assertTrue(launch() instanceof SettingsActivity);
    }

    @Test
    public void opensOnTheDefaultsOnFirstStart() {
        Host.addSensors();
        Activity a = launch();
        assertEquals(colourOf("pic0"), shown(a, 0));
        assertEquals(colourOf("pic0_1"), shown(a, 1));
        assertEquals(colourOf("pic0_2"), shown(a, 2));
        assertEquals(1, spinner(a, R.id.delay1).getSelectedItemPosition());
        assertEquals(0, spinner(a, R.id.reveal1).getSelectedItemPosition());
    }

    @Test
    public void opensOnTheStoredChoicesAndFallsBackFromAPictureBeyondItsCategory() {
        Host.addSensors();
        // A category or picture key with suffix N drives button N-1 and spinner categoryN-1, so
        // SETTING_IMAGE_CATEGORY2 is category1 and button 1. The test expects picture 7 of
        // category 1 to show as pic1_2.
        prefs.edit().putInt("SETTING_IMAGE_CATEGORY2", 3).putInt("SETTING_IMAGE_PICTURE2", 4)
                .putInt("SETTING_IMAGE_CATEGORY3", 1).putInt("SETTING_IMAGE_PICTURE3", 7)
                .putInt("SETTING_IMAGE_SIZE_2", 12).putInt("SETTING_REVEAL_2", 3).putInt("SETTING_DELAY_2", 2)
                .putInt("SETTING_IMAGE_POSITION_ID", 8).putInt("SETTING_MOVE_IMAGE_POSITION_ID", 2)
                .putInt("SETTING_EXIT_MODE", 6).commit();
        Activity a = launch();
        assertEquals(3, spinner(a, R.id.category1).getSelectedItemPosition());
        assertEquals(colourOf("pic3_4"), shown(a, 1));
        assertEquals(1, spinner(a, R.id.category2).getSelectedItemPosition());
        assertEquals(colourOf("pic1_2"), shown(a, 2));
        assertEquals(12, spinner(a, R.id.size2).getSelectedItemPosition());
        assertEquals(3, spinner(a, R.id.reveal2).getSelectedItemPosition());
        assertEquals(2, spinner(a, R.id.delay2).getSelectedItemPosition());
        assertEquals(8, spinner(a, R.id.ImagePosition).getSelectedItemPosition());
        assertEquals(2, spinner(a, R.id.MoveImageSpinner).getSelectedItemPosition());
        assertEquals(6, spinner(a, R.id.ExitModeSpinner).getSelectedItemPosition());
    }

    @Test
    public void tappingAButtonStepsThroughItsCategoryAndWraps() {
        prefs.edit().putInt("SETTING_IMAGE_CATEGORY2", 1).putInt("SETTING_IMAGE_PICTURE2", 3)
                .putInt("SETTING_IMAGE_CATEGORY3", 4).putInt("SETTING_IMAGE_PICTURE3", 2).commit();
        Activity a = launch();
        // Each tap steps the picture. Picture 3 of category 1 goes to pic1_1. Picture 2 of
        // category 4 goes to pic0 and then back to pic4_1. On button 0, pic0 goes to pic0_1.
        a.findViewById(R.id.imageButton1).performClick();
        assertEquals(colourOf("pic1_1"), shown(a, 1));
        a.findViewById(R.id.imageButton2).performClick();
        assertEquals(colourOf("pic0"), shown(a, 2));
        a.findViewById(R.id.imageButton2).performClick();
        assertEquals(colourOf("pic4_1"), shown(a, 2));
        a.findViewById(R.id.imageButton0).performClick();
        assertEquals(colourOf("pic0_1"), shown(a, 0));
    }

    @Test
    public void pickingACategoryRestartsItsButtonOnPictureOne() {
        Activity a = launch();
        a.findViewById(R.id.imageButton1).performClick();
        pick(a, R.id.category1, 3);
        assertEquals(colourOf("pic3_1"), shown(a, 1));
        a.findViewById(R.id.imageButton2).performClick();
        pick(a, R.id.category2, 2);
        assertEquals(colourOf("pic2_1"), shown(a, 2));
        assertEquals(colourOf("pic0"), shown(a, 0));
    }

    @Test
    public void aChoiceThatNeedsAMissingSensorIsRefusedWithAToast() {
        // With no sensors, reveal1's default 0, which needs proximity, is refused on opening and
        // moved to 1. Reveal 2 needs the accelerometer and 3 the light sensor. For
        // MoveImageSpinner, 1 needs the accelerometer and 2 the magnetic field sensor, and a
        // refused movement falls back to 0.
        Activity a = launch();
        assertEquals("No proximity sensor detected", ShadowToast.getTextOfLatestToast());
        assertEquals(1, spinner(a, R.id.reveal1).getSelectedItemPosition());
        pick(a, R.id.reveal2, 2);
        assertEquals("No accelerometer sensor detected", ShadowToast.getTextOfLatestToast());
        assertEquals(1, spinner(a, R.id.reveal2).getSelectedItemPosition());
        pick(a, R.id.reveal2, 3);
        assertEquals("No light sensor detected", ShadowToast.getTextOfLatestToast());
        pick(a, R.id.MoveImageSpinner, 2);
        assertEquals("No magnetic field sensor detected", ShadowToast.getTextOfLatestToast());
        assertEquals(0, spinner(a, R.id.MoveImageSpinner).getSelectedItemPosition());
        pick(a, R.id.MoveImageSpinner, 1);
        assertEquals("No accelerometer sensor detected", ShadowToast.getTextOfLatestToast());
        assertEquals(0, spinner(a, R.id.MoveImageSpinner).getSelectedItemPosition());
    }

    @Test
    public void aChoiceWhoseSensorIsThereIsKept() {
        Host.addSensors();
        Activity a = launch();
        pick(a, R.id.reveal1, 3);
        pick(a, R.id.MoveImageSpinner, 2);
        // Robolectric resets the toast count between tests, so zero means neither this launch nor
        // the picks raised a toast.
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(3, spinner(a, R.id.reveal1).getSelectedItemPosition());
        assertEquals(2, spinner(a, R.id.MoveImageSpinner).getSelectedItemPosition());
    }

    @Test
    public void goSavesTheChoicesAndStartsTheDisplay() {
        Host.addSensors();
        Activity a = launch();
        // The category2 spinner is saved one key higher, as SETTING_IMAGE_CATEGORY3, while size1
        // is saved under its own number. Picking category 4 restarts button 2 on picture 1, and
        // the single tap on button 0 stores SETTING_IMAGE_PICTURE1 as 1.
        pick(a, R.id.category2, 4);
        a.findViewById(R.id.imageButton0).performClick();
        pick(a, R.id.size1, 10);
        pick(a, R.id.reveal2, 2);
        pick(a, R.id.delay1, 3);
        pick(a, R.id.ImagePosition, 5);
        pick(a, R.id.MoveImageSpinner, 1);
        pick(a, R.id.ExitModeSpinner, 8);
        a.findViewById(R.id.button1).performClick();
        host.run(100);
        // Host hands this RESULT_OK to the display below when the settings finish, and the display
        // is then on top.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(host.top() instanceof DisplayImageActivity);
        assertEquals(4, prefs.getInt("SETTING_IMAGE_CATEGORY3", -1));
        assertEquals(1, prefs.getInt("SETTING_IMAGE_PICTURE3", -1));
        assertEquals(1, prefs.getInt("SETTING_IMAGE_PICTURE1", -1));
        assertEquals(1, prefs.getInt("SETTING_IMAGE_PICTURE2", -1));
        assertEquals(10, prefs.getInt("SETTING_IMAGE_SIZE_1", -1));
        assertEquals(0, prefs.getInt("SETTING_IMAGE_SIZE_2", -1));
        assertEquals(2, prefs.getInt("SETTING_REVEAL_2", -1));
        assertEquals(3, prefs.getInt("SETTING_DELAY_1", -1));
        assertEquals(5, prefs.getInt("SETTING_IMAGE_POSITION_ID", -1));
        assertEquals(1, prefs.getInt("SETTING_MOVE_IMAGE_POSITION_ID", -1));
        assertEquals(8, prefs.getInt("SETTING_EXIT_MODE", -1));
    }

    @Test
    public void backOnTheSettingsClosesTheApp() {
        Activity a = launch();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.run(100);
        // Given RESULT_CANCELED, the display below finishes too, so Host empties its stack;
        // nothing was saved, not even the exit mode key.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertNull(host.top());
        assertFalse(prefs.contains("SETTING_EXIT_MODE"));
    }

    @Test
    public void theOptionsMenuOpens() {
        Activity a = launch();
        a.openOptionsMenu();
        host.run(100);
        ArrayList<View> found = new ArrayList<>();
        // Searching every root view the window manager holds finds the menu item whichever window
        // it opens in.
        for (String window : WindowManagerGlobal.getInstance().getViewRootNames())
            WindowManagerGlobal.getInstance().getRootView(window).findViewsWithText(found, "Settings", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        assertTrue(found.get(0).isShown());
    }
}
