/*
 * Activity that the widget's tap intent opens; it adds only a DEFAULT constant of 0.
 */
package app.elrarel.rafeeq;

import unnamed.BaseActivity;

public final class MainActivity extends BaseActivity {
    public static final int DEFAULT;

    static {
        DEFAULT = 0;
    }
}
