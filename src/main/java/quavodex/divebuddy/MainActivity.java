package quavodex.divebuddy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;

import org.json.JSONArray;

/**
 * Hosts the drawer-driven screens. The drawer fragment must be found in onCreate before any menu
 * call, since onCreateOptionsMenu reads its open state.
 */
public class MainActivity extends ActionBarActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks, weatherFrag.OnFragmentInteractionListener, loadTimerFrag.OnFragmentInteractionListener {

    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * Static, so one settings fragment is shared by every instance of this activity and is also
     * reached from SelectHomeDZ to open settings.
     */
    public static Fragment sett = SettingsActivity.newInstance(7);

    /**
     * Used to store the last screen title. For use in {@link #restoreActionBar()}.
     */
    private CharSequence mTitle;
    /** Google ads view
     * */
    private AdView mAdView;
    JSONArray temp = null;

    // Fragments are created once and reused when switching between drawer items
    Fragment weath = weatherFrag.newInstance(0);
    Fragment loadtim = loadTimerFrag.newInstance(1);
    Fragment log = LogFragment.newInstance(2);
    Fragment ffsim = FreefallSimulator.newInstance(3);

    boolean insettings = false;
    boolean menuexport = false;  // Default to false to not display export in main menu

    /**
     * Starts as the load timer to match drawer position 0, so Back from settings has a screen to
     * return to before any drawer selection.
     */
    Fragment current_frag = loadtim;


    @Override
    public void onResume() {
        super.onResume();
        // Same preferences file that SelectHomeDZ writes the home dropzone into.
        SharedPreferences prefs = getSharedPreferences("diveBuddyWeatherPrefs", Context.MODE_PRIVATE);
        // A missing key counts as a first run, so a fresh install always opens FirstRun.
        boolean first_run = prefs.getBoolean("firstRun",true);

        if (first_run){  //Start the first run class - setup here for first run
            Intent intent = new Intent(getApplicationContext(), FirstRun.class);
            startActivity(intent);
            // Finished so Back from FirstRun does not land on this activity. The ad setup below is
            // skipped on this path.
            finish();
        }
        else {

            // Check for Google Play Services
            int isAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
            if (isAvailable != ConnectionResult.SUCCESS) {
                // The dialog is built here but show() is never called on it, so nothing appears to
                // the user.
                GooglePlayServicesUtil.getErrorDialog(isAvailable, this, 0);
            }
            //check to see if AyncTask is supported
            try {
                // The result is ignored. Both branches continue the same way.
                Class.forName("android.os.AsyncTask");
                // async task is supported
            } catch(Throwable t) {
                // async task is NOT supported
            }

            // Setup ads
            mAdView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            // Runs on every resume, so a new ad request is made each time the activity returns to
            // the foreground.
            mAdView.loadAd(adRequest);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mTitle = getTitle();

        // Set up the drawer.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // update the main content by replacing fragments
        FragmentManager fragmentManager = getSupportFragmentManager();

        // Any drawer pick leaves settings, so Back must not try to restore a screen again.
        insettings = false;
        Fragment fragment;

        //main items
        switch (position) {
            // Drawer positions are zero-based here, while onSectionAttached numbers sections from
            // 1.
            case 0:
                fragment = loadtim;
                mTitle = "Load Timer";
                // Decides which menu onCreateOptionsMenu inflates. Only the Logs screen offers
                // export.
                menuexport = false;
                break;
            case 1:
                fragment = weath;
                mTitle = "Weather";
                menuexport = false;
                break;
            case 2:
                fragment = log;
                mTitle = "Logs";
                menuexport = true;
                break;
            case 3:
                fragment = ffsim;
                mTitle = "Altimeter Simulator";
                menuexport = false;
                break;
            default:
                // Unknown positions get a fresh placeholder. mTitle and menuexport stay as they
                // were, so the previous screen's title and menu remain.
                fragment = PlaceholderFragment.newInstance(position+1);
                break;
        }

        fragmentManager.beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
        // Remembered so onBackPressed can swap settings back out for this fragment.
        current_frag = fragment;
    }

    /**
     * Called only by PlaceholderFragment with a 1-based section number. Other numbers leave the
     * title unchanged. Case 4 uses a title that differs from the drawer's "Altimeter Simulator".
     */
    public void onSectionAttached(int number) {
            switch (number) {
            case 1:
                mTitle = "Load Timer";
                break;
            case 2:
                mTitle = "Weather";
                break;
            case 3:
                mTitle = "Logs";
                break;
            case 4:
                mTitle = "Freefall Simulator";
                break;
        }
    }

    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean toReturn = true;
        // Three cases: drawer closed on Logs gives the export menu, drawer closed elsewhere gives
        // the global menu, and drawer open adds no items of its own.
        if (!mNavigationDrawerFragment.isDrawerOpen() && menuexport) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            getMenuInflater().inflate(R.menu.main, menu);
            restoreActionBar();
        }
        else if (!mNavigationDrawerFragment.isDrawerOpen()) {
            getMenuInflater().inflate(R.menu.global, menu);
            restoreActionBar();
        }
        else {
            toReturn = super.onCreateOptionsMenu(menu);
        }

        return toReturn;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean toReturn = true;
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Not added to the back stack, so Back is handled by onBackPressed through insettings
            // rather than by the fragment manager.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, sett)
                    .commit();
            getSupportActionBar().setTitle("Settings");
            // Set after the replace so the next Back restores current_frag.
            insettings = true;
        }

        else if (id == R.id.action_export) {
            boolean result = false;
            CreateExportedFile exporter = new CreateExportedFile();
            try {
                // An IOException leaves result false, so it is reported as a failed export.
                result = exporter.createFile(getApplicationContext());
            } catch (IOException e) {
                e.printStackTrace();
            }

            Toast tn;
            if (result) {
                tn = Toast.makeText(this, "Export Successful!", Toast.LENGTH_SHORT);
            } else {
                tn = Toast.makeText(this, "Export Failed!", Toast.LENGTH_LONG);
            }

            tn.show();
        }
        else if (id == R.id.action_paralog_export) {
            boolean result = false;
            CreateExportedFile exporter = new CreateExportedFile();
            try {
                result = exporter.createParalogFile(getApplicationContext());
            } catch (IOException e) {
                e.printStackTrace();
            }

            Toast tn;
            if (result) {
                tn = Toast.makeText(this, "Export Successful!", Toast.LENGTH_SHORT);
            } else {
                tn = Toast.makeText(this, "Export Failed!", Toast.LENGTH_LONG);
            }

            tn.show();
        }

        else {
            toReturn = super.onOptionsItemSelected(item);
        }

        return toReturn;
    }

    @Override
    public void onBackPressed() {
        // Only settings opened from the menu sets this flag. Settings reached from SelectHomeDZ
        // uses the back stack instead.
        if(insettings) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, current_frag)
                    .commit();
            // Puts back the title of the screen returned to, which "Settings" replaced
            restoreActionBar();
            insettings = false;
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri){

    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);
            return rootView;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            ((MainActivity) activity).onSectionAttached(
                    getArguments().getInt(ARG_SECTION_NUMBER));
        }
    }

}
