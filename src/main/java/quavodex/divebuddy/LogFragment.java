package quavodex.divebuddy;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;

/**
 * The Logs screen: the logged jumps (LogsDisplay) and the new entry form (LogsNewEntry) as two
 * swipeable pages with titled tabs.
 */
public class LogFragment extends Fragment {

    public static LogFragment newInstance(int position) {
        LogFragment lf = new LogFragment();
        return lf;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.log_pager, container, false);
        // The pages are child fragments, so they live and die with this screen.
        ((ViewPager) v.findViewById(R.id.log_pager)).setAdapter(new LogPagerAdapter(getChildFragmentManager()));
        return v;
    }

    /**
     * MainActivity keeps this fragment and adds it again when Logs is picked once more, but
     * support-v4 keeps the destroyed child fragment manager, which then fails with "No activity".
     * Dropping it here makes the next getChildFragmentManager() build a new one.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // The field name is looked up by reflection, so a support library without
            // mChildFragmentManager throws NoSuchFieldException here, which is rethrown and ends
            // the app.
            Field childFm = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFm.setAccessible(true);
            childFm.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private class LogPagerAdapter extends FragmentPagerAdapter {

        public LogPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Position 0 is the jump list and any other position is the new entry form. getCount keeps
         * positions to 0 and 1.
         */
        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return LogsDisplay.newInstance(position);
            }
            return LogsNewEntry.newInstance(position);
        }

        @Override
        public int getCount() {
            // With two pages and the ViewPager's default offscreen limit of one, both pages are
            // built when the screen opens.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same split as getItem: 0 is the list tab, anything else the new
            // entry tab.
            return getString(position == 0 ? R.string.log_tab_list : R.string.log_tab_new);
        }
    }
}
