/*
 * Stand-in for the uni-app runtime's WeChat callback activity, which is not served by any
 * registry. A plain Activity: the sign-in service behind it is not rebuilt.
 */
package io.dcloud.share.mm;

import android.app.Activity;

public class AbsWXCallbackActivity extends Activity {
}
