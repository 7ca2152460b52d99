/*
 * Small helpers: a blank-string test, the package name returned both as the app id and as the
 * package name, and removal of one user's entries from the key store.
 */
package quatetix.saas.mobileshield.sdk.http;

import android.content.Context;
import android.content.SharedPreferences;

import quatetix.saas.mobileshield.sdk.business.utils.BusinessLocalPublicUtils;

public class CommonUtils {
    public static boolean isEmpty(String value) {
        // Null and whitespace-only strings both count as empty.
        return value == null || value.trim().length() == 0;
    }

    /** The app's id on the platform: its package name. */
    public static String getAppId(Context context) {
        return context.getPackageName();
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Forgets the user's keys in the key store.
     */
    public static void removeKey(Context context, String loginId, String type, int keyLength) {
        SharedPreferences store = context.getSharedPreferences(BusinessLocalPublicUtils.KEY_STORE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = store.edit();
        // Removals are queued on one editor while the getAll snapshot is iterated, then written by
        // a single commit. Each entry under the user's prefix goes, whatever its type; the
        // separator in the prefix stops user ab from matching entries of user abc.
        for (String entry : store.getAll().keySet()) {
            if (entry.startsWith(loginId + BusinessLocalPublicUtils.KEY_SEPARATOR)) {
                editor.remove(entry);
            }
        }
        editor.commit();
    }
}
