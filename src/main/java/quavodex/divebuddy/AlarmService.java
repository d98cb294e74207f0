package quavodex.divebuddy;

import android.app.IntentService;
import android.content.Intent;

/**
 * Service that runs in the background and handles the alarm timer
 * It shows nothing itself; when the time is up it starts AlarmDialog
 */
public class AlarmService extends IntentService {

    static final String SEND_ACTION = "Send_Action";
    volatile boolean stopped = false;
    long trigger;

    public AlarmService() {
        super("AlarmService");
    }
    /**
     * A "stopTimer" intent stops the run whose startID it carries. Any other start broadcasts its
     * own startId, so a client can later ask for that run to be stopped.
     */
    public int onStartCommand (Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A sticky restart hands in a null intent, which asks for nothing to stop.
        if (intent != null && intent.getBooleanExtra("stopTimer", false)) {
            // The stop intent itself queues behind the running countdown, so the countdown is told
            // here; it reads the flag each second.
            stopped = true;
            stopSelfResult(intent.getIntExtra("startID", 0));
        } else {
            Intent inte = new Intent();
            inte.putExtra("startID", startId);
            inte.setAction(SEND_ACTION);
            getApplicationContext().sendBroadcast(inte);
        }
        return START_STICKY;
    }

    protected void onHandleIntent (Intent intent) {
        // A sticky restart hands in no intent, and so no countdown to run.
        if (intent == null) return;
        //read stop flag and trigger time
        stopped = intent.getBooleanExtra("stopTimer", false);
        trigger = intent.getLongExtra("triggerTime", 0);

        //wait for the indicated time or until the thread is stopped
        while (!stopped && System.currentTimeMillis() < trigger) {
            synchronized (this) {
                try {
                    //space out every second
                    int min = 59 - (int) (trigger - System.currentTimeMillis()) / 1000;
                    //broadcast
                    Intent inte = new Intent();
                    inte.putExtra("timeLeft", min);
                    inte.setAction(SEND_ACTION);
                    getApplicationContext().sendBroadcast(inte);
                    // Polls about once a second; wait() on this releases the monitor while it
                    // sleeps.
                    wait(1000);

                } catch (Exception e) {

                    e.printStackTrace();
                }

            }
        }

        // The alert only opens when the loop ended because the trigger time passed.
        if (!stopped) {
            //sound dialog & beeper
            Intent alertIntent = new Intent(getApplicationContext(), AlarmDialog.class);
            // NEW_TASK is required to start an activity from a service context.
            alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(alertIntent);
        }
    }
}
