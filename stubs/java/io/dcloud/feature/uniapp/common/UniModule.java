/*
 * Stand-in for the uni-app runtime's native-module base class, which is not served by any
 * registry. The runtime hands a module the instance that hosts it; here whoever creates the
 * module sets mWXSDKInstance to an instance around its Context.
 */
package io.dcloud.feature.uniapp.common;

import android.content.Context;
import android.content.Intent;

public class UniModule {
    public UniSDKInstance mWXSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** The hosting page's instance: only its Context is used. */
    public static class UniSDKInstance {
        private final Context context;

        public UniSDKInstance(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }
    }
}
