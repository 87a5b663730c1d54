// Stand-in for the host framework's base activity: a plain android.app.Activity.
package unnamed;

import android.app.Activity;

public class BaseActivity extends Activity {
}
