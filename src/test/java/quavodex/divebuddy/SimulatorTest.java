/*
 * Exercises the altimeter simulator screen, drawer position 3, through its altitude field, dial
 * and start/stop button. The needle's rotation tracks the altitude at 30 degrees per 1000 ft, so
 * 12000 ft is a full turn and 3000 ft is 90 degrees. Touching the dial sets the altitude from the
 * touch's angle around the dial centre. Starting a run animates the needle down toward the ground
 * while the altitude and time fields count; stopping clears the animation and restores the start
 * altitude.
 */
package quavodex.divebuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class SimulatorTest {
    MainActivity main;
    View needle;
    TextView alti;
    TextView button;

    @Before
    public void setUp() {
        main = AppDriver.launchMain();
        AppDriver.pick(main, 3);
        needle = main.findViewById(R.id.analog_needle);
        alti = (TextView) main.findViewById(R.id.ffsim_alti);
        button = (TextView) main.findViewById(R.id.start_stopffsim);
    }

    /**
     * Sends a single-pointer event with zero times through the activity's window, which routes it
     * to the view under the point.
     */
    void touch(int action, float x, float y) {
        main.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * Advances the main looper in 100 ms steps rather than one jump, so each step's posted frames
     * and updates run in turn.
     */
    static void idle(int tenths) {
        for (int i = 0; i < tenths; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void typingOrDraggingSetsTheAltitude() {
        assertEquals("12000", alti.getText().toString());
        alti.setText("3000");
        assertEquals(90f, needle.getRotation(), 0.01f);

        alti.setText("12000");
        View dial = main.findViewById(R.id.analog_back);
        int[] at = new int[2];
        dial.getLocationOnScreen(at);
        // The dial's centre in screen coordinates; touches 100 px from it land on a clock
        // position.
        float cx = at[0] + dial.getWidth() / 2f;
        float cy = at[1] + dial.getHeight() / 2f;
        // from 12 o'clock back to 9 o'clock, then on to 6 o'clock
        touch(MotionEvent.ACTION_DOWN, cx - 100, cy);
        assertEquals(270f, needle.getRotation(), 0.5f);
        assertEquals("9000", alti.getText().toString());
        // A move straight below the centre points the needle at 6 o'clock, 180 degrees, which is
        // 6000 ft.
        touch(MotionEvent.ACTION_MOVE, cx, cy + 100);
        assertEquals(180f, needle.getRotation(), 0.5f);
        assertEquals("6000", alti.getText().toString());
    }

    @Test
    public void startRunsTheFreefallAndStopEndsIt() throws Exception {
        // frames then come only as the clock moves on, not all at once
        ShadowChoreographer.setPaused(true);
        button.performClick();
        assertEquals("Stop", button.getText().toString());
        // the altitude follows the wall clock, the time the looper's clock
        idle(1);
        Thread.sleep(1000);
        // 1.5 s of looper time in all, so the time field reads 1 point something seconds.
        idle(14);
        Animation fall = needle.getAnimation();
        assertTrue(fall.hasStarted() && !fall.hasEnded());
        Transformation turn = new Transformation();
        // Samples the running animation at the current uptime to read the needle's angle mid-fall.
        fall.getTransformation(SystemClock.uptimeMillis(), turn);
        float[] m = new float[9];
        turn.getMatrix().getValues(m);
        // a little back from the full turn (360 degrees) that 12000 ft starts at
        double deg = Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X]));
        assertTrue(deg < 0 && deg > -30);
        int alt = Integer.parseInt(alti.getText().toString());
        assertTrue(alt < 12000 && alt > 11000);
        TextView time = (TextView) main.findViewById(R.id.ffsim_time);
        assertTrue(time.getText().toString().matches("1\\.\\ds"));

        button.performClick();
        AppDriver.idle();
        // Stop clears the needle animation and returns the field and button to their starting
        // state.
        assertNull(needle.getAnimation());
        assertEquals("Start", button.getText().toString());
        assertEquals("12000", alti.getText().toString());
    }

    @Test
    public void anEmptySpeedRunsAtTheLastOneAndEveryFallEndsAtTheGround() {
        TextView speed = (TextView) main.findViewById(R.id.ffsim_speed);
        speed.setText("");
        button.performClick();
        assertEquals("Stop", button.getText().toString());
        assertEquals("120", speed.getText().toString());
        // 12000 ft at 120 mph takes 70.9 s: the needle is at 0 ft as the run ends
        Interpolator fall = needle.getAnimation().getInterpolator();
        // The interpolator reaches 1 at the run's end, so the needle lands at 0 ft.
        assertEquals(1f, fall.getInterpolation(1f), 0.001f);
        button.performClick();

        // 10 ft, under a second of accelerating fall: a quarter of it falls in the first half
        alti.setText("10");
        button.performClick();
        fall = needle.getAnimation().getInterpolator();
        // Under constant acceleration distance grows with the square of time: 0.5 squared is 0.25.
        assertEquals(0.25f, fall.getInterpolation(0.5f), 0.01f);
        assertEquals(1f, fall.getInterpolation(1f), 0.01f);
    }
}
