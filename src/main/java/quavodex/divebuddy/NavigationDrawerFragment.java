/*
 * Builds the navigation drawer's content as a plain ListView of four screen names and reports each
 * pick by position to the host activity, which must implement NavigationDrawerCallbacks because
 * onAttach casts it. The picked position is kept in mCurrentSelectedPosition and survives
 * recreation through the saved-instance Bundle. setUp must run after onCreateView, because it
 * calls selectItem, which uses mDrawerListView and mCallbacks. Until setUp supplies a
 * DrawerLayout, isDrawerOpen returns false and the home button falls through to the superclass.
 */
package quavodex.divebuddy;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The drawer's list of screens, in MainActivity's position order. A pick is handed to the
 * activity through NavigationDrawerCallbacks and closes the drawer; the action bar's home button
 * opens and closes it.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Bundle key that onSaveInstanceState writes the selected position under and onCreate reads it
     * back from.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    private NavigationDrawerCallbacks mCallbacks;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;
    /**
     * Index into the four list labels; 0 (Load Timer) unless onCreate restores a saved value.
     */
    private int mCurrentSelectedPosition = 0;

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Bundle.getInt returns 0 when the key is absent, so a Bundle without this key also
            // starts at the first screen.
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
        }
        // Without this, onOptionsItemSelected is never called and the home button cannot toggle
        // the drawer.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDrawerListView = new ListView(getActivity());
        mDrawerListView.setBackgroundColor(Color.WHITE);
        // Single choice lets setItemChecked in selectItem keep exactly one row highlighted through
        // the activated row layout.
        mDrawerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mDrawerListView.setAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_activated_1,
                new String[]{"Load Timer", "Weather", "Logs", "Altimeter Simulator"}));
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        return mDrawerListView;
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Hooks the drawer to the action bar's home button and shows the first screen.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // fragmentId names the drawer's container view, the one that openDrawer, closeDrawer and
        // isDrawerOpen act on.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        ((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Each open and close invalidates the options menu, so it is built again for the new
        // drawer state.
        mDrawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                getActivity().supportInvalidateOptionsMenu();
            }
        });
        // Replays the remembered pick, so after recreation the activity is told to show the same
        // screen again; on a first start this is position 0.
        selectItem(mCurrentSelectedPosition);
    }

    /**
     * Must run while attached, since mCallbacks and getActivity() are only set between onAttach
     * and onDetach. Order: record the position, highlight the row, close the drawer if there is
     * one, then tell the activity.
     */
    private void selectItem(int position) {
        mCurrentSelectedPosition = position;
        mDrawerListView.setItemChecked(position, true);
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        mCallbacks.onNavigationDrawerItemSelected(position);
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException here if the host activity does not implement
        // NavigationDrawerCallbacks.
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true marks the press handled; without a DrawerLayout the press goes to the
        // superclass.
        if (item.getItemId() == android.R.id.home && mDrawerLayout != null) {
            if (isDrawerOpen()) {
                mDrawerLayout.closeDrawer(mFragmentContainerView);
            } else {
                mDrawerLayout.openDrawer(mFragmentContainerView);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
