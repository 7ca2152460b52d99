/*
 * Drives UpdateModule's other jobs (app update, opening a file, picking a file) through
 * HostExample against the stub servers. The results are read from Robolectric shadows: the dialog
 * shown, the intent started, or the intent started for a result. Each test gets a new host page
 * and module, and the After hook clears the update offer so that only the test that sets one sees
 * a newer version.
 */
package com.jaldavan.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import io.dcloud.PandoraEntry;
import stubserver.StubServer;
import stubserver.UpdateService;

/** Each job through UpdateModule as the host example creates and calls it, against the stub servers. */
@RunWith(RobolectricTestRunner.class)
public class UpdateModuleTest {
    static final String SERVER = "http://127.0.0.1:9080";

    PandoraEntry page;
    UpdateModule module;

    @Before
    public void host() throws Exception {
        StubServer.start();
        page = HostExample.startApp();
        module = HostExample.module(page);
    }

    @After
    public void offerNothing() {
        UpdateService.offerFrom(null);
    }

    @Test
    public void updateAppPromptsForANewerVersionAndDownloadsItWithTheToken() throws Exception {
        UpdateService.offerFrom("examples/offer.json");
        HostExample.invoke(module, "updateApp", SERVER, "sample-token");
        AlertDialog prompt = HostExample.awaitPrompt();
        // The version text is taken as the second child of the prompt's view, so a change in that
        // layout's child order breaks this lookup.
        TextView version = (TextView) ((android.view.ViewGroup) shadowOf(prompt).getView()).getChildAt(1);
        assertEquals("New version 1.19", version.getText().toString());

        // After the positive button is clicked, the test waits for the install intent and reads
        // the file its data URI points to, expecting the offered version inside.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent install = HostExample.awaitStarted(page);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(Files.readString(Paths.get(install.getData().getPath())).contains("1.19"));
    }

    @Test
    public void updateAppShowsNothingWithoutANewerVersion() throws Exception {
        HostExample.invoke(module, "updateApp", SERVER, "sample-token");
        // With no offer set, awaitPrompt is expected to yield null.
        assertNull(HostExample.awaitPrompt());
    }

    @Test
    public void openViewsTheFileInAnAppForItsType() throws Exception {
        HostExample.invoke(module, "open", "/storage/emulated/0/Download/report.pdf");
        Intent view = HostExample.awaitStarted(page);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // Compared as File objects rather than as strings, so both paths are normalised the same
        // way.
        assertEquals(new File("/storage/emulated/0/Download/report.pdf"), new File(view.getData().getPath()));
    }

    @Test
    public void openFileManagerAsksForAFileWithRequest1002() throws Exception {
        HostExample.invoke(module, "openFileManager");
        ShadowActivity.IntentForResult picker = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // 1002 is the request code the module must pass when it starts the picker.
        assertEquals(1002, picker.requestCode);
    }
}
