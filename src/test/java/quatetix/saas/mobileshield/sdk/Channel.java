package quatetix.saas.mobileshield.sdk;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;

import quatetix.saas.R;
import quatetix.saas.mobileshield.sdk.cert.base.bean.BaseMSInfo;

/** What the business-channel tests share: the app's Context with flags turned on, and a wait. */
public class Channel {
    public static Context app() throws Exception {
        stubserver.StubServer.start();
        AddressConfig.business_port = 0;
        return RuntimeEnvironment.getApplication();
    }

    /** The app's Context whose resources answer true for the given bools. */
    public static Context withFlags(final int... bools) throws Exception {
        final Context app = app();
        final Resources base = app.getResources();
        final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                for (int bool : bools) {
                    if (bool == id) {
                        return true;
                    }
                }
                return super.getBoolean(id);
            }
        };
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    /** Pumps the main looper until the reference is set, for at most ten seconds. */
    public static <T> T await(AtomicReference<T> result) throws InterruptedException {
        for (int i = 0; i < 500 && result.get() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return result.get();
    }

    /** A new user of the business channel, with an SM2 key under pin 123456. */
    public static BaseMSInfo user() {
        BaseMSInfo info = new BaseMSInfo();
        info.companyId = "company";
        info.secretKey = "secret";
        info.algLength = 256;
        info.keyType = "SM2";
        info.username = "user" + System.nanoTime();
        info.pin = "123456";
        return info;
    }

    public static final int TLS = R.bool.without_safe_flag;
    public static final int GUOMI = R.bool.guomi_ssl;
}
