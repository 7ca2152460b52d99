/*
 * Drives UpdateModule under Robolectric from a scripted list of steps. run() starts the stub
 * server, boots the launcher to get the PandoraEntry page and wraps that page in a module. It then
 * walks the steps in order and prints one short line per outcome. Answers kept under an "as" name
 * feed later steps through fill. invoke, awaitPrompt and awaitStarted each poll the main looper
 * until something appears or WAIT_MS runs out. The JS-thread handler is created lazily and shared
 * by every invoke.
 */
package com.jaldavan.update;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jaldavan.jy.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.dcloud.PandoraEntry;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import stubserver.StubServer;
import stubserver.UpdateService;

/**
 * Plays the uni-app runtime and its JS page for UpdateModule, under Robolectric: starts the app
 * at LauncherActivity, takes the PandoraEntry it opens as the module's context and calls the
 * module's @UniJSMethod methods the input file (-Dexample.input) names, printing what each
 * answers. Input: a JSON array of steps, {"call": method, "args": [...]} (an object argument is
 * passed as its JSON text, as the page's JSON.stringify would), {"post": url, "body": text} (the
 * page's own request, e.g. the P10 to the CA) and {"offer": file or null} (what the stub update
 * server offers). "as": name keeps a step's answer (a callback's s1, a post's body) for later
 * arguments written "$name".
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * Wall-clock limit for every polling loop here; each loop throws AssertionError once it
     * passes.
     */
    static final long WAIT_MS = 30_000;

    @Test
    public void run() throws Exception {
        StubServer.start();
        // The file must hold a JSON array, and each element is read as an object below.
        JSONArray steps = JSON.parseArray(new String(Files.readAllBytes(Paths.get(System.getProperty("example.input"))), StandardCharsets.UTF_8));
        PandoraEntry page = startApp();
        UpdateModule module = module(page);
        // Kept answers may be null, for example a call whose result is not a JSONObject; fill then
        // hands null to the later step.
        Map<String, String> kept = new HashMap<>();
        for (int i = 0; i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            String answer;
            // Offer steps end with continue, so an "as" on them is never reached and nothing is
            // kept.
            if (step.containsKey("offer")) {
                UpdateService.offerFrom(step.getString("offer"));
                System.out.println("offer: " + step.getString("offer"));
                continue;
            } else if (step.containsKey("post")) {
                // Only a body that is wholly "$name" is replaced; fill does no substitution inside
                // longer text.
                answer = post(step.getString("post"), fill(step.getString("body"), kept));
                System.out.println("post " + step.getString("post") + " -> " + brief(answer));
            } else {
                String name = step.getString("call");
                JSONArray args = step.getJSONArray("args");
                Object[] values = new Object[args.size()];
                for (int j = 0; j < values.length; j++) {
                    Object arg = args.get(j);
                    // Every value handed to invoke is a String, because non-string arguments
                    // become their JSON text; for example {"a":1} arrives as the text {"a":1}.
                    values[j] = fill(arg instanceof String ? (String) arg : JSON.toJSONString(arg), kept);
                }
                System.out.println(name + brief(JSON.toJSONString(values)));
                Object result = invoke(module, name, values);
                // Only a callback answer that is a JSONObject yields an answer, its "s1"; any
                // other result keeps null.
                answer = result instanceof JSONObject ? ((JSONObject) result).getString("s1") : null;
                // invoke returns null only for a uiThread method without a UniJSCallback that
                // finished without throwing. Any other return is the callback's data.
                if (result != null) {
                    System.out.println("  callback: " + brief(result.toString()));
                } else if (name.equals("updateApp")) {
                    AlertDialog prompt = awaitPrompt();
                    if (prompt == null) {
                        // awaitPrompt returns null only after a new XUpdate log item appeared, so
                        // the list is not empty and its last item is the one that ended the wait.
                        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("XUpdate");
                        System.out.println("  prompt: none (XUpdate: " + logs.get(logs.size() - 1).msg + ")");
                    } else {
                        System.out.println("  prompt:" + describe(prompt.getWindow().getDecorView()));
                        // Pressing the positive button is expected to start an activity from the
                        // page; awaitStarted throws if none starts within WAIT_MS.
                        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                        System.out.println("  tapped Update, started: " + describe(awaitStarted(page)));
                    }
                } else {
                    // Other uiThread calls without a callback are judged by the activity they
                    // start from the page.
                    System.out.println("  started: " + describe(awaitStarted(page)));
                }
            }
            // The kept answer is s1 for a call and the response body for a post.
            if (step.containsKey("as")) {
                kept.put(step.getString("as"), answer);
            }
        }
    }

    /** Starts the app as the launcher does and returns the runtime screen it opens. */
    static PandoraEntry startApp() throws InterruptedException {
        // setup() takes the launcher through create, start and resume, and the intent it starts is
        // captured here.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent opened = awaitStarted(launcher);
        // PandoraEntry is built from that exact intent, so it sees the launcher's action, data and
        // extras.
        return Robolectric.buildActivity(PandoraEntry.class, opened).setup().get();
    }

    /** The module as the runtime creates it for a page. */
    static UpdateModule module(PandoraEntry page) {
        UpdateModule module = new UpdateModule();
        // Setting the instance directly gives the module the page as its context, with no runtime
        // needed.
        module.mWXSDKInstance = new UniModule.UniSDKInstance(page);
        return module;
    }

    /**
     * Calls the @UniJSMethod named name as the runtime does: uiThread methods on the main thread,
     * the others on the JS thread; a UniJSCallback parameter gets a callback whose data is returned.
     */
    static Object invoke(UpdateModule module, String name, Object... args) throws Exception {
        // getMethods lists public methods, inherited ones included; the first annotated method
        // with this name is the one called, so any same-name overloads are never tried.
        for (Method method : module.getClass().getMethods()) {
            UniJSMethod js = method.getAnnotation(UniJSMethod.class);
            if (js == null || !method.getName().equals(name)) {
                continue;
            }
            BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            boolean callback = false;
            // i walks the parameters and a walks the supplied args, and a callback parameter takes
            // no arg. Example: (String, UniJSCallback) with args ["x"] gives ["x", callback]. Too
            // few args throws ArrayIndexOutOfBoundsException, and extra args are ignored.
            for (int i = 0, a = 0; i < types.length; i++) {
                if (types[i] == UniJSCallback.class) {
                    // Whatever the module passes to the callback goes into the queue, and the
                    // first item polled is returned.
                    values[i] = (UniJSCallback) answers::add;
                    callback = true;
                } else {
                    values[i] = args[a++];
                }
            }
            Runnable call = () -> {
                try {
                    method.invoke(module, values);
                } catch (Exception e) {
                    // Method.invoke wraps the module's exception in InvocationTargetException;
                    // unwrapping lets the AssertionError show the module's own exception.
                    answers.add(e.getCause() == null ? e : e.getCause());
                }
            };
            // uiThread methods run synchronously on the test thread; the others are posted to the
            // JS thread and run concurrently with the polling below.
            if (js.uiThread()) {
                call.run();
            } else {
                jsThread().post(call);
            }
            // A synchronous call without a callback has already finished, so the queue can hold
            // only the exception it threw.
            if (!callback && js.uiThread()) {
                Object thrown = answers.poll();
                if (thrown != null) {
                    throw new AssertionError(name + " threw", (Throwable) thrown);
                }
                return null;
            }
            // Idling the main looper each round runs work the module posted to the main thread;
            // each poll then waits at most 10 ms.
            for (long end = System.currentTimeMillis() + WAIT_MS; System.currentTimeMillis() < end; ) {
                ShadowLooper.idleMainLooper();
                Object answer = answers.poll(10, TimeUnit.MILLISECONDS);
                // A Throwable means the method threw, possibly before it ever called the callback.
                if (answer instanceof Throwable) {
                    throw new AssertionError(name + " threw", (Throwable) answer);
                }
                if (answer != null) {
                    return answer;
                }
            }
            throw new AssertionError(name + ": no callback in " + WAIT_MS + " ms");
        }
        throw new IllegalArgumentException("no @UniJSMethod " + name);
    }

    /**
     * Created on first use and shared across calls; jsThread replaces it when its thread is no
     * longer alive.
     */
    private static Handler js;

    private static synchronized Handler jsThread() {
        if (js == null || !js.getLooper().getThread().isAlive()) {
            HandlerThread thread = new HandlerThread("JSThread");
            thread.start();
            js = new Handler(thread.getLooper());
        }
        return js;
    }

    /** After updateApp: the prompt XUpdate shows, or null once it logs that there is none or that the check failed. */
    static AlertDialog awaitPrompt() throws InterruptedException {
        // The dialog showing before the call is remembered, so only a newly shown dialog counts.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Baseline count: any XUpdate log line added after it ends the wait with null.
        int logs = ShadowLog.getLogsForTag("XUpdate").size();
        for (long end = System.currentTimeMillis() + WAIT_MS; System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            // The dialog is checked first, so a dialog and a log line in the same round return the
            // dialog.
            if (latest != null && latest != before) {
                return latest;
            }
            if (ShadowLog.getLogsForTag("XUpdate").size() > logs) {
                return null;
            }
        }
        throw new AssertionError("updateApp: no answer in " + WAIT_MS + " ms");
    }

    /** The next activity the app starts, waiting for it. */
    static Intent awaitStarted(Activity activity) throws InterruptedException {
        for (long end = System.currentTimeMillis() + WAIT_MS; System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
            // getNextStartedActivity removes the intent it returns, so each started activity is
            // reported once.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                return started;
            }
        }
        throw new AssertionError("nothing started in " + WAIT_MS + " ms");
    }

    private static String describe(Intent intent) {
        // Categories and flags print only when present; for example flags 0x10000000 prints as "
        // flags=0x10000000".
        return intent.getAction() + " " + intent.getData() + " " + intent.getType()
                + (intent.getCategories() == null ? "" : " " + intent.getCategories())
                + (intent.getFlags() == 0 ? "" : " flags=0x" + Integer.toHexString(intent.getFlags()));
    }

    /** The shown texts (with their colour) and images of a view tree. */
    private static String describe(View view) {
        // Views that are not VISIBLE are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // The colour prints as unsigned ARGB hex; for example opaque black, -16777216, prints
            // as ff000000.
            return text.getText().length() == 0 ? "" : " \"" + text.getText() + "\" (#" + Integer.toHexString(text.getCurrentTextColor()) + ")";
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            // The resource id comes from Robolectric's drawable shadow and is 0 or less when the
            // drawable did not come from a resource, which prints as "?".
            int id = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            return " [image " + (id <= 0 ? "?" : view.getResources().getResourceEntryName(id)) + "]";
        }
        StringBuilder shown = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                shown.append(describe(((ViewGroup) view).getChildAt(i)));
            }
        }
        return shown.toString();
    }

    /** Long Base64 shortened to its first 40 characters. */
    private static String brief(String text) {
        // A unit is one Base64 character or the two-character escape backslash-n. A run of 60 or
        // more units keeps its first 40 and gets "...". For example a 100-character Base64 run
        // becomes 40 characters plus "...", while runs under 60 stay unchanged.
        return text.replaceAll("((?:[A-Za-z0-9+/=]|\\\\n){40})(?:[A-Za-z0-9+/=]|\\\\n){20,}", "$1...");
    }

    private static String fill(String text, Map<String, String> kept) {
        // Unknown names and null pass through unchanged, so "$x" with no kept x stays the literal
        // text "$x".
        return text != null && text.startsWith("$") && kept.containsKey(text.substring(1)) ? kept.get(text.substring(1)) : text;
    }

    /** The page's own POST to a server; answers the body. */
    static String post(String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        // For status 400 and above the error stream is read, so a server's error body is returned
        // rather than thrown.
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream read = new ByteArrayOutputStream();
            in.transferTo(read);
            return read.toString(StandardCharsets.UTF_8.name());
        }
    }
}
