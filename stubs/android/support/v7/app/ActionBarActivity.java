// Stand-in for the Android support library's ActionBarActivity (appcompat, not on Maven Central):
// the screens carry their own Toolbar, so a plain Activity is all they need.
package android.support.v7.app;

import android.app.Activity;

/**
 * Has no getSupportActionBar, unlike the library's class.
 */
public class ActionBarActivity extends Activity {
}
