/*
 * Host and device stand-in, not part of the app: runs the app from its launcher in a desktop
 * window, as a phone would. The mouse is the finger, Escape the Back key, and keys send the
 * sensors' readings (see the README). Start it with the README's start command.
 */
package host;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.os.SystemClock;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUiAutomation;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class Launcher {
    private final ConcurrentLinkedQueue<InputEvent> input = new ConcurrentLinkedQueue<>();
    private volatile boolean covered, dark, closed;
    private volatile int tiltX, tiltY;
    private volatile long shakeUntil;
    private BufferedImage screen;
    private Bitmap bitmap;
    private int[] pixels;
    private String toast;
    private long toastUntil;

    @Test
    public void run() throws Exception {
        System.setProperty("java.awt.headless", "false");
        // -Dsensors=false: a device without sensors; -Dshow_menu=false: the display's extra
        if (!"false".equals(System.getProperty("sensors"))) Host.addSensors();
        Intent launch = Host.launchIntent();
        if ("false".equals(System.getProperty("show_menu"))) launch.putExtra("show_menu", false);
        Host host = new Host().start(launch);
        View decor = host.top().getWindow().getDecorView();
        screen = new BufferedImage(decor.getWidth(), decor.getHeight(), BufferedImage.TYPE_INT_RGB);
        JFrame frame = new JFrame("Android (Robolectric)");
        JPanel panel = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                synchronized (screen) {
                    g.drawImage(screen, 0, 0, null);
                }
            }
        };
        panel.setPreferredSize(new java.awt.Dimension(screen.getWidth(), screen.getHeight()));
        MouseAdapter mouse = new MouseAdapter() {
            private long down;

            @Override
            public void mousePressed(java.awt.event.MouseEvent e) {
                down = SystemClock.uptimeMillis();
                touch(MotionEvent.ACTION_DOWN, e);
            }

            @Override
            public void mouseDragged(java.awt.event.MouseEvent e) {
                touch(MotionEvent.ACTION_MOVE, e);
            }

            @Override
            public void mouseReleased(java.awt.event.MouseEvent e) {
                touch(MotionEvent.ACTION_UP, e);
            }

            private void touch(int action, java.awt.event.MouseEvent e) {
                // Every event carries a single pointer, so a mouse cannot give the two-finger
                // gestures a touch screen can.
                input.add(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, e.getX(), e.getY(), 0));
            }
        };
        panel.addMouseListener(mouse);
        panel.addMouseMotionListener(mouse);
        frame.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(java.awt.event.KeyEvent e) {
                key(e.getKeyCode(), true);
            }

            @Override
            public void keyReleased(java.awt.event.KeyEvent e) {
                key(e.getKeyCode(), false);
            }
        });
        frame.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent e) {
                closed = true;
            }
        });
        frame.add(panel);
        frame.pack();
        frame.setResizable(false);
        SwingUtilities.invokeLater(() -> frame.setVisible(true));

        long last = System.nanoTime(), lastSensed = 0;
        boolean wasCovered = false;
        int toasts = ShadowToast.shownToastCount();
        while (host.top() != null && !closed) {
            for (InputEvent e; (e = input.poll()) != null; ) ShadowUiAutomation.injectInputEvent(e);
            long now = System.nanoTime();
            host.run((now - last) / 1000000);
            last = now - (now - last) % 1000000;
            if (covered != wasCovered) Host.sense(Sensor.TYPE_PROXIMITY, (wasCovered = covered) ? 0f : 5f);
            // Each sensor gets a reading every 60 ms of device time, whatever rate the app
            // registered with, and only the values the keys allow: proximity 0 or 5, light 10 or
            // 300. On a phone the delivery rate follows the one asked for.
            if (SystemClock.uptimeMillis() - lastSensed >= 60) {
                lastSensed = SystemClock.uptimeMillis();
                float swing = lastSensed < shakeUntil ? ((lastSensed / 60) % 2 == 0 ? 15f : -15f) : 0f;
                Host.sense(Sensor.TYPE_ACCELEROMETER, -5f * tiltX + swing, 5f * tiltY, 9.81f);
                Host.sense(Sensor.TYPE_MAGNETIC_FIELD, 20f + 100f * tiltX, -30f - 100f * tiltY, -40f);
                Host.sense(Sensor.TYPE_LIGHT, dark ? 10f : 300f);
            }
            if (ShadowToast.shownToastCount() != toasts) {
                toasts = ShadowToast.shownToastCount();
                toast = ShadowToast.getTextOfLatestToast();
                // Every toast stays drawn for 3500 ms, which on Android is only the long duration;
                // a short toast there lasts about 2 s. Here it is always a grey box near the
                // bottom, whatever gravity the app sets.
                toastUntil = SystemClock.uptimeMillis() + 3500;
            }
            draw();
            panel.repaint();
            Thread.sleep(15);
        }
        frame.dispose();
    }

    /** Arrow keys tilt while held; P covers and uncovers the proximity sensor; D darkens; S shakes. */
    private void key(int code, boolean pressed) {
        int tilt = pressed ? 1 : 0;
        switch (code) {
            case java.awt.event.KeyEvent.VK_LEFT: tiltX = -tilt; break;
            case java.awt.event.KeyEvent.VK_RIGHT: tiltX = tilt; break;
            case java.awt.event.KeyEvent.VK_UP: tiltY = -tilt; break;
            case java.awt.event.KeyEvent.VK_DOWN: tiltY = tilt; break;
            case java.awt.event.KeyEvent.VK_P: if (pressed) covered = !covered; break;
            case java.awt.event.KeyEvent.VK_D: if (pressed) dark = !dark; break;
            case java.awt.event.KeyEvent.VK_S: if (pressed) shakeUntil = SystemClock.uptimeMillis() + 600; break;
            case java.awt.event.KeyEvent.VK_ESCAPE:
                long t = SystemClock.uptimeMillis();
                input.add(new KeyEvent(t, t, pressed ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
                break;
            default: break;
        }
    }

    /** Draws every window of the app, in window-type order, at its place on the screen. */
    private void draw() {
        List<View> roots = new ArrayList<>();
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames())
            roots.add(WindowManagerGlobal.getInstance().getRootView(name));
        roots.sort(Comparator.comparingInt(v -> ((WindowManager.LayoutParams) v.getLayoutParams()).type));
        if (bitmap == null) bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0);
        Canvas canvas = new Canvas(bitmap);
        int[] at = new int[2];
        for (View root : roots) {
            if (root.getVisibility() != View.VISIBLE || root.getWidth() == 0) continue;
            root.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            root.draw(canvas);
            canvas.restore();
        }
        if (pixels == null) pixels = new int[screen.getWidth() * screen.getHeight()];
        bitmap.getPixels(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        synchronized (screen) {
            screen.setRGB(0, 0, screen.getWidth(), screen.getHeight(), pixels, 0, screen.getWidth());
            if (toast != null && SystemClock.uptimeMillis() < toastUntil) {
                Graphics g = screen.getGraphics();
                int w = g.getFontMetrics().stringWidth(toast) + 24, y = screen.getHeight() - 80;
                g.setColor(new Color(50, 50, 50));
                g.fillRoundRect((screen.getWidth() - w) / 2, y, w, 32, 16, 16);
                g.setColor(Color.WHITE);
                g.drawString(toast, (screen.getWidth() - w) / 2 + 12, y + 21);
            }
        }
    }
}
