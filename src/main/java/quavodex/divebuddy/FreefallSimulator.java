/*
 * Simulates a freefall on an analog altimeter dial. The user sets an exit altitude by dragging the
 * needle or typing it, sets a freefall speed in mph, and Start sweeps the needle back to zero.
 * Altitude maps to needle angle at 12000 ft per full turn, with rots counting extra turns; the
 * touch handler and the text watcher keep st_alt, rots and prevangle in step. rotNeed computes the
 * fall time and starts a RotateAnimation, whose start launches a 40 ms CountDownTimer that writes
 * the falling altitude and elapsed time. The simulating flag gates editing, dragging and the
 * timer's writes; a run ends through Stop, onPause or the animation's end.
 */
package quavodex.divebuddy;

import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class FreefallSimulator extends Fragment {
    /**
     * Freefall speed in mph; rotNeed turns it into ft/s with 5280/3600, so 120 gives 176 ft/s.
     */
    int ff_speed = 120;
    /**
     * Exit altitude in feet, mirrored in ffsim_alti; 12000 ft is one full needle turn.
     */
    int st_alt = 12000;
    int scWidth;
    boolean simulating = false;
    /**
     * Dial center in raw screen coordinates: X is half the screen width, and Y is set once layout
     * is done.
     */
    double centerX,centerY;
    /**
     * Last needle angle in degrees, from 0 up to but not including 360, used to spot crossings of
     * the 12 o'clock mark.
     */
    double prevangle = 0;
    /**
     * Number of whole 12000 ft turns added to the angle's share; starting at 1 makes a first drag
     * to 90 degrees read 15000.
     */
    int rots = 1;
    /**
     * Wall-clock time the needle started moving, and the milliseconds elapsed shown in ffsim_time.
     */
    long anistart,telaps = 0;
    CountDownTimer ctdn;
    Handler handler;
    PowerManager wakelock;

    private Runnable countdown = new Runnable() {
        @Override
        public void run() {
            while (simulating){
                // Turns needle rotation back into feet at 12000 per 360 degrees, so 90 degrees
                // gives 3000.
                int tempalt = (int) (12000 * getView().findViewById(R.id.analog_needle).getRotation() / 360);
                EditText altv = (EditText) getView().findViewById(R.id.ffsim_alti);
                altv.setText(String.valueOf(tempalt));
            }
            //If countdown is interrupted, then finish with st_altitude
            EditText altv = (EditText) getView().findViewById(R.id.ffsim_alti);
            altv.setText(String.valueOf(st_alt));
        }
    };

    public static FreefallSimulator newInstance(int position){
        FreefallSimulator ffs = new FreefallSimulator();

        return ffs;
    }

    @Override
    public void onPause(){
        super.onPause();
        // Clearing the flag makes the timer's next tick cancel itself.
        getView().findViewById(R.id.analog_needle).clearAnimation();
        simulating = false;
    }

    @Override
    public void onStart(){
        super.onStart();


    }

    public void runCountdown(){
        handler = new Handler();
    }

    public void rotNeed(){
        try {
            // Speed is read here, before disableEdit locks the field.
            ff_speed = Integer.valueOf(((EditText) getView().findViewById(R.id.ffsim_speed)).getText().toString());
        } catch (NumberFormatException e) {
            // An empty speed runs at the last one used, 120 at first, and shows it again.
            ((EditText) getView().findViewById(R.id.ffsim_speed)).setText(String.valueOf(ff_speed));
        }

        ImageView iv = (ImageView) getView().findViewById(R.id.analog_needle);
        // The static rotation is zeroed so the animation's own angles place the needle; e.g. 15000
        // ft starts at 450 degrees, one and a quarter turns, and sweeps down to 0.
        iv.setRotation(0);
        double rotamt = (double) st_alt / 12000 * 360;
        RotateAnimation rotani = new RotateAnimation((float) rotamt, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        //Determine time for needle to rotate
        double acceldur = (ff_speed * 5280 / 3600.0) / 32.174;
        // acceldur is the time to reach ff_speed from rest at 32.174 ft/s², and left is the
        // altitude remaining after falling 16.087·t² in that time: at 120 mph, 5.47 s and 12000 -
        // 481 = 11519 ft.
        double left = st_alt + (-16.087 * (acceldur*acceldur));
        int duration;
        // Past terminal speed the rest is fallen at constant speed, 11519 / 176 = 65.4 s, so 12000
        // ft at 120 mph takes about 70,900 ms. Otherwise the whole drop is spent accelerating, t =
        // sqrt(h / 16.087), e.g. 400 ft takes 4986 ms.
        if (left > 0){
            double lindur = left / (ff_speed * 5280 / 3600.0);
            duration = (int) ((acceldur + lindur) * 1000);
        } else {
            //will never reach terminal in the given altitude.
            duration = (int) (Math.sqrt(st_alt/16.087) * 1000);
        }

        rotani.setDuration(duration);
        // The interpolator is given the same speed, duration, altitude and acceleration time that
        // the duration was built from.
        rotani.setInterpolator(new FreefallInterpolator(ff_speed, duration, st_alt, acceldur));
        rotani.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Progress is measured from this wall-clock start rather than from the timer's own
                // count.
                anistart = System.currentTimeMillis();
                ctdn = new CountDownTimer(animation.getDuration(), 40) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // A tick after the run has stopped cancels the timer instead of writing
                        // stale values.
                        if (simulating) {
                            long diff = System.currentTimeMillis() - anistart;
                            long dur = animation.getDuration();
                            double inp = (double) diff / dur;
                            // The interpolated value is read as the share of altitude lost: at
                            // 0.25 with 12000 ft the display shows 9000.
                            double tempalt = (1 - animation.getInterpolator().getInterpolation((float) inp)) * (double) st_alt;
                            EditText altv = (EditText) getView().findViewById(R.id.ffsim_alti);
                            altv.setText(String.valueOf((int) Math.floor(tempalt)));

                            telaps = dur - millisUntilFinished;
                            TextView ffst = (TextView) getView().findViewById(R.id.ffsim_time);
                            // telaps/100 is long division, which truncates to tenths: 5432 ms
                            // shows as 5.4s.
                            ffst.setText(String.valueOf(Math.floor(telaps/100) / 10.0) + "s");
                        } else {
                            this.cancel();
                        }
                    }

                    @Override
                    public void onFinish() {
                    }
                };
                ctdn.start();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing simulating first lets the altitude text written below reach the text
                // watcher, which resyncs rots and prevangle from st_alt.
                simulating = false;
                // The screen may time out again once the run has ended, however it ended.
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                Button b = (Button) getView().findViewById(R.id.start_stopffsim);
                b.setText("Start");
                try {
                    Thread.sleep(500);
                } catch (Exception e){
                }
                // enableEdit also cancels and drops the countdown timer.
                enableEdit();
                // Returns the needle from the zero rotation set in rotNeed to the angle of the
                // chosen exit altitude.
                getView().findViewById(R.id.analog_needle).setRotation((float)prevangle);
                EditText altv = (EditText) getView().findViewById(R.id.ffsim_alti);
                altv.setText(String.valueOf(st_alt));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        iv.startAnimation(rotani);
    }
    @Override
    public void onCreate(Bundle savedInstance){
        super.onCreate(savedInstance);
    }
     /**
      * Reverses disableEdit and cancels the countdown timer, if there is one, so no further ticks
      * write to the fields.
      */
     public void enableEdit(){
         ((EditText) getView().findViewById(R.id.ffsim_alti)).setFocusableInTouchMode(true);
         ((EditText) getView().findViewById(R.id.ffsim_alti)).setFocusable(true);
         ((EditText) getView().findViewById(R.id.ffsim_speed)).setFocusable(true);
         ((EditText) getView().findViewById(R.id.ffsim_speed)).setFocusableInTouchMode(true);
         ((EditText) getView().findViewById(R.id.ffsim_speed)).setEnabled(true);
         if (ctdn != null){
             ctdn.cancel();
         }
         ctdn = null;
         ((EditText) getView().findViewById(R.id.ffsim_alti)).setClickable(true);
     }

    /**
     * Locks both inputs for a run: the speed field is disabled, and the altitude field is made
     * unfocusable and unclickable while the timer keeps writing its text.
     */
    public void disableEdit(){
        ((EditText) getView().findViewById(R.id.ffsim_alti)).setFocusableInTouchMode(false);
        ((EditText) getView().findViewById(R.id.ffsim_alti)).setFocusable(false);
        ((EditText) getView().findViewById(R.id.ffsim_speed)).setFocusable(false);
        ((EditText) getView().findViewById(R.id.ffsim_speed)).setFocusableInTouchMode(false);
        ((EditText) getView().findViewById(R.id.ffsim_speed)).setEnabled(false);
        ((EditText) getView().findViewById(R.id.ffsim_alti)).setClickable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance){

        View v = inflater.inflate(R.layout.freefall_sim, container, false);
        ((ImageView) v.findViewById(R.id.analog_back)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            if (!simulating){
                // Keeps the parent view from taking over the gesture while the needle follows the
                // finger.
                v.getParent().requestDisallowInterceptTouchEvent(true);

                ImageView iv = (ImageView) getView().findViewById(R.id.analog_needle);

                double deltaY = event.getRawY() - centerY;
                double deltaX = event.getRawX() - centerX;

                // Passing deltaX first and negating deltaY, since screen Y grows downward,
                // measures clockwise from 12 o'clock: a touch right of center gives 90, below
                // gives 180, left gives -90.
                double angle = Math.atan2(deltaX, -deltaY) * (180 / Math.PI);

                //increase angle by 360 if angle is negative. This should only occur for counterclockwise rotation
                angle = angle < 0 ? angle + 360 : angle;
                iv.setRotation((float)angle);
                // Passing from the 270-360 quadrant into the 0-90 quadrant counts one more full turn,
                // passing the other way counts one less.
                if (angle >= 0.0 && angle < 90.00 && prevangle >=270.0 && prevangle < 360.0){
                    rots++;
                } else if (prevangle >= 0.0 && prevangle < 90.0 && angle >= 270.0 && angle < 360.0){
                    rots--;
                }

                // Example: angle 90 with rots 1 gives 3000 + 12000 = 15000.
                st_alt = (int) (angle/360 * 12000) + (rots * 12000);
                prevangle = angle;
                // Turning back past zero with rots at 0 drives st_alt negative, e.g. rots -1 at
                // 300 degrees gives -2000; the dial is then reset to zero.
                if (st_alt < 0){
                    st_alt = 0;
                    rots = 0;
                    iv.setRotation(0);
                    prevangle = 0;
                }
                EditText altv = (EditText) getView().findViewById(R.id.ffsim_alti);
                // Setting the text fires afterTextChanged, which recomputes rots and prevangle
                // from st_alt.
                altv.setText(String.valueOf(st_alt));
            }
            // The touch is consumed even during a run, so dragging then does nothing.
            return true;
            }
        });

        ImageView iv = (ImageView) v.findViewById(R.id.analog_needle);
        DisplayMetrics display = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(display);
        scWidth = display.widthPixels;

        //Reduce needle size
        v.findViewById(R.id.analog_needle).setPadding(0, Math.round(scWidth / 6), 0, Math.round(scWidth/6));
        // Assumes the dial is centered horizontally; integer division drops the half pixel on odd
        // widths.
        centerX = scWidth / 2;
        //Determine back center
        ViewTreeObserver vto = v.findViewById(R.id.analog_back).getViewTreeObserver();
        // The dial's screen position and height are known only after layout, so they are read in a
        // layout listener.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int[] location = new int[2];
                getView().findViewById(R.id.analog_back).getLocationOnScreen(location);
                centerY = location[1] + getView().findViewById(R.id.analog_back).getHeight() / 2;


                //Size the needle to the altimeter back.
                int bheight = getView().findViewById(R.id.analog_back).getHeight();
                ViewGroup.LayoutParams LP = getView().findViewById(R.id.analog_needle).getLayoutParams();
                // Example: a 600 px back gives a 500 px needle.
                LP.height = bheight - (bheight/6);
                getView().findViewById(R.id.analog_needle).setLayoutParams(LP);
                getView().findViewById(R.id.analog_needle).requestLayout();

                // removeOnGlobalLayoutListener exists only from Jelly Bean on, so older versions
                // use the deprecated name; removing the listener makes this sizing run once.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    getView().findViewById(R.id.analog_back).getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    getView().findViewById(R.id.analog_back).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });


        //Set up Button Listener
        Button b = (Button) v.findViewById(R.id.start_stopffsim);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                if (simulating){
                    //stop simulation
                    getView().findViewById(R.id.analog_needle).clearAnimation();
                    enableEdit();
                    ((Button)button).setText("Start");
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    simulating = false;
                } else {
                    //start simulation
                    rotNeed();
                    // disableEdit comes after rotNeed has read the speed field.
                    disableEdit();
                    ((Button)button).setText("Stop");

                    //Preventing the Screen from timing out and disabling the simulation midway
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    // The timer's ticks update the display only while this is true.
                    simulating = true;
                }
            }
        });


        //Set up TextView change capture!
        ((EditText) v.findViewById(R.id.ffsim_alti)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Skipped during a run, when the timer rewrites this field every 40 ms.
                if (!simulating) {
                    // An empty field leaves the previous altitude in place.
                    if (!s.toString().equals("")){
                        st_alt = Integer.parseInt(s.toString());

                        // st_alt / 12000 is already integer division; 15000 gives rots 1 and
                        // prevangle 3000 / 12000 × 360 = 90.
                        rots = (int) Math.floor(st_alt /12000);
                        prevangle = (st_alt % 12000) / 12000.0 * 360;

                        View needle = getView().findViewById(R.id.analog_needle);
                        needle.setRotation((float)prevangle);
                    }
                }
            }
        });
        return v;
    }

}
