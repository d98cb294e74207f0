/*
 * Covers the load timer from the picker through the alarm to the alert. The fragment's button
 * schedules an AlarmManager alarm and stores the countdown's end as targetTime in
 * diveBuddyLoadTimer preferences, which the screen reads again on return. AlarmService counts
 * down, broadcasting time left under SEND_ACTION, before opening AlarmDialog. The dialog rings the
 * default alarm tone and vibrates until dismissed or backed out. openAlert prepares the
 * MediaPlayer shadow so the tone can play, and collects each player created so the tests can check
 * it stops and is released.
 */
package quavodex.divebuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.Button;
import android.widget.NumberPicker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {

    /**
     * The picker's value is an index into its displayed labels, so this returns the text the user
     * sees.
     */
    static String label(NumberPicker p) {
        return p.getDisplayedValues()[p.getValue()];
    }

    @Test
    public void startCountsDownAndStopCancels() throws Exception {
        MainActivity main = AppDriver.launchMain();
        NumberPicker picker = (NumberPicker) main.findViewById(R.id.numberPicker);
        Button button = (Button) main.findViewById(R.id.timerButton);
        // Twelve labels run from "60" at index 0 down to "5" at index 11, and 20 minutes is the
        // default.
        assertEquals(12, picker.getMaxValue() + 1);
        assertEquals("60", picker.getDisplayedValues()[0]);
        assertEquals("5", picker.getDisplayedValues()[11]);
        assertEquals("20", label(picker));

        button.performClick();
        AppDriver.idle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        long ahead = alarm.triggerAtTime - System.currentTimeMillis();
        // The alarm lies about 20 minutes ahead; the lower bound allows for time spent before the
        // check.
        assertTrue(ahead > 19 * 60000 && ahead <= 20 * 60000);
        assertEquals("Stop", button.getText().toString());
        assertEquals("20", label(picker));

        // leave the screen; 12.5 minutes pass before coming back
        AppDriver.pick(main, 3);
        SharedPreferences timer = main.getSharedPreferences("diveBuddyLoadTimer", Context.MODE_PRIVATE);
        // Moving targetTime earlier while the timer screen is away stands for time passing; the
        // screen rebuilds its state from it when picked again.
        timer.edit().putLong("targetTime", timer.getLong("targetTime", 0) - 750000).commit();
        AppDriver.pick(main, 0);
        // Picking the screen again builds fresh views, so the old references are looked up anew.
        picker = (NumberPicker) main.findViewById(R.id.numberPicker);
        button = (Button) main.findViewById(R.id.timerButton);
        // 20 minutes less 12.5 leaves 7.5, which the picker shows as 8.
        assertEquals("8", label(picker));
        assertEquals("Stop", button.getText().toString());

        // Firing the alarm's PendingIntent opens the alert dialog, as the system would at the
        // trigger time.
        alarm.operation.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AlarmDialog.class.getName(), opened.getComponent().getClassName());

        button.performClick();
        AppDriver.idle();
        // Stop both cancels the scheduled alarm and resets the picker to its 20-minute default.
        assertNull(alarms.getNextScheduledAlarm());
        assertEquals("Start", button.getText().toString());
        assertEquals("20", label(picker));
        // no tick of the countdown from before the screen was left runs on after Stop
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("20", label(picker));
        assertNull(alarms.getNextScheduledAlarm());
    }

    static ActivityController<AlarmDialog> openAlert(final List<MediaPlayer> players) {
        Context app = RuntimeEnvironment.getApplication();
        // Registers a 30-second duration for the default alarm tone's URI, so the shadow
        // MediaPlayer can prepare and play it instead of failing on an unknown source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), new ShadowMediaPlayer.MediaInfo(30000, 0));
        // The dialog creates its own player; the listener hands it to the test.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });
        return Robolectric.buildActivity(AlarmDialog.class).setup();
    }

    @Test
    public void alertRingsAndVibratesUntilDismiss() {
        List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        AlarmDialog alert = openAlert(players).get();
        Vibrator vibrator = (Vibrator) alert.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(players.get(0).isPlaying());
        assertTrue(shadowOf(vibrator).isVibrating());
        // A repeat index of 0 restarts the vibration pattern from its start, so it keeps going
        // until cancelled.
        assertEquals(0, shadowOf(vibrator).getRepeat());

        Button dismiss = (Button) alert.findViewById(R.id.timer_dia_btn);
        assertEquals("Dismiss", dismiss.getText().toString());
        dismiss.performClick();
        assertFalse(players.get(0).isPlaying());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertTrue(alert.isFinishing());
    }

    @Test
    public void backOnTheAlertStopsRingingAndVibrating() {
        List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        ActivityController<AlarmDialog> alert = openAlert(players);
        alert.get().onBackPressed();
        assertTrue(alert.get().isFinishing());
        // Driving the lifecycle to destroy after Back releases the player, leaving it in the END
        // state.
        alert.pause().stop().destroy();
        assertFalse(players.get(0).isPlaying());
        assertFalse(shadowOf((Vibrator) alert.get().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    @Test
    public void serviceBroadcastsTimeLeftThenOpensTheAlert() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), AlarmService.class)
                .putExtra("triggerTime", System.currentTimeMillis() + 2500);
        // handleIntent runs the countdown on the test thread, so all broadcasts and the final
        // start have happened when it returns.
        Robolectric.buildIntentService(AlarmService.class, start).create().handleIntent();

        List<Integer> left = new ArrayList<Integer>();
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (sent.getAction().equals(AlarmService.SEND_ACTION)) {
                left.add(sent.getIntExtra("timeLeft", -1));
            }
        }
        // sent as a picker index: 59 - seconds left
        assertEquals(57, (int) left.get(0));
        // With 2.5 s to go, the first broadcast holds 57, two whole seconds left, and the last
        // holds 59, none.
        assertEquals(59, (int) left.get(left.size() - 1));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AlarmDialog.class.getName(), opened.getComponent().getClassName());
        // The service starts the activity from outside any activity, which needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void stopRequestEndsTheRunningCountdownAndAStickyRestartRunsNone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AlarmService service = Robolectric.buildIntentService(AlarmService.class).create().get();
        // as Android starts it: the countdown runs on the service's own thread, and the stop queues behind it
        service.onStartCommand(new Intent(app, AlarmService.class).putExtra("triggerTime", System.currentTimeMillis() + 2500), 0, 1);
        // The pause lets the countdown begin before the stop request is queued.
        Thread.sleep(300);
        // The stop request names start ID 1, the countdown started just above.
        service.onStartCommand(new Intent(app, AlarmService.class).putExtra("stopTimer", true).putExtra("startID", 1), 0, 2);
        // A null intent is how the system restarts a sticky service; it must not start a new
        // countdown.
        service.onStartCommand(null, 0, 3);
        // Sleeps past the 2.5 s trigger time, so any countdown still running would by now have
        // opened the alert.
        Thread.sleep(3500);
        AppDriver.idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
