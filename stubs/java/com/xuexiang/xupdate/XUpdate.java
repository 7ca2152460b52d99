/*
 * Stand-in for XUpdate (com.xuexiang.xupdate), the app-update library, which is not on Maven
 * Central. Only what UpdateModule uses: update() fetches updateUrl off the main thread, hands the
 * body to the parser, and when the entity has a newer version shows a plain prompt on the main
 * thread (top image, version, notes, an update button in the theme colour). The button downloads
 * the entity's downloadUrl into the cache directory and opens it for installing. A failed fetch or
 * download is logged.
 */
package com.xuexiang.xupdate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xuexiang.xupdate.entity.UpdateEntity;
import com.xuexiang.xupdate.proxy.IUpdateParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Only the Builder holds state: the values from its chained setters and a Handler on the main
 * looper. update() starts a thread that fetches and parses, then posts prompt to that Handler; the
 * Update button starts a second thread, which posts the install Intent back through the same
 * Handler. A parser must be set before update(), or the thread's NullPointerException is caught
 * and only logged.
 */
public class XUpdate {
    private static final String TAG = "XUpdate";

    public static Builder newBuild(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private final Handler main = new Handler(Looper.getMainLooper());
        private String updateUrl;
        private IUpdateParser parser;
        private int themeColor;
        private int topResId;

        Builder(Context context) {
            this.context = context;
        }

        public Builder updateUrl(String updateUrl) {
            this.updateUrl = updateUrl;
            return this;
        }

        public Builder updateParser(IUpdateParser parser) {
            this.parser = parser;
            return this;
        }

        /** The prompt only updates in the foreground here, so the flag changes nothing. */
        public Builder supportBackgroundUpdate(boolean support) {
            return this;
        }

        public Builder promptThemeColor(int themeColor) {
            this.themeColor = themeColor;
            return this;
        }

        public Builder promptTopResId(int topResId) {
            this.topResId = topResId;
            return this;
        }

        public void update() {
            new Thread(() -> {
                try {
                    UpdateEntity entity = parser.parseJson(new String(get(updateUrl), StandardCharsets.UTF_8));
                    if (entity.isHasUpdate()) {
                        main.post(() -> prompt(entity));
                    } else {
                        Log.i(TAG, "no newer version");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "update check failed: " + updateUrl, e);
                }
            }).start();
        }

        private void prompt(UpdateEntity entity) {
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            ImageView top = new ImageView(context);
            top.setImageResource(topResId);
            layout.addView(top);
            TextView version = new TextView(context);
            version.setText("New version " + entity.getVersionName());
            version.setTextColor(themeColor);
            layout.addView(version);
            TextView notes = new TextView(context);
            notes.setText(entity.getUpdateContent());
            layout.addView(notes);
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setView(layout)
                    .setPositiveButton("Update", (d, which) -> download(entity.getDownloadUrl()))
                    .show();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(themeColor);
        }

        private void download(String downloadUrl) {
            new Thread(() -> {
                try {
                    // Every download writes this same cache file, replacing the one before.
                    File apk = new File(context.getCacheDir(), "update.apk");
                    try (OutputStream out = new FileOutputStream(apk)) {
                        out.write(get(downloadUrl));
                    }
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
                    main.post(() -> context.startActivity(install));
                } catch (IOException e) {
                    Log.e(TAG, "download failed: " + downloadUrl, e);
                }
            }).start();
        }

        private static byte[] get(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        body.write(buffer, 0, n);
                    }
                    return body.toByteArray();
                }
            } finally {
                connection.disconnect();
            }
        }
    }
}
