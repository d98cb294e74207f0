/*
 * Runs a countdown of 5 to 60 minutes in 5-minute steps, using one NumberPicker both to pick the
 * length and to show the minutes left, with one button toggling start and stop. startTime computes
 * the end time into oldmillis, swaps the picker to a 60-entry minute scale, sets an AlarmManager
 * alarm that opens AlarmDialog, and starts mrunnable ticking on a Handler. stopTime restores the
 * 12-entry picker and cancels both the alarm and the ticks. onPause saves started and oldmillis to
 * SharedPreferences and onCreateView reads them back, so a countdown whose end is still ahead
 * resumes its display when the view is rebuilt.
 */
package quavodex.divebuddy;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link loadTimerFrag.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link loadTimerFrag#newInstance} factory method to
 * create an instance of this fragment.
 */
public class loadTimerFrag extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    FragmentManager fm;
    Handler mHandler;
    BroadcastReceiver rcvr;
    Intent serv;
    SharedPreferences pref;
    int servID;
    boolean started = false;
    /**
     * Picker index shown when idle; index 8 of num_disp is "20", a 20-minute default.
     */
    private int preset = 8;
    /**
     * Idle labels: index k stands for (12 - k) * 5 minutes, so startTime turns index 0 into 60
     * minutes and index 11 into 5.
     */
    private String[] num_disp = {"60","55", "50", "45", "40", "35", "30", "25", "20", "15", "10", "5"};
    private String[] intervalarray = new String[60];
    private boolean sounding = false;
    private int current_num = 0;
    /**
     * Wall-clock time in ms at which the countdown ends; startTime sets it, onPause saves it and
     * onCreateView restores it.
     */
    long oldmillis;
    boolean fragmentSelected = true;
    /**
     * Picker index in countdown mode, where index i shows 59 - i minutes.
     */
    int curr_min = 60;
    private Runnable mrunnable = new Runnable() {
        @Override
        public void run() {
            try {

                // While time remains, show it and schedule the next tick; otherwise the countdown
                // is over and the picker goes back to idle.
                if (oldmillis - System.currentTimeMillis() > 0) {
                    NumberPicker vnp = (NumberPicker) getView().findViewById(R.id.numberPicker);

                    // picker index counts down: index 59 shows "0", index 0 shows "59"
                    int min = (int) (58 - (Math.ceil((oldmillis - System.currentTimeMillis()) / 60000)));

                    // Integer division runs before Math.ceil, so min is 58 minus the whole minutes
                    // left; with 1,199,000 ms left that is 58 - 19 = 39, shown as "20".
                    vnp.setValue(min);
                    // The next tick lands when the remaining time next crosses a whole minute,
                    // e.g. 1,199,000 % 60000 = 59,000 ms from now; on an exact minute the
                    // remainder is 0, so a full 60 s is used instead.
                    if ((oldmillis - System.currentTimeMillis()) % 60000 > 0) {
                        mHandler.postDelayed(this, (oldmillis - System.currentTimeMillis()) % 60000);

                    } else {
                        mHandler.postDelayed(this, 60000);
                    }
                } else {
                    stopTime((Button) getView().findViewById(R.id.timerButton), (NumberPicker) getView().findViewById(R.id.numberPicker));
                }
            } catch (NullPointerException e) {
                // getView() returns null once the view is gone; the exception ends the tick chain
                // because nothing is reposted.
                e.printStackTrace();
            }
        }
    };


    private int mParam1;

    private OnFragmentInteractionListener mListener;

    public loadTimerFrag() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param position Parameter 1.
     * @return A new instance of fragment loadTimerFrag.
     */
    public static loadTimerFrag newInstance(int position) {
        // The position goes into the arguments Bundle, which the framework keeps when it recreates
        // the fragment through the empty constructor; onCreate reads it back.
        loadTimerFrag fragment = new loadTimerFrag();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getInt(ARG_PARAM1);
        }
        IntentFilter inf = new IntentFilter("Send_Action");
        getActivity().registerReceiver(rcvr, inf);

    }

    /**
     * Example: picker index 8 ("20") gives 12 - 8 = 4 steps, so the end is now + 4 * 300000 ms (20
     * minutes) and curr_min = 59 - 20 = 39, which the 60-entry scale shows as "20".
     */
    public void startTime(Button btn, NumberPicker picker) {
        oldmillis = System.currentTimeMillis();
        curr_min = 59 - ((12 - picker.getValue()) * 5);
        oldmillis += (12 - picker.getValue()) * 300000;
        // The 60 labels go in before the range widens to 0..59, so every index the picker can
        // reach has a label.
        picker.setDisplayedValues(null);
        picker.setDisplayedValues(intervalarray);
        picker.setMaxValue(59);
        picker.setMinValue(0);
        picker.setValue(curr_min);
        btn.setText(getResources().getText(R.string.stop_timer));
        btn.setBackgroundResource(R.drawable.stop_timer);
        started = true;
        Intent inte = new Intent(getActivity(), AlarmDialog.class);
        AlarmManager am = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        // stopTime builds a PendingIntent with the same request code 0 and the same AlarmDialog
        // intent, so it matches this one and cancel removes this alarm; setting again with a
        // matching PendingIntent replaces the earlier alarm.
        PendingIntent pint = PendingIntent.getActivity(getActivity(), 0, inte, PendingIntent.FLAG_UPDATE_CURRENT);
        // From API 19 on, set is inexact, so setExact keeps the alarm from being deferred; older
        // releases fall back to set, which is exact there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            am.setExact(AlarmManager.RTC_WAKEUP, oldmillis, pint);
        else
            am.set(AlarmManager.RTC_WAKEUP, oldmillis, pint);
        useHandler();
    }

    public void stopTime(Button btn, NumberPicker picker) {
        picker.setClickable(true);
        curr_min = picker.getValue();
        // The range narrows to 0..11 before the 12 idle labels go in, the reverse of startTime's
        // order.
        picker.setMaxValue(11);
        picker.setMinValue(0);
        picker.setDisplayedValues(null);
        picker.setDisplayedValues(num_disp);
        picker.setValue(preset);
        btn.setBackgroundResource(R.drawable.start_timer);
        btn.setText(getResources().getText(R.string.start_timer));
        started = false;
        Intent inte = new Intent(getActivity(), AlarmDialog.class);
        PendingIntent pint = PendingIntent.getActivity(getActivity(), 0, inte, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) getActivity().getSystemService(
                Context.ALARM_SERVICE);
        am.cancel(pint);

        // Stops further ticks, since the runnable reposts itself until the end time passes.
        mHandler.removeCallbacks(mrunnable);
    }

    private void initButton(View v) {
        Button timerBtn = (Button) v.findViewById(R.id.timerButton);
        timerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clicked view is the button itself, so findViewById returns it.
                Button btn = (Button) v.findViewById(R.id.timerButton);
                NumberPicker picker = (NumberPicker) getView().findViewById(R.id.numberPicker);
                // started picks the branch; startTime and stopTime set it as well.
                if (started) {
                    started = false;
                    stopTime(btn, picker);
                } else {
                    started = true;
                    startTime(btn, picker);
                }
            }
        });
    }

    public void useHandler() {

        // Each start makes a new Handler, so the earlier one's tick chain ends here; stopTime
        // then removes the runnable from the latest one.
        if (mHandler != null) mHandler.removeCallbacks(mrunnable);
        mHandler = new Handler();

        // First tick after one second; after that the runnable schedules itself on minute
        // boundaries.
        mHandler.postDelayed(mrunnable, 1000);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        pref = getActivity().getSharedPreferences("diveBuddyLoadTimer", Context. MODE_PRIVATE);
        oldmillis = pref.getLong("targetTime", 0);
        // An end time of 0 (nothing saved) or one already passed means idle, whatever "running"
        // holds.
        if (System.currentTimeMillis() > oldmillis) {
            started = false;
        } else {
            started = pref.getBoolean("running", false);
            curr_min = (int) (58 - (Math.ceil((oldmillis - System.currentTimeMillis()) / 60000)));
        }
        fm = getFragmentManager();
        for (int i = 0; i < 60; i++) {
            intervalarray[59 - i] = String.valueOf(i);
        }

        View v = inflater.inflate(R.layout.load_timer, container, false);
        NumberPicker intervals = (NumberPicker) v.findViewById(R.id.numberPicker);
        intervals.setWrapSelectorWheel(false);
        intervals.setScaleX(1.5f);
        intervals.setScaleY(1.5f);
        // Keeps the picker's inner text field from taking focus, so values are chosen only by
        // scrolling.
        intervals.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // Resuming only rebuilds the display and the tick chain; the alarm set by startTime stays
        // with AlarmManager and is not set again.
        if (started && System.currentTimeMillis() <= oldmillis) {
            ((Button) v.findViewById(R.id.timerButton)).setText(getResources().getText(R.string.stop_timer));
            ((Button) v.findViewById(R.id.timerButton)).setBackgroundResource(R.drawable.stop_timer);

            intervals.setDisplayedValues(intervalarray);
            intervals.setMaxValue(59);
            intervals.setMinValue(0);
            intervals.setValue(curr_min);
            useHandler();
        } else {
            intervals.setDisplayedValues(num_disp);
            intervals.setMaxValue(11);
            intervals.setMinValue(0);
            intervals.setValue(preset);
            started = false;
        }

        initButton(v);

        return v;
    }


    /**
     * Forwards to the host activity; mListener is null before onAttach and after onDetach, so
     * calls then are dropped.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            fragmentSelected = true;
            // The host must implement the listener; otherwise attaching fails with a
            // ClassCastException naming the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        fragmentSelected = false;
    }

    @Override
    public void onPause() {
        super.onPause();  // Always call the superclass method first
        pref = getActivity().getSharedPreferences("diveBuddyLoadTimer", Context. MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Written on every pause so onCreateView can restore a running countdown; commit writes
        // synchronously before onPause returns.
        editor.putBoolean("running", started);
        editor.putLong("targetTime", oldmillis);
        editor.commit();
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);

    }

}
