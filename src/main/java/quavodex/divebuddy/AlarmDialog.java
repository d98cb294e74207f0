package quavodex.divebuddy;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

/**
 * Handles displaying the alarm alert and plays the alarm ringtone, also sets vibrations going
 */
public class AlarmDialog extends Activity {
    MediaPlayer mp;
    Vibrator vb;

    protected void onCreate(Bundle saveInstance) {
        super.onCreate(saveInstance);
        //start alarm playing (and vibrating)
        vb = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Pattern in ms: four 250 ms pulses split by 250 ms pauses, then a 2000 ms pause. Repeat
        // index 0 loops it until cancel().
        vb.vibrate(new long[]{250, 250, 250, 250, 250, 250, 250, 250, 2000}, 0);
        //set volume to max to make sure the user will hear the alarm ringing
        AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Sets the alarm stream to its maximum with no UI flags, so the alarm stays loud even if
        // the user has lowered it.
        am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
        mp = MediaPlayer.create(getApplicationContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
        mp.start();

        // These flags let the alert wake the device and show over the lock screen, since it is
        // launched from a background service.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.timer_alert_layout);

        Button btn = (Button) findViewById(R.id.timer_dia_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mp.stop();
                vb.cancel();
                finish();
            }
        });
    }

    // Sound and vibration stop however the alert closes, Back included, as Dismiss stops them,
    // and the player is released.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mp.stop();
        mp.release();
        vb.cancel();
    }
}
