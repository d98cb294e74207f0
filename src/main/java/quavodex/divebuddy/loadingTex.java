/*
 * Animates a loading label on a java.util.Timer thread, passing "Loading" with zero to three dots
 * to ldm each second until stop.
 */
package quavodex.divebuddy;

import java.util.Timer;
import java.util.TimerTask;

public class loadingTex {

    String ldmsg = "Loading";
    Timer t = new Timer();
    loadmsg ldm;

    public void start() {
        // One run a second, the first one second from now.
        t.schedule(new chgTxt(), 1000, 1000);
    }

    public void stop() {
        // A cancelled Timer can't schedule again, so start after stop throws
        // IllegalStateException.
        t.cancel();
    }

    public static abstract class loadmsg{
        public abstract void gotloadmsg(String msg);
    }

    class chgTxt extends TimerTask{

        @Override
         public void run() {
            if(!ldmsg.equals("Loading..."))
                ldmsg += ".";
            else
                ldmsg = "Loading";
             // Runs on the Timer's own thread; ldm must be set before start.
             ldm.gotloadmsg(ldmsg);
         }
    }
}
