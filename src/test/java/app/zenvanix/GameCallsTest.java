/*
 * Tests the methods DhdActivity offers the engine, on one activity that is set up after the game's
 * image is placed where the import publishes it. The tests cover the touch screen's size and
 * gesture insets, vibration strength, the choice of tilt sensor, the tilt angle for each display
 * rotation and across pause and resume, the update notice and its link, and joystick motion going
 * to SDL. Listener checks come after idling the main looper.
 */
package app.zenvanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Insets;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.vibrator.PrebakedSegment;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVibrator;

/** Job 9: the engine's calls into the game activity. */
@RunWith(RobolectricTestRunner.class)
public class GameCallsTest {
  private final ActivityController<DhdActivity> controller;
  private final DhdActivity game;

  public GameCallsTest() throws Exception {
    // The new Phone only gives the files location here; the game's disc must be there before the
    // activity is set up.
    Disc.game(new Phone(1L << 33).file(DiscImport.DISC_NAME));
    controller = Robolectric.buildActivity(DhdActivity.class).setup();
    game = controller.get();
  }

  private void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void touchScreenAndBuzz() throws ReflectiveOperationException {
    // screen[0] is the horizontal dpi times 1000, rounded, and screen[2] and screen[5] are the
    // left and bottom gesture insets, or 0 when the window has no insets.
    int[] screen = game.touchScreen();
    assertEquals(Math.round(game.getResources().getDisplayMetrics().xdpi * 1000), screen[0]);
    WindowInsets insets = game.getWindow().getDecorView().getRootWindowInsets();
    Insets gestures = insets == null ? Insets.NONE : Screen.gestureInsets(insets);
    assertEquals(gestures.left, screen[2]);
    assertEquals(gestures.bottom, screen[5]);
    Vibrator vibrator = game.getSystemService(Vibrator.class);
    shadowOf(vibrator).setHasVibrator(true);
    // ShadowVibrator keeps the recorded segments in a private static list, which is read by
    // reflection after each buzz.
    Field recorded = ShadowVibrator.class.getDeclaredField("vibrationEffectSegments");
    recorded.setAccessible(true);
    List<?> segments = (List<?>) recorded.get(null);
    // Strengths 3, 2 and 1 map to a heavy click, a double click and a tick.
    int[][] effects = {{3, VibrationEffect.EFFECT_HEAVY_CLICK}, {2, VibrationEffect.EFFECT_DOUBLE_CLICK},
        {1, VibrationEffect.EFFECT_TICK}};
    for (int[] e : effects) {
      game.touchBuzz(e[0]);
      assertEquals(e[1], ((PrebakedSegment) segments.get(0)).getEffectId());
    }
    segments.clear();
    shadowOf(vibrator).setHasVibrator(false);
    // With no vibrator, a buzz records nothing.
    game.touchBuzz(3);
    assertTrue(segments.isEmpty());
  }

