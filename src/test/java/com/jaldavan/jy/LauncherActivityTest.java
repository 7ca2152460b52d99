/*
 * Checks that the launch activity, once set up through Robolectric, runs under the App application
 * class, starts PandoraEntry and then finishes itself.
 */
package com.jaldavan.jy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import io.dcloud.PandoraEntry;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    @Test
    public void splashOpensTheRuntimeAndFinishes() throws Exception {
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity launcher = controller.get();
        assertTrue(launcher.getApplication() instanceof App);
        System.out.println("shown: " + launcher.getClass().getName());

        Intent started = null;
        // Polls up to 100 times, sleeping 20 ms and then idling the main looper, so a start that
        // is posted later is still seen. If nothing starts within about two seconds, started stays
        // null and the println below throws a NullPointerException before the assertions run.
        for (int i = 0; i < 100 && (started = Shadows.shadowOf(launcher).getNextStartedActivity()) == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        System.out.println("started: " + started.getComponent().getClassName());
        System.out.println("launcher finishing: " + launcher.isFinishing());
        assertEquals(PandoraEntry.class.getName(), started.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }
}
