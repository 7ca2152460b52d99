/*
 * Shows a launch layout, then after a short delay starts DCloud's PandoraEntry activity and closes
 * itself.
 */
package com.jaldavan.jy;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import io.dcloud.PandoraEntry;

public class LauncherActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        // A background thread waits 50 ms before navigating; finish() removes the launcher so Back
        // does not return to it.
        new Thread(){
            @Override
            public void run() {
                try {
                    sleep(50);
                    Intent intent = new Intent(LauncherActivity.this, PandoraEntry.class);
                    startActivity(intent);
                    finish();
                } catch (Exception e) {
                    // If the sleep is interrupted, the jump is skipped and the launcher stays
                    // open.
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
