/*
 * Application class whose whole behaviour is inherited from DCloud's DCloudApplication.
 */
package com.jaldavan.jy;

import io.dcloud.application.DCloudApplication;

public class App extends DCloudApplication {
}
