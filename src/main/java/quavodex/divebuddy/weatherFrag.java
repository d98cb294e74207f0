/*
 * Shows current weather for a place chosen in a location spinner: current position, home drop
 * zone, a place picked in a dialog, or up to three recent places. Each choice ends in a conditions
 * query run by getWeather. For the current position, getLatLong's fix first goes through
 * getGeoJSON's geolookup. getWeather fills the main views, stores picked places in shared
 * preferences, rebuilds the spinner and starts getMet, whose METAR rows supply dewpoint,
 * visibility, altimeter, clouds and density altitude. The tasks share fields such as cururl,
 * allowGrab, location_obtained, weathercoord and temp_f, and getWeather loads nothing unless
 * allowGrab was set first.
 */
package quavodex.divebuddy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activities that contain this fragment must implement the
 * {@link weatherFrag.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link weatherFrag#newInstance} factory method to
 * create an instance of this fragment.
 */

public class weatherFrag extends Fragment implements SelectHomeDZ.complete,pickOtherLoc.complete{

    /**
     * Set by onPickLoc so that the next checkHomeString selects position 3, the first recent
     * entry, which is where the newly picked place lands once it is saved.
     */
    boolean goFirst = false;
    boolean changetorecloc = false;
    JSONObject temp = null;

    /**
     * Surface temperature in Fahrenheit as text, kept from the last conditions result because
     * getMet later reads it for density altitude.
     */
    String temp_f = "";
    /**
     * Trimmed in onPostExecute to a name that is then looked up among the drawable resources for
     * the weather icon.
     */
    String icon_url = "";
    /**
     * Bearing in degrees as received; onPostExecute turns it into the opposite bearing for
     * display.
     */
    int wind_dir;
    double wind_spd;

    boolean spinstart = false;
    boolean geolook = false;

    /**
     * Loading text that mRunnable grows by one dot per tick.
     */
    String ldm = "Loading";
    String geourl = "";
    /**
     * Last conditions URL, set by an uncancelled fetch or by the geolookup; swipe refresh and
     * onNothingSelected fetch it again, and the station fallback compares against it.
     */
    String cururl = "";

    /**
     * True once a current-location request has been made, which stops case 0 from asking again and
     * lets a failed conditions result fall back to a nearby station; other choices and onPause set
     * it false.
     */
    Boolean location_obtained = false;

    /**
     * The "location" object from the last geolookup, read by getWeather's fallback for its station
     * list.
     */
    JSONObject gpsjson = new JSONObject();

    double dzwarnalpha = 1;

    /**
     * Opened in onCreateView, or in onResume if still null; holds unit choices, home drop zone
     * data and the semicolon-joined recent list.
     */
    SharedPreferences preferences = null;

    /**
     * Given to each dialog as its target fragment, with request code 1.
     */
    Fragment fragID = this;

    /**
     * One-shot gate: getWeather's background step loads only while this is true and clears it at
     * once, so a task started without it returns null.
     */
    boolean allowGrab = false;

    /**
     * Latitude then longitude of the observation site from the last conditions result, kept as
     * text for getMet's distance comparison.
     */
    String[] weathercoord = new String[2];

    /**
     * Pairs of a METAR cover code and the label that starts its text; getMet matches the codes
     * case-insensitively.
     */
    String[][] cloud_dec = {
            {"FEW", "Few at "},
            {"SCT", "Scattered at "},
            {"BKN", "Broken at "},
            {"OVC", "Overcast at "},
            {"VV", "Sky Obscured to "}
    };

    private OnFragmentInteractionListener mListener;

    /**
     * Set with a picked place so that the next conditions result is saved at the head of the
     * recent list, then cleared.
     */
    boolean getrecentloc = false;

    String[] recentLocs = {"","",""};

    /**
     * Spinner entries: three fixed choices followed by "Recent n" ones, rebuilt in full by
     * checkHomeString.
     */
    List<String> spinList;

    //for location
    getLatLong myLocation;

    // the latest weather and geolookup tasks, so that they can be cancelled
    getWeather weatherTask;
    getGeoJSON geoTask;

    /**
     * Spinner position last chosen, restored after each rebuild of the adapter.
     */
    private int prevspin = 0;

    /**
     * When true, the next selection event only records its position and clears the flag. It is set
     * before selections made by code so that they start no new work.
     */
    private Boolean mSpinnerFirstCall = false;

    /**
     * Set in onResume from unit preferences: windcon scales mph, tempcon true means Celsius,
     * altcon scales feet.
     */
    private double windcon = 1D;
    private boolean tempcon = false;
    private double altcon = 1D;

    /**
     * Stored unit indexes, also used to pick unit labels from JumpConstants.TEMP, WND and ALT.
     */
    private int tempp=0;
    private int wndp=0;
    private int altp=0;

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private int mParam1;
    private String mParam2;

    // handler for the background updating
    Handler mHandler;

    /**
     * Cycles the loading text. "Loading" has 7 characters, so dots are added up to "Loading..." at
     * 10, and the next tick resets it. It reposts itself every second until removeCallbacks stops
     * it.
     */
    private Runnable mRunnable = new Runnable() {

        public void run() {

            if (ldm.length() < 10)

            ldm = ldm + ".";

            else

                ldm = "Loading";

            ((TextView) getView().findViewById(R.id.updateinfo)).setText(ldm);

            mHandler.postDelayed(mRunnable, 1000);
        }
    };


    /**
     * Density altitude in feet from a temperature in kelvin and an altimeter setting in inches of
     * mercury. It uses standard-atmosphere values: 288.15 K and 29.92 inHg at sea level, a lapse
     * of 0.0065 K per metre (0.0019812 per foot), and the gas constant, gravity and molar mass of
     * air. The exponent works out near 0.235. At 288.15 K and 29.92 the ratio is 1, so the result
     * is 0. Warmer air or lower pressure gives a positive result.
     */
    public int calcDensityAlt(double temp, double alti){

        double tstan = 288.15;
        double lapse = 0.0019812;
        double gascon = 8.31432;
        double grav = 9.80665;
        double molmass = 0.0289644;
        double gamma = 0.0065;
        double pstan = 29.92;

        double power = (gamma*gascon)/((grav*molmass)-(gamma*gascon));

        double densalt = (tstan/lapse)*(1 - (Math.pow((alti/pstan)/(temp/tstan),power)));

        return (int) Math.round(densalt);
    }

    /**
     * Packs the position into the arguments bundle under ARG_PARAM1, which onCreate reads back
     * into mParam1.
     */
    public static weatherFrag newInstance(int position) {
        weatherFrag fragment = new weatherFrag();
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
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    // cancels the weather and geolookup tasks still running, if any
    private void cancelTasks(){
        if (geoTask != null) geoTask.cancel(true);
        if (weatherTask != null) weatherTask.cancel(true);
    }

    /**
     * Makes a new Handler on each call and starts the loading ticks; the first tick comes after
     * one second.
     */
    public void useHandler(){
        mHandler = new Handler();
        mHandler.postDelayed(mRunnable, 1000);
    }

    private void getDZCoords(){
        // Coordinates are stored as the raw long bits of doubles, so longBitsToDouble turns them
        // back; with nothing stored, both become 0.0. The fetch loads only if allowGrab is still
        // set from the spinner choice that led here.
        String dzlat = String.valueOf( Double.longBitsToDouble(preferences.getLong(JumpConstants.HOME_DZ_LAT, 0)));
        String dzlong = String.valueOf(Double.longBitsToDouble(preferences.getLong(JumpConstants.HOME_DZ_LONG, 0)));
        String query = "http://api.wunderground.com/api/YOUR_WUNDERGROUND_API_KEY/conditions/q/"+dzlat+","+dzlong+".json";
        new getWeather().execute(new String[]{query});

    }

    @Override
    public void onComplete(int ind) {
        try {
            if (ind == 99999) {

                ((Spinner) getView().findViewById(R.id.weather_loc_pick)).setSelection(0);

            } else {
                checkHomeString();

                ((Spinner) getView().findViewById(R.id.weather_loc_pick)).setSelection(1);

                getDZCoords();
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onPickLoc(String url) {
        try {
            if (!url.equals("")) {
                getrecentloc = true;
                goFirst = true;
                new getWeather().execute(new String[]{url});
            } else
                ((Spinner) getView().findViewById(R.id.weather_loc_pick)).setSelection(0);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the spinner's adapter from preferences on every call. The home entry reads "Home DZ
     * - name", or "Home DZ " with no stored name, and recent places follow in stored order.
     */
    private void checkHomeString(){
        String dzname = preferences.getString(JumpConstants.HOME_DZ_NAME,"");

        if(!dzname.equals(""))
            dzname = "- "+dzname;

        String curr = preferences.getString("recentLocs", "");

        spinList =  new ArrayList<String>();

        spinList.add("Current Location");

        spinList.add("Home DZ "+dzname);

        spinList.add("Other Location");

        Spinner spinner = (Spinner) getView().findViewById(R.id.weather_loc_pick);

        if(!curr.equals("")) {
            // The recent list is one string joined with semicolons: "A;B" gives "Recent 1: A" at
            // position 3 and "Recent 2: B" at position 4.
            String[] currarr = curr.split(";");

            for(int i = 0; i < currarr.length; i++){
                if(i+3 <= spinList.size()-1)
                    spinList.set(i+3,"Recent "+(i+1)+": " +currarr[i]);
                else
                    spinList.add(i + 3, "Recent " + (i+1) + ": " + currarr[i]);
            }
        }

        ArrayAdapter<String> weathloc = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, spinList);

        weathloc.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(weathloc);

        // Setting a new adapter and a non-zero position raises a selection event, and the flag
        // makes the listener skip it so that rebuilding the list does not fetch again.
        if(prevspin != 0)
            mSpinnerFirstCall = true;

        // Position 3 is "Recent 1", the place just saved at the head of the list.
        if(goFirst) {
            prevspin = 3;
            goFirst = false;
        }

        spinner.setSelection(prevspin);
    }

    private void showDZPick(){
        DialogFragment dzs = new SelectHomeDZ();
        dzs.show(getActivity().getSupportFragmentManager(),"pickDZ");
        dzs.setTargetFragment(fragID,1);

    }
    private void showOtherLoc(){
        DialogFragment dzs = new pickOtherLoc();
        dzs.show(getActivity().getSupportFragmentManager(),"pickLoc");
        dzs.setTargetFragment(fragID,1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.weather_frag, container, false);

        preferences = getActivity().getSharedPreferences("diveBuddyWeatherPrefs", Context.MODE_PRIVATE);

        if (preferences.contains("recentLocs")) {

            recentLocs = preferences.getString("recentLocs", "").split(";");

        }

        ImageView wundImg = (ImageView)v.findViewById(R.id.wunderLogo);
        wundImg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent browserInt = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.wunderground.com/?apiref=YOUR_APIREF_ID"));
                startActivity(browserInt);
            }

        });

        // First fetch when the view is created: it loads only if allowGrab is already set;
        // otherwise it returns null and only rebuilds the spinner.
        new getWeather().execute(new String[]{cururl});

        final SwipeRefreshLayout mSwipeRefreshLayout =
                (SwipeRefreshLayout) v.findViewById(R.id.refreshlay);

        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {

                        allowGrab = true; // getWeather fetches nothing unless allowed
                        new getWeather().execute(new String[]{cururl});

                        // The fetch runs on its own task, so the refresh indicator is hidden at
                        // once rather than when data arrives.
                        mSwipeRefreshLayout.setRefreshing(false);

                    }
                }
        );

        return v;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // Stops the loading ticks, and cancelTasks keeps results from being delivered to a paused
        // fragment.
        mHandler.removeCallbacks(mRunnable);

        // A location still awaited is stopped here and asked for again on resume.
        if (myLocation != null) {
            myLocation.stop();
            location_obtained = false;
        }

        cancelTasks();
    }

    @Override
    public void onResume() {
        super.onResume();

        initSpin();

        if(preferences == null)
            preferences = getActivity().getSharedPreferences("diveBuddyWeatherPrefs", Context.MODE_PRIVATE);

        // Unit preferences are indexes; a value outside the listed cases leaves the previous
        // factor in place.
        wndp = preferences.getInt(JumpConstants.WND_PREF, 0);
        tempp = preferences.getInt(JumpConstants.TEMP_PREF, 0);
        altp = preferences.getInt(JumpConstants.ALT_PREF, 0);

        switch (wndp) {
            case 0:
                windcon = 1D;
                break;
            case 1:
                windcon = JumpConstants.MPH_TO_KTS;
                break;
            case 2:
                windcon = JumpConstants.MPH_TO_MS;
                break;
            default:
                break;
        }

        switch (tempp) {
            case 0:
                tempcon = false;
                break;
            case 1:
                tempcon = true;
                break;
            default:
                break;
        }

        switch (altp) {
            case 0:
                altcon = 1D;
                break;
            case 1:
                altcon = JumpConstants.FEET_TO_METERS;
                break;
            default:
                break;
        }

        Spinner sp = (Spinner) getView().findViewById(R.id.weather_loc_pick);
        sp.setOnItemSelectedListener(spinselect);

        checkHomeString();

        int curr = sp.getSelectedItemPosition();

        sp.setSelection(0);

        sp.setSelection(curr);

    }

    /**
     * Installs the first listener once per attachment. spinstart blocks a second install until
     * onDetach clears it, and nothing happens while there is no view. Its branches mirror
     * spinselect's but never set allowGrab.
     */
    public void initSpin() {

        if (!spinstart && getView() != null) {

            Spinner wlocspin = (Spinner) getView().findViewById(R.id.weather_loc_pick);

            wlocspin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {

                    if (mHandler != null)
                        mHandler.removeCallbacks(mRunnable);

                    // Stored before the flag check, so a skipped event still updates the position
                    // that checkHomeString restores.
                    prevspin = position;

                    if (!mSpinnerFirstCall) {
                        switch (position) {
                            case 0:

                                if (!location_obtained) {
                                    useHandler();

                                    getLatLong.LocationResult locationResult = new getLatLong.LocationResult() {
                                        @Override
                                        public void gotLocation(Location location) {

                                            if (location != null) {

                                                // Rounds to four decimals: 37.774929 times 10000 is
                                                // 377749.29, which rounds to 377749 and divides back
                                                // to 37.7749.
                                                double lat = Math.round(location.getLatitude() * 10000);
                                                double lon = Math.round(location.getLongitude() * 10000);

                                                lat = lat / 10000;
                                                lon = lon / 10000;

                                                geourl = "http://api.wunderground.com/api/YOUR_WUNDERGROUND_API_KEY/geolookup/q/" + lat + "," + lon + ".json";

                                                new getGeoJSON().execute(new String[]{geourl});

                                            } else {
                                                DialogFragment ald = new LocNotFoundAlert().newInstance("Dive Buddy was unable to retrieve your current location.");
                                                if (getView() != null) {
                                                    ald.show(getActivity().getSupportFragmentManager(), "Location alert");
                                                }
                                                mHandler.removeCallbacks(mRunnable);
                                            }
                                        }
                                    };

                                    myLocation = new getLatLong();

                                    if (!myLocation.getLocation(getActivity().getApplicationContext(), locationResult)) {

                                        DialogFragment ald = new LocNotFoundAlert();
                                        ald.show(getActivity().getSupportFragmentManager(), "Location alert");
                                        mHandler.removeCallbacks(mRunnable);
                                        ((TextView) getView().findViewById(R.id.updateinfo)).setText("Unable to retrieve Location.");
                                    }

                                    // Set whatever getLocation returned, so choosing Current
                                    // Location again does nothing until onPause or another choice
                                    // clears it.
                                    location_obtained = true;
                                }
                                break;
                            case 1: //home DZ

                                cancelTasks();

                                if(myLocation!=null)
                                    myLocation.stop();

                                useHandler();

                                if(preferences.getString(JumpConstants.HOME_DZ_NAME,"").equals(""))
                                {
                                    showDZPick();
                                    // The next selection event is ignored; the dialog's answer
                                    // reaches onComplete, which does the loading itself.
                                    mSpinnerFirstCall = true;
                                }
                                else{
                                    getDZCoords();
                                }

                                location_obtained = false;

                                break;
                            case 2: //other location

                                cancelTasks();

                                if(myLocation!=null)
                                    myLocation.stop();

                                showOtherLoc();

                                location_obtained = false;

                                break;
                            default:
                                location_obtained = false;
                                cancelTasks();

                                if(myLocation!=null)
                                    myLocation.stop();

                                String curr = preferences.getString("recentLocs", "");

                                String procurl = "http://api.wunderground.com/api/YOUR_WUNDERGROUND_API_KEY/conditions/q";
                                String newurl = "";

                                if(!curr.equals("")) {
                                    String[] currarr = curr.split(";");

                                    // position 3 maps to the first stored recent place, position 4
                                    // to the second, and so on.
                                    String[] procloc = currarr[position - 3].split(",");

                                    // build the query path from the stored location, last part first
                                    for (int i = procloc.length; i > 0; i--) {
                                        newurl = newurl + "/" + procloc[i - 1].trim();
                                    }

                                    // e.g. "Austin, Texas, United States" walked backward gives
                                    // "/United States/Texas/Austin"; after the prefix and ".json"
                                    // are added, the spaces become %20.
                                    newurl = procurl + newurl + ".json";

                                    newurl = newurl.replace(" ", "%20");
                                }

                                if (!newurl.equals(procurl))
                                    new getWeather().execute(new String[]{newurl});

                                break;
                        }
                    }
                    mSpinnerFirstCall = false;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            spinstart = true;
        }
    }

    // Spinner listener installed on every resume; unlike initSpin's it also allows a new fetch
    AdapterView.OnItemSelectedListener spinselect = new AdapterView.OnItemSelectedListener(){

        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {

            if (mHandler != null)
                mHandler.removeCallbacks(mRunnable);

            prevspin = position;

            if (!mSpinnerFirstCall) {

                // Each real choice here opens the gate for one fetch. The geolookup's follow-up
                // query, the drop zone fetch and the dialogs' callbacks all rely on it.
                allowGrab = true;

                switch (position) {
                    case 0:

                        if (!location_obtained) {
                            useHandler();

                            getLatLong.LocationResult locationResult = new getLatLong.LocationResult() {
                                @Override
                                public void gotLocation(Location location) {
                                    if (location != null) {

                                        double lat = Math.round(location.getLatitude() * 10000);
                                        double lon = Math.round(location.getLongitude() * 10000);

                                        lat = lat / 10000;
                                        lon = lon / 10000;

                                        geourl = "http://api.wunderground.com/api/YOUR_WUNDERGROUND_API_KEY/geolookup/q/" + lat + "," + lon + ".json";

                                        new getGeoJSON().execute(new String[]{geourl});

                                    } else {
                                        DialogFragment ald = new LocNotFoundAlert().newInstance("Dive Buddy was unable to retrieve your current location.");
                                        ald.show(getActivity().getSupportFragmentManager(), "Location alert");
                                        mHandler.removeCallbacks(mRunnable);
                                    }
                                }
                            };

                            myLocation = new getLatLong();

                            if (!myLocation.getLocation(getActivity().getApplicationContext(), locationResult)) {
                                DialogFragment ald = new LocNotFoundAlert();
                                ald.show(getActivity().getSupportFragmentManager(), "Location alert");
                                mHandler.removeCallbacks(mRunnable);
                                ((TextView) getView().findViewById(R.id.updateinfo)).setText("Unable to retrieve Location.");
                            }

                            location_obtained = true;
                        }
                        break;
                    case 1: //home DZ

                        cancelTasks();

                        if(myLocation!=null)
                            myLocation.stop();

                        useHandler();

                        if(preferences.getString(JumpConstants.HOME_DZ_NAME,"").equals(""))
                        {
                            showDZPick();
                            mSpinnerFirstCall = true;
                        }
                        else{
                            getDZCoords();
                        }

                        location_obtained = false;

                        break;
                    case 2: //other location

                        cancelTasks();

                        if(myLocation!=null)
                            myLocation.stop();

                        showOtherLoc();

                        location_obtained = false;

                        break;
                    default:
                        location_obtained = false;
                        cancelTasks();

                        if(myLocation!=null)
                            myLocation.stop();

                        String curr = preferences.getString("recentLocs", "");

                        String procurl = "http://api.wunderground.com/api/YOUR_WUNDERGROUND_API_KEY/conditions/q";
                        String newurl = "";

                        if(!curr.equals("")) {
                            String[] currarr = curr.split(";");

                            String[] procloc = currarr[position - 3].split(",");

                            // build the query path from the stored location, last part first
                            for (int i = procloc.length; i > 0; i--) {
                                newurl = newurl + "/" + procloc[i - 1].trim();
                            }

                            newurl = procurl + newurl + ".json";

                            newurl = newurl.replace(" ", "%20");
                        }

                        if (newurl != procurl)
                            new getWeather().execute(new String[]{newurl});

                        break;
                }
            }
                mSpinnerFirstCall = false;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Refetches the last URL; it still loads only if allowGrab is set.
            new getWeather().execute(new String[]{cururl});

        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host activity that lacks the interface fails with ClassCastException when attached
            // rather than at first use.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Clearing spinstart lets initSpin attach its listener to the next view.
        spinstart = false;
    }

    /**
     * Loads one conditions query, fills the main display, saves picked places, and starts getMet.
     * On a failed result for the current position, it retries once with a nearby station.
     */
    private class getWeather extends AsyncTask<String, String, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... args) {
            JSONObject json = null;

            if(allowGrab){

                // Cleared before the load, so a task started meanwhile finds it false and fetches
                // nothing.
                allowGrab = false;

                // The loading animation stops as soon as a permitted load begins.
                if(mHandler != null)
                    mHandler.removeCallbacks(mRunnable);

                jsonGET jparser = new jsonGET();

                try {
                    if (args[0]!="") {
                        json = jparser.jsonURL(args[0]);
                    }

                    // a cancelled fetch was for a place no longer asked for
                    if (!isCancelled())
                        cururl = args[0];

                } catch (Exception e) {
                    // shown by onProgressUpdate, on the main thread
                    publishProgress("Unable to retrieve weather. Please try again.");
                    e.printStackTrace();
                }
            }

            return json;
        }
        @Override
        protected void onProgressUpdate(String... msg) {
            Toast tn = Toast.makeText(getActivity(), msg[0], Toast.LENGTH_LONG);
            tn.show();
        }
        @Override
        protected void onPreExecute() {
            // Records the latest started task for cancelTasks; only the most recent one can be
            // cancelled.
            weatherTask = this;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            try {

                // A result without "current_observation" is treated as a failure and handled by
                // the fallback below.
                if (json != null && json.has("current_observation")){

                    JSONObject c = json.getJSONObject("current_observation");

                    temp_f = String.valueOf(c.getDouble("temp_f"));
                    icon_url = String.valueOf(c.get("icon_url"));

                    // Keeps the text from index 28 up to four characters before the end; the rest
                    // is the resource name for the icon set below.
                    icon_url = icon_url.substring(28, icon_url.length() - 4);

                    wind_dir = c.getInt("wind_degrees");

                    // Speed in the chosen unit to one decimal: 12.34 mph with windcon 1 gives
                    // 123.4, rounds to 123, so 12.3.
                    wind_spd = Math.round(c.getDouble("wind_mph") * windcon*10)/10.0;

                    double uconst = 1.9086418181447267;
                    double cuconst = 1.6676675691022984;

                    // The altitude temperature is the surface value less 35 °F, and the canopy
                    // value is 21 °F above that, so 70 °F at ground gives 35 and 56. fftemp and
                    // cftemp apply the same expression to these two values with different
                    // constants, converting to Celsius inside and back to Fahrenheit.
                    double tmp_f = c.getDouble("temp_f") - 35;
                    double tmp_cf = tmp_f + 21;

                    double fftemp = (12.87 + (0.5334*((tmp_f-32)/1.8)) - (12.66 - (0.4414 * ((tmp_f-32)/1.8))) * uconst)*1.8 + 32;
                    double cftemp = (12.87 + (0.5334*((tmp_cf-32)/1.8)) - (12.66 - (0.4414 * ((tmp_cf-32)/1.8))) * cuconst)*1.8 + 32;

                    // The label follows the altitude unit; the value is converted to Celsius when
                    // tempcon is set, otherwise rounded to tenths.
                    String finaltmp_f = "Temp. (" + ((altp==0)?"10000 ft): ":"3000 m): ") + String.valueOf(((tempcon) ? JumpConstants.tempFtoC(tmp_f):Math.round(tmp_f*10)/10.0)) + " " + JumpConstants.TEMP[tempp];

                    if(getView()==null) //if fragment no longer exists
                        return;

                    ((TextView) getView().findViewById(R.id.tempalt)).setText(finaltmp_f);

                    //Continuing our query
                    JSONObject curloc = c.getJSONObject("observation_location");
                    String loc = curloc.getString("full");

                    JSONObject disloc = c.getJSONObject("display_location");

                    String loclat = curloc.getString("latitude");
                    String loclong = curloc.getString("longitude");

                    // Joined longitude first for the METAR query, while weathercoord keeps
                    // latitude first for getMet.
                    String loclalo = loclong+","+loclat;

                    weathercoord[0] = loclat;
                    weathercoord[1] = loclong;

                    if(getrecentloc) {

                        String loccity = disloc.getString("city");
                        String locstate = disloc.getString("state_name");
                        String loccount = curloc.getString("country");
                        String loccode = disloc.getString("country");

                        String cur_recent = preferences.getString("recentLocs","");
                        boolean exists = false;

                        String putstring;

                        // Only US places with a state name keep the state in the saved label,
                        // giving "city, state, country" rather than "city, country".
                        if(!locstate.equals("") && loccode.equals("US"))
                            putstring = loccity + ", " + locstate + ", " + loccount;
                        else
                            putstring = loccity + ", " + loccount;

                        if (cur_recent != "") {

                            String[] cur_recent_arr = cur_recent.split(";");

                            // An entry equal to the label is replaced by
                            // essentialFunctions.toFront's result for its index; otherwise the
                            // label is prepended.
                            for (int i = 0; i < cur_recent_arr.length; i++) {
                                if (putstring.equals(cur_recent_arr[i])) {
                                    cur_recent = essentialFunctions.toFront(cur_recent_arr, i);
                                    exists = true;
                                    break;
                                }
                            }

                            if (!exists) {
                                cur_recent = putstring + ";" + cur_recent;
                            }
                        } else {
                            cur_recent = putstring;
                        }

                        // keep only the three most recent locations
                        if (cur_recent.split(";").length > 3) {
                            // "A;B;C" with new place "D" becomes "D;A;B;C" and is cut to "D;A;B".
                            String[] cur_check = cur_recent.split(";");

                            cur_recent = cur_check[0] + ";" + cur_check[1] + ";" + cur_check[2];

                        }

                        SharedPreferences.Editor editor = preferences.edit();

                        editor.putString("recentLocs", cur_recent);
                        editor.commit();

                        // Rebuilds the spinner so that the saved place appears; goFirst from
                        // onPickLoc selects it.
                        checkHomeString();

                        getrecentloc = false;

                    }

                    // Asks for METARs from the last hour within a radius of 50 around the
                    // observation site; getMet then picks the closest one.
                    String metarurl = "http://aviationweather.gov/adds/dataserver_current/httpparam?dataSource=metars&requestType=retrieve&format=csv&radialDistance=50;" + loclalo + "&hoursBeforeNow=1";
                    new getMet().execute(new String[]{metarurl});

                    // Splits the place at its first comma and keeps the comma on the first line.
                    // Without a comma, indexOf gives -1, so the first line is empty and the whole
                    // name goes on the second.
                    String loc1 = loc.substring(0, loc.indexOf(",") + 1);
                    String loc2 = loc.substring(loc.indexOf(",") + 1, loc.length());

                    TextView v = (TextView) getView().findViewById(R.id.locName);
                    v.setText(loc1 + "\n" + loc2);


                    ImageView windial = (ImageView) getView().findViewById(R.id.wind_dial);

                    // The dial turns by the bearing minus 180, so a bearing of 270 turns it 90
                    // degrees.
                    windial.setRotation((float) (wind_dir - 180));

                    String windcard = c.getString("wind_dir");

                    String windcardf = "";

                    // reverse each compass letter of the wind direction
                    for (int i = 0; i < windcard.length(); i++) {
                        String letter = windcard.substring(i, i + 1);

                        switch (letter) {
                            case "S":
                                windcardf = windcardf + "N";
                                break;
                            case "N":
                                windcardf = windcardf + "S";
                                break;
                            case "E":
                                windcardf = windcardf + "W";
                                break;
                            case "W":
                                windcardf = windcardf + "E";
                                break;
                            default:
                                break;
                        }
                    }

                    // The shown bearing is the opposite one: 270 becomes 90, and its letters "W"
                    // become "E".
                    if (wind_dir < 180)
                        wind_dir = wind_dir + 180;
                    else
                        wind_dir = wind_dir - 180;

                    ((TextView) getView().findViewById(R.id.wind_deg)).setText("" + wind_dir + "" + (char) 0x00B0 + " (" + windcardf + ")");

                    Drawable dbl = getResources().getDrawable(getResources().getIdentifier(icon_url, "drawable", getActivity().getPackageName()));
                    ((ImageView) getView().findViewById(R.id.weathIcon)).setImageDrawable(dbl);

                    ((TextView) getView().findViewById(R.id.tempHold)).setText(temp_f + " " + (char) 0x00B0 + "F");
                    ((TextView) getView().findViewById(R.id.conditions)).setText(c.getString("weather"));

                    fftemp = Math.round(fftemp * 10) / 10.0;
                    cftemp = Math.round(cftemp * 10) / 10.0;

                    String fftpre = "Freefall windchill: ";
                    String cftpre = "Canopy windchill: ";

                    String finalfft = fftpre + String.valueOf((tempcon)? JumpConstants.tempFtoC(fftemp):fftemp) + " " + JumpConstants.TEMP[tempp];
                    String finalcft = cftpre + String.valueOf((tempcon)? JumpConstants.tempFtoC(cftemp):cftemp) + " " + JumpConstants.TEMP[tempp];

                    ((TextView) getView().findViewById(R.id.fftemp)).setText(finalfft);
                    ((TextView) getView().findViewById(R.id.cftemp)).setText(finalcft);

                        // "Light & Variable" is shown when the converted speed is under 3 and the
                        // gust in mph is under 8. Otherwise the gust, converted and rounded like
                        // the speed, is added in parentheses only when it is above the speed.
                        if(wind_spd < 3 && Double.valueOf(c.getString("wind_gust_mph")) - 3 < 5)
                            ((TextView) getView().findViewById(R.id.windspd)).setText("Light & \n Variable");
                        else{
                            String gustspd = String.valueOf(Math.round(Double.valueOf(c.getString("wind_gust_mph")) *windcon*10)/10.0);

                            if(Double.valueOf(gustspd)>wind_spd)
                                gustspd = "\n("+gustspd+")";
                            else
                                gustspd = "";

                            ((TextView) getView().findViewById(R.id.windspd)).setText(String.valueOf(wind_spd) + gustspd+"\n"+JumpConstants.WND[wndp]);}

                        ((TextView) getView().findViewById(R.id.updateinfo)).setText(c.getString("observation_time").substring(0,c.getString("observation_time").length()-4));

                } // else, for the current location only, use the nearest station from the geolookup
                else if (location_obtained) {
                    try {
                        // Uses the first personal station listed near the fix; a missing list
                        // lands in the empty catch and nothing more is tried.
                        JSONObject c = gpsjson.getJSONObject("nearby_weather_stations");
                        JSONObject cb = c.getJSONObject("pws");
                        JSONArray cc = cb.getJSONArray("station");
                        JSONObject stn = cc.getJSONObject(0);
                        String id = stn.getString("id");

                        String urlid = "http://api.wunderground.com/api/YOUR_WUNDERGROUND_API_KEY/conditions/q/pws:" + id + ".json";

                        // once only: when the station's own conditions fail too, asking again
                        // would go on without end
                        if (!urlid.equals(cururl)) {
                            cururl = urlid;
                            allowGrab = true;
                            new getWeather().execute(new String[]{urlid});
                        }
                    }catch(JSONException e){
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The rebuild runs after every result, failures included, and restores prevspin.
            if (getView() != null) //if fragment no longer exists, there is no spinner
                checkHomeString();
        }

    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * Fetches METAR rows as CSV lines and fills the aviation fields from the row whose station
     * lies nearest weathercoord.
     */
    private class getMet extends AsyncTask<String, String, ArrayList<String>> {

        @Override
        protected ArrayList<String> doInBackground(String... params) {

            ArrayList<String> metars = null;

            getMetar metar = new getMetar();

            try{
                if(!params[0].equals(""))
                    metars = metar.metarCSV(params[0]);
            }catch (Exception e){
                e.printStackTrace();
            }

            return metars;

        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(ArrayList<String> metars) {

            try {

            // A null list throws here and ends in the outer catch, which only prints it. An empty
            // list leaves lstindex at 0, so get(0) below throws and the noMetars toast is shown.
            double[] distances = new double[metars.size()];

            int lstindex = 0;

            // pick the station closest to the observation location
            for (int i = 0; i < metars.size(); i++) {
                String[] metsplit = metars.get(i).split(",");
                // Plain distance in degrees between columns 3 and 4 (latitude, longitude) and the
                // site; offsets of 0.3 and 0.4 give 0.5. Only a strictly smaller distance replaces
                // the pick, so the first row wins ties.
                distances[i] = Math.sqrt(Math.pow(Double.valueOf(metsplit[3]) - Double.valueOf(weathercoord[0]), 2) + Math.pow(Double.valueOf(metsplit[4]) - Double.valueOf(weathercoord[1]), 2));

                if (distances[i] < distances[lstindex])
                    lstindex = i;
            }

                try {
                    // Columns used: 0 raw text, 6 dewpoint, 10 visibility, 11 altimeter, and 22 to
                    // 27 as three cover-and-base pairs. A row too short for these also ends in the
                    // toast catch.
                    String[] met = metars.get(lstindex).split(",");

                    ((TextView) getView().findViewById(R.id.rawmet)).setText(met[0]);

                    // Column 6 is treated as Celsius: it is shown as is when tempcon is set and
                    // converted to Fahrenheit otherwise; an empty column shows N/A.
                    if (!met[6].isEmpty())

                        ((TextView) getView().findViewById(R.id.dewpoint)).setText(((tempcon) ? met[6] : String.valueOf(JumpConstants.tempCtoF(Double.valueOf(met[6]))))+" "+ JumpConstants.TEMP[tempp]);

                    else
                        ((TextView) getView().findViewById(R.id.dewpoint)).setText("N/A");

                    ((TextView) getView().findViewById(R.id.visib)).setText(met[10] + " nm");

                    String[] altiset = {"", ""};

                    // The first three characters are the whole part with its point, so "29.92"
                    // gives "29." and "92".
                    altiset[0] = met[11].substring(0, 3);
                    altiset[1] = met[11].substring(3);

                    // rounded to hundredths, carrying into the tenths and units: 29.997 gives 30.00
                    if (altiset[1].length() > 2) {
                        String rounded = String.format(Locale.US, "%.2f", Double.valueOf(met[11]));
                        altiset[0] = rounded.substring(0, 3);
                        altiset[1] = rounded.substring(3);
                    }

                    ((TextView) getView().findViewById(R.id.altimeter)).setText(altiset[0] + altiset[1] + " in. Hg");

                    String[] cloudstr = {
                            "",
                            "",
                            "",
                    };

                    // && binds tighter than ||, so "None" is shown when all three covers are
                    // empty, or when the first cover is CLR, NSC or SKC.
                    if ((met[22].isEmpty()) && (met[24].isEmpty()) && (met[26].isEmpty()) || met[22].equalsIgnoreCase("CLR") || met[22].equalsIgnoreCase("NSC") || met[22].equalsIgnoreCase("SKC"))
                        cloudstr[0] = "None";
                    else
                        for (int i = 0; i < cloud_dec.length; i++) {
                            if (cloud_dec[i][0].equalsIgnoreCase(met[22])) {
                                // Bases are shown as given when altp is 0, otherwise multiplied by
                                // altcon and rounded; BKN with base 2500 reads "Broken at 2500",
                                // then the unit label and AGL.
                                cloudstr[0] = cloud_dec[i][1] + ((altp == 0) ? met[23] : String.valueOf(Math.round(Double.valueOf(met[23]) * altcon))) + " "+ JumpConstants.ALT[altp]+" AGL";
                            }

                            if (cloud_dec[i][0].equalsIgnoreCase(met[24]))
                                cloudstr[1] = "\n" + cloud_dec[i][1] + ((altp == 0) ? met[25] : String.valueOf(Math.round(Double.valueOf(met[25]) * altcon))) + " "+ JumpConstants.ALT[altp]+" AGL";

                            if (cloud_dec[i][0].equalsIgnoreCase(met[26]))
                                cloudstr[2] = "\n" + cloud_dec[i][1] + ((altp == 0) ? met[27] : String.valueOf(Math.round(Double.valueOf(met[27]) * altcon))) + " "+ JumpConstants.ALT[altp]+" AGL";
                        }

                    // Converts Fahrenheit to kelvin first: 59 °F is 15 °C, or 288.15 K, and with
                    // 29.92 the result is 0.
                    double dalt = calcDensityAlt(((Double.valueOf(temp_f) - 32) / 1.8) + 273.15, Double.valueOf(altiset[0] + altiset[1]));

                    String finaldensityalt = "";

                    finaldensityalt = finaldensityalt + ((altp == 0) ? String.valueOf(Math.round(dalt)) : String.valueOf(Math.round(dalt * altcon))) + " " + JumpConstants.ALT[altp];

                    // Positive values get a plus sign; negative ones already carry a minus, and 0
                    // shows with no sign.
                    if (dalt > 0)
                        finaldensityalt = "+" + finaldensityalt;

                    ((TextView) getView().findViewById(R.id.densalt)).setText("Density Altitude: " + finaldensityalt);
                    ((TextView) getView().findViewById(R.id.cloud)).setText(cloudstr[0] + cloudstr[1] + cloudstr[2]);

                } catch (IndexOutOfBoundsException e) {
                    Toast tn = Toast.makeText(getActivity(), R.string.noMetars, Toast.LENGTH_LONG);
                    tn.show();
                }

            } catch (Exception e) {

                e.printStackTrace();

                }

            }

    }

    /**
     * Turns a rounded position into a place query. Its "location" object is kept in gpsjson for
     * the station fallback, and its requesturl becomes the conditions query.
     */
    private class getGeoJSON extends AsyncTask<String, String, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... args) {

            jsonGET jparsr = new jsonGET();
            JSONObject jsn = null;
            try {
                jsn = jparsr.jsonURL(args[0]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsn;
        }

        @Override
        protected void onPreExecute(){
            // Records the task for cancelTasks.
            geoTask = this;
        }

        @Override
        protected void onPostExecute(JSONObject json) {

            try {
                // A null result fails here and lands in the catch below.
                JSONObject d = json.getJSONObject("location");

                gpsjson = d;

                String gurl = "http://api.wunderground.com/api/YOUR_WUNDERGROUND_API_KEY/conditions/q/";

                // requesturl loses its last five characters and gets ".json" appended after the
                // conditions prefix.
                gurl = gurl + d.getString("requesturl").substring(0, d.getString("requesturl").length() - 5);
                gurl = gurl + ".json";

                // Set before the fetch, so refresh and the station fallback compare against this
                // query.
                cururl = gurl;

                new getWeather().execute(new String[]{gurl});
            }
            catch(Exception e){
                // no place for the fix: the loading text stops and the failure is told
                mHandler.removeCallbacks(mRunnable);
                Toast.makeText(getActivity(), "Unable to retrieve weather. Please try again.", Toast.LENGTH_LONG).show();
            }
        }

    }
}
