// Stand-in for appcompat-v7's ActionBarActivity, which no reachable registry serves: MainActivity uses only Activity's members.
package android.support.v7.app;

import android.app.Activity;

/**
 * Unlike appcompat, no getSupportActionBar.
 */
public class ActionBarActivity extends Activity {
}
