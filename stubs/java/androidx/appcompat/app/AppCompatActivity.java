/*
 * Stand-in for androidx.appcompat's AppCompatActivity, which Maven Central does not serve:
 * a plain Activity.
 */
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
