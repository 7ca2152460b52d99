/*
 * Stand-in for the uni-app runtime's application class, which is not served by any registry.
 * A plain Application: the runtime's own start-up is not rebuilt here.
 */
package io.dcloud.application;

import android.app.Application;

public class DCloudApplication extends Application {
}
