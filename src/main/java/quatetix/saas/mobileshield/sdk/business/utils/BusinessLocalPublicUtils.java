package quatetix.saas.mobileshield.sdk.business.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Device facts, encodings and the SDK's private preference files.
 */
public class BusinessLocalPublicUtils {
    /** The key store: one entry per user and key type, named user + KEY_SEPARATOR + type. */
    public static final String KEY_STORE = "mobileshield_keys";
    public static final String KEY_SEPARATOR = "#";

    private static final String DEVICE_PREFS = "mobileshield_device";
    private static final String YMDATA_PREFS = "mobileshield_ymdata";

    /**
     * This device's id: made once and kept, the same for every login id.
     */
    public static synchronized String getId(Context context, String loginId) {
        SharedPreferences preferences = context.getSharedPreferences(DEVICE_PREFS, Context.MODE_PRIVATE);
        String id = preferences.getString("udid", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("udid", id).commit();
        }
        return id;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getBrandSysSdkVersion() {
        return Build.BRAND + "_" + Build.VERSION.RELEASE + "_" + Build.VERSION.SDK_INT;
    }

    public static String base64encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * The users that have a key in the key store, each once.
     */
    public static List<String> getUserList(Context context) {
        List<String> users = new ArrayList<>();
        for (String entry : context.getSharedPreferences(KEY_STORE, Context.MODE_PRIVATE).getAll().keySet()) {
            String user = entry.substring(0, entry.lastIndexOf(KEY_SEPARATOR));
            if (!users.contains(user)) {
                users.add(user);
            }
        }
        return users;
    }

    public static Map<String, ?> readYMDATA(Context context, String key, String type) {
        return context.getSharedPreferences(YMDATA_PREFS, Context.MODE_PRIVATE).getAll();
    }

    public static boolean saveYMDATA(Context context, String key, String type, String value) {
        return context.getSharedPreferences(YMDATA_PREFS, Context.MODE_PRIVATE).edit()
                .putString(key + type, value).commit();
    }

    /** Reads a big-endian 4-byte int. */
    public static int byteToInt(byte[] data) {
        return ((data[0] & 0xff) << 24) | ((data[1] & 0xff) << 16) | ((data[2] & 0xff) << 8) | (data[3] & 0xff);
    }

    /** Writes an int as 4 big-endian bytes. */
    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    /** External storage's path, or null when it is not mounted. */
    public static String getSDPath() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
