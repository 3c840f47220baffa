package app.zenvanix;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.libsdl.app.SDLActivity;

public class DhdActivity extends SDLActivity {

    @Override
    protected String[] getLibraries() {
        // SDLActivity loads these libraries in this order.
        return new String[] { "SDL3", "main" };
    }

    /** Intent extra: open the touch-overlay editor instead of the game. */
    static final String EDIT_TOUCH_LAYOUT = "edit_touch_layout";

    /** Intent extra: the launcher has already checked the disc. */
    static final String LAUNCHER_CHECKED = "launcher_checked";

    /** How long the update notice stays on screen before it removes
     * itself. It can also be dismissed at any time by tapping it. */
    private static final int NOTICE_MS = 15_000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Record how the previous run ended on another thread, and wait
        // for it up to 2 s.
        Thread capture = new Thread(() -> LastExit.record(getApplicationContext()),
                "last exit");
        capture.start();
        // If recording takes longer than 2 s, startup goes on while it still runs. An interrupt is
        // passed on by restoring the flag.
        try { capture.join(2_000); }
        catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }

        // Without a usable disc image, open the launcher's disc picker
        // instead of the game.
        if (!discReady()) {
            // CLEAR_TASK with NEW_TASK replaces this task, so Back does not return to a game that
            // never started.
            startActivity(new Intent(this, LauncherActivity.class)
                            .setAction(LauncherActivity.DISC)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            // An Activity's onCreate must call through to super, even when it finishes at once.
            super.onCreate(savedInstanceState);
            finish();
            return;
        }

        // This is set only on the path that really starts the game.
        started = true;
        super.onCreate(savedInstanceState);
        Screen.underCutout(getWindow());

        // Tell the engine the screen's aspect ratio, long side over short.
        try {
            int[] size = Screen.size(this);
            int longSide = Math.max(size[0], size[1]);
            int shortSide = Math.min(size[0], size[1]);
            // For example, a 2400 x 1080 screen gives "2.2222222222222223" in either orientation.
            // A zero side sets nothing.
            if (shortSide > 0)
                nativeSetenv("DHD_MONITOR_ASPECT", Double.toString((double) longSide / shortSide));

            Intent intent = getIntent();
            if (intent != null && intent.getBooleanExtra(LAUNCHER_CHECKED, false))
                nativeSetenv("DHD_LAUNCHER_CHECKED", "1");
        }
        catch (Throwable reading) { Log.w(LauncherActivity.TAG, "no screen shape: " + reading); }
    }

    @Override
    protected String[] getArguments() {
        Intent intent = getIntent();
        return (intent != null && intent.getBooleanExtra(EDIT_TOUCH_LAYOUT, false))
                ? new String[] { "--touch-editor" }
                : new String[0];
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The listener is kept while paused. A non-null tiltListener means tilt is on, and
        // onResume registers it again.
        if (tiltListener != null)
            ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(tiltListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (tiltListener != null) registerTilt();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        rehideBars();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) rehideBars();
    }

    // Hide the system bars again now and once more after the next layout.
    private void rehideBars() {
        // Only in fullscreen mode. The posted call hides the bars again after the layout that the
        // change triggers.
        if (!mFullscreenModeActive) return;
        Screen.hideBars(getWindow());
        getWindow().getDecorView().post(new Runnable() { public void run() {
            if (mFullscreenModeActive) Screen.hideBars(getWindow());
        } });
    }

    /*
     * Tilt steering: the game rotation vector, or the accelerometer where
     * there is none, turned into a roll angle in the window's axes.
     */
    private SensorEventListener tiltListener;
    /** Degrees. NaN while tilt is off or before the first reading. */
    private volatile float roll = Float.NaN;

    /** The panel's dpi times 1000, then the gesture insets and the
     * display cutout's safe insets, each as left, top, right, bottom. */
    public int[] touchScreen() {
        // Ten entries, left as 0 where insets or a cutout are missing. For example, 403.4 dpi is
        // stored as 403400.
        int[] screen = new int[10];
        DisplayMetrics m = getResources().getDisplayMetrics();
        screen[0] = Math.round(m.xdpi * 1000);
        screen[1] = Math.round(m.ydpi * 1000);
        try {
            WindowInsets insets = getWindow().getDecorView().getRootWindowInsets();
            if (insets != null) {
                Insets gestures = Screen.gestureInsets(insets);
                screen[2] = gestures.left;
                screen[3] = gestures.top;
                screen[4] = gestures.right;
                screen[5] = gestures.bottom;
                DisplayCutout cutout = insets.getDisplayCutout();
                if (cutout != null) {
                    screen[6] = cutout.getSafeInsetLeft();
                    screen[7] = cutout.getSafeInsetTop();
                    screen[8] = cutout.getSafeInsetRight();
                    screen[9] = cutout.getSafeInsetBottom();
                }
            }
        } catch (Throwable noInsets) {
            Log.w(LauncherActivity.TAG, "no window insets: " + noInsets);
        }
        return screen;
    }

    public void touchBuzz(int strength) {
        Vibrator v = getSystemService(Vibrator.class);
        if (v == null || !v.hasVibrator()) return;
        // 3 gives a heavy click, 2 a double click, and any other value a tick.
        int effect = strength == 3 ? VibrationEffect.EFFECT_HEAVY_CLICK
                : strength == 2 ? VibrationEffect.EFFECT_DOUBLE_CLICK
                : VibrationEffect.EFFECT_TICK;
        v.vibrate(VibrationEffect.createPredefined(effect));
    }

    /**
     * This may be read off the main thread, which is why roll is volatile. NaN means no reading.
     */
    public float touchTilt() { return roll; }

    /** Turns tilt on or off on the main thread; answers whether there is
     * a sensor to tilt with. */
    public boolean touchTiltOn(boolean on) {
        // This is worked out on the calling thread and returned before the runnable runs.
        // tiltListener is only changed on the main thread.
        boolean available = tiltSensor() != null;
        runOnUiThread(new Runnable() { public void run() {
            SensorManager sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
            // Turning tilt on while it is already on, or off while already off, does nothing.
            if (on && tiltListener == null && available) {
                tiltListener = new SensorEventListener() {
                    private final float[] turn = new float[9];
                    public void onSensorChanged(SensorEvent event) {
                        float x = event.values[0], y = event.values[1];
                        // The game rotation vector is a rotation, not gravity: the bottom row of
                        // its matrix is the panel's up, as the accelerometer reads it.
                        if (event.sensor.getType() == Sensor.TYPE_GAME_ROTATION_VECTOR) {
                            SensorManager.getRotationMatrixFromVector(turn, event.values);
                            x = turn[6]; y = turn[7];
                        }
                        // The sensor reads in the panel's own axes; turn the
                        // reading by the window's rotation.
                        float t;
                        switch (Screen.rotation(DhdActivity.this)) {
                            // For example, at ROTATION_90 the reading (x, y) becomes (-y, x).
                            case Surface.ROTATION_90:  t = x; x = -y; y = t; break;
                            case Surface.ROTATION_270: t = x; x = y; y = -t; break;
                            case Surface.ROTATION_180: x = -x; y = -y; break;
                        }
                        // With x = 0 and y positive the roll is 0 degrees. The sign of x sets the
                        // side.
                        roll = (float) Math.toDegrees(Math.atan2(-x, y));
                    }
                    public void onAccuracyChanged(Sensor s, int a) {}
                };
                registerTilt();
                // Hold the current landscape side while tilting.
                setRequestedOrientation(Screen.rotation(DhdActivity.this) == Surface.ROTATION_270
                        ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                        : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (!on && tiltListener != null) {
                sensors.unregisterListener(tiltListener);
                tiltListener = null;
                roll = Float.NaN;
                // Turning tilt off frees the orientation to either landscape side again.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        } });
        return available;
    }

    /** The game rotation vector where there is one, else the accelerometer. */
    private Sensor tiltSensor() {
        SensorManager tiltMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (tiltMgr == null) return null;
        Sensor g = tiltMgr.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        return g != null ? g : tiltMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    private void registerTilt() {
        Sensor s = tiltSensor();
        if (s == null) return;
        SensorManager mgr = (SensorManager) getSystemService(SENSOR_SERVICE);
        mgr.registerListener(tiltListener, s, SensorManager.SENSOR_DELAY_GAME);
    }

    /** Whether the imported disc image is there and is the game; a copy
     * that isn't is removed. */
    private boolean discReady() {
        File disc = DiscImport.disc(this);
        if (!disc.isFile()) return false;
        try (RandomAccessFile file = new RandomAccessFile(disc, "r")) {
            String rejection = DiscImage.check(file.getChannel());
            // check() returns null for the game. Anything else describes why not, and the copy is
            // deleted below.
            if (rejection == null) return true;
            Log.w(LauncherActivity.TAG, "the disc image's copy isn't the game ("
                    + rejection + "); removed");
        } catch (IOException cantTell) {
            // Keep the copy when it can't be read.
            Log.w(LauncherActivity.TAG, "the disc image's copy can't be read: " + cantTell);
            // Returns without reaching the delete, so an unreadable copy stays on disk.
            return false;
        }
        disc.delete();
        return false;
    }

    /** Set once the game has been started in this process. */
    static volatile boolean started;

    /** Whether the last pad motion arrived while the surface didn't hold focus. */
    private boolean motionWithoutSurface;

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (PadMotion.dispatch(event, mSurface, SDLActivity.getMotionListener())) {
            boolean surfaceHasFocus = mSurface.hasFocus();
            // The first motion after the surface lost focus tells the
            // native side which device it came from.
            if (!surfaceHasFocus && !motionWithoutSurface)
                Native.padMotionFocus(event.getDeviceId());
            // This sends padMotionFocus once per run of motions without focus, and rearms once the
            // surface holds focus again.
            motionWithoutSurface = !surfaceHasFocus;
            return true;
        }
        return super.dispatchGenericMotionEvent(event);
    }

    /** A notice that a newer version is out; tapping it opens the
     * download page, and it also removes itself after NOTICE_MS. */
    public void updateNotice(String version, String url) {
        final String page = UpdatePage.safe(url);
        runOnUiThread(new Runnable() { public void run() {
            TextView note = new TextView(DhdActivity.this);
            note.setText("Downhill Revived " + version + " is out - tap for the download page");
            note.setTextColor(0xFFFFFFFF);
            note.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 15);
            note.setSingleLine(true);
            int pad = dp(10);
            note.setPadding(pad * 2, pad, pad * 2, pad);

            GradientDrawable back = new GradientDrawable();
            back.setColor(0xE0202020);
            back.setCornerRadius(dp(8));
            note.setBackground(back);

            FrameLayout.LayoutParams at = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            at.topMargin = dp(12);

            Runnable remove = new Runnable() { public void run() {
                // A null parent means the notice is already gone. Both the tap and the timer can
                // run this safely in either order.
                ViewGroup parent = (ViewGroup) note.getParent();
                if (parent != null) parent.removeView(note);
            } };
            note.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Close first: if starting the browser throws,
                        // the news has still been dismissed.
                        remove.run();
                        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(page))); }
                        catch (Throwable noBrowser) {
                            Log.w(LauncherActivity.TAG, "no browser for " + page + ": " + noBrowser);
                        }
                    } });
            addContentView(note, at);
            // The timer still fires after a tap. remove then finds no parent and does nothing.
            note.postDelayed(remove, NOTICE_MS);
        } });
    }

    /**
     * For example, at density 2.75, dp(10) is 27.5, which rounds to 28 px.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
}