  @Test
  public void tiltTurnsWithTheWindowAndStaysAcrossPause() {
    SensorManager sensors = game.getSystemService(SensorManager.class);
    // Tilt can't start without a motion sensor; with only an accelerometer, that is what gets
    // registered.
    assertFalse(game.touchTiltOn(true));
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    shadowOf(sensors).addSensor(accelerometer);
    assertTrue(game.touchTiltOn(true));
    idle();
    assertTrue(shadowOf(sensors).hasListener(shadowOf(sensors).getListeners().get(0), accelerometer));
    game.touchTiltOn(false);
    // Once a game rotation vector exists, turning tilt on again registers that sensor instead of
    // the accelerometer.
    Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR);
    shadowOf(sensors).addSensor(rotation);
    assertTrue(game.touchTiltOn(true));
    idle();
    assertTrue(shadowOf(sensors).hasListener(shadowOf(sensors).getListeners().get(0), rotation));
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());
    // Expected angles for the same vector: -26.565 is atan2(-0.2, 0.4) in degrees, and each
    // quarter turn of the display adds 90, so 243.435 wraps to -116.565.
    float[][] turns = {{Surface.ROTATION_0, -26.565f}, {Surface.ROTATION_90, 63.435f},
        {Surface.ROTATION_180, 153.435f}, {Surface.ROTATION_270, -116.565f}};
    for (float[] turn : turns) {
      shadowOf(game.getDisplay()).setRotation((int) turn[0]);
      shadowOf(sensors).sendSensorEventToListeners(
          SensorEventBuilder.newBuilder().setSensor(rotation).setValues(new float[] {0.4f, -0.2f, 0}).build());
      assertEquals(turn[1], game.touchTilt(), 0.01f);
    }
    // Pausing unregisters the sensor; resuming registers one listener again because tilt is still
    // on.
    controller.pause();
    assertTrue(shadowOf(sensors).getListeners().isEmpty());
    controller.resume();
    assertEquals(1, shadowOf(sensors).getListeners().size());
    game.touchTiltOn(false);
    idle();
    assertTrue(shadowOf(sensors).getListeners().isEmpty());
    // With tilt off the angle is NaN, and the orientation goes back from fixed landscape to sensor
    // landscape.
    assertTrue(Float.isNaN(game.touchTilt()));
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.getRequestedOrientation());
  }

  /**
   * Shows the notice for version 9.0 and returns it as the content's last child, or null once it
   * is gone.
   */
  private TextView notice(String url) {
    game.updateNotice("9.0", url);
    idle();
    ViewGroup content = game.findViewById(android.R.id.content);
    View last = content.getChildAt(content.getChildCount() - 1);
    return last instanceof TextView ? (TextView) last : null;
  }

  @Test
  public void updateNoticeOpensASafePageOnTapAndGoesByItself() {
    // A link inside UpdatePage.REPOSITORY opens as given; a link anywhere else opens
    // UpdatePage.RELEASES instead.
    String page = UpdatePage.REPOSITORY + "releases/tag/9.0";
    TextView tapped = notice(page);
    tapped.performClick();
    // Tapping removes the notice from the screen.
    assertEquals(null, tapped.getParent());
    Intent view = shadowOf(game).getNextStartedActivity();
    assertEquals(page, view.getDataString());
    notice("https://elsewhere.example/").performClick();
    assertEquals(UpdatePage.RELEASES, shadowOf(game).getNextStartedActivity().getDataString());
    assertTrue(notice(page) != null);
    // After 16 seconds of looper time no TextView is left, so the notice removes itself within
    // that time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
    ViewGroup content = game.findViewById(android.R.id.content);
    for (int i = 0; i < content.getChildCount(); i++) assertFalse(content.getChildAt(i) instanceof TextView);
  }

  /**
   * A one-pointer ACTION_MOVE from device 7 with the given input source.
   */
  private static MotionEvent motion(int source) {
    MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
    MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
    return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] {p},
        new MotionEvent.PointerCoords[] {c}, 0, 0, 1, 1, 7, 0, source, 0);
  }

  @Test
  public void joystickMotionGoesToSdlAndTellsItsDeviceOnce() {
    View surface = ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
    surface.setFocusable(false);
    assertTrue(game.dispatchGenericMotionEvent(motion(InputDevice.SOURCE_JOYSTICK)));
    assertTrue(game.dispatchGenericMotionEvent(motion(InputDevice.SOURCE_JOYSTICK)));
    // Both joystick events are logged under SDL, but the device is logged under libmain only once.
    assertEquals(2, ShadowLog.getLogsForTag("SDL").stream()
        .filter(l -> l.msg.equals("joystick motion from device 7")).count());
    assertEquals(1, ShadowLog.getLogsForTag("libmain").size());
    // Touchscreen motion isn't handled here, so dispatch returns false.
    assertFalse(game.dispatchGenericMotionEvent(motion(InputDevice.SOURCE_TOUCHSCREEN)));
  }
}
