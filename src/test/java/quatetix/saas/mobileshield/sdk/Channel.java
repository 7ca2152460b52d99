package quatetix.saas.mobileshield.sdk;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;

import org.junit.After;
import org.junit.function.ThrowingRunnable;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import quatetix.saas.R;
import quatetix.saas.mobileshield.sdk.cert.base.bean.BaseMSInfo;
import quatetix.saas.mobileshield.sdk.cert.base.bean.CertResponse;

/** What the business-channel tests share. */
public class Channel {
    @After
    public void defaultPort() {
        AddressConfig.business_port = 0;
        AddressConfig.business_ip = null;
    }

    public static Context app() throws Exception {
        stubserver.StubServer.start();
        return RuntimeEnvironment.getApplication();
    }

    /** The app's Context whose resources answer true for the given bool. */
    public static Context withFlag(int bool) throws Exception {
        Context app = app();
        Resources base = app.getResources();
        Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                return id == bool || super.getBoolean(id);
            }
        };
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    public static final int TLS = R.bool.without_safe_flag;
    public static final int GUOMI = R.bool.guomi_ssl;

    /** Pumps the main looper until the reference is set, for at most ten seconds. */
    public static <T> T await(AtomicReference<T> result) throws InterruptedException {
        for (int i = 0; i < 500 && result.get() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return result.get();
    }

    /** What a listener hears: the success ("ok text" for text), or "result msg". */
    public static <L> Object call(Class<L> type, Consumer<L> call) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        call.accept(type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Object heard = args[0];
            if (heard instanceof CertResponse) {
                heard = ((CertResponse) heard).getResult() + " " + ((CertResponse) heard).getMsg();
            } else if (heard instanceof String && method.getName().endsWith("Success")) {
                heard = "ok " + heard;
            }
            result.set(heard);
            return null;
        })));
        return await(result);
    }

    /** What and obj of the message the handler gets. */
    public static Object[] handled(Consumer<Handler> start) throws InterruptedException {
        AtomicReference<Object[]> result = new AtomicReference<>();
        start.accept(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                result.set(new Object[]{msg.what, msg.obj});
            }
        });
        return await(result);
    }

    /** The message of what the call throws. */
    public static String refusal(ThrowingRunnable call) {
        try {
            call.run();
            return null;
        } catch (Throwable e) {
            return e.getMessage();
        }
    }

    /** A new user of the business channel, with an SM2 key under pin 123456. */
    public static BaseMSInfo user() {
        BaseMSInfo info = new BaseMSInfo();
        info.keyType = "SM2";
        info.username = "user" + System.nanoTime();
        info.pin = "123456";
        return info;
    }
}
