// Stand-in for appcompat-v7's ActionBarActivity, which no registry here serves: the real
// support-v4 FragmentActivity with the platform action bar handed out as the support one.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity {

    public ActionBar getSupportActionBar() {
        return getActionBar() == null ? null : new ActionBar(getActionBar());
    }
}
