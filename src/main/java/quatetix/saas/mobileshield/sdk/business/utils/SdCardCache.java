/*
 * Reads cached values back from serialized files under the directory returned by
 * BusinessLocalPublicUtils.getSDPath. readCachedObject opens one file and deserializes a single
 * object, letting only the HashMap and String classes resolve. loadCachedEntries calls it for the
 * PUBKEY file and the Denrandom file and copies their entries into the caller's map. A missing
 * storage path, a missing file, a read error or a rejected class all end as null from
 * readCachedObject, and loadCachedEntries then skips that file.
 */
package quatetix.saas.mobileshield.sdk.business.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.HashMap;
import java.util.Map;

/**
 * 数据保存结构:SD卡/Android/dirName/name+vcodeType/PUBKEY.Data,Denrandom.Data
 */
public class SdCardCache {
    /**
     * 根据文件名读取存储数据
     *
     * @param dirName   目录名
     * @param fileName  文件名
     * @param name      名称
     * @param vcodeType 编号
     */
    private static synchronized Object readCachedObject(Context context, String dirName, String fileName,
                                           String name, int vcodeType) {
        Object readObject;
        String sdPath = BusinessLocalPublicUtils.getSDPath();
        if (sdPath == null)
            return null;
        String path = sdPath + File.separator + "Android";

        path += File.separator + dirName + File.separator + name + vcodeType;// 保存路径

        // For dirName "app", name "u", vcodeType 3 and fileName "PUBKEY", this gives
        // sdPath/Android/app/u3/PUBKEY.Data.
        String filepath = path + File.separator + fileName + ".Data";
        File file = new File(filepath);
        if (file.exists()) {
            try (FileInputStream fin = new FileInputStream(file)) {
                ObjectInputStream oin = new ObjectInputStream(fin) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc)
                            throws IOException, ClassNotFoundException {
                        String className = desc.getName();
                        // Only HashMap and String class descriptors resolve. Any other class in
                        // the stream fails here before an instance of it is created, and the catch
                        // below turns that failure into null.
                        if (!HashMap.class.getName().equals(className)
                                && !String.class.getName().equals(className)) {
                            throw new InvalidClassException(className, "Unexpected class in cache file");
                        }
                        return super.resolveClass(desc);
                    }
                };

                readObject = oin.readObject();
                oin.close();
                return readObject;
            } catch (IOException | ClassNotFoundException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * 读取缓存文件中的PUBKEY和Denrandom并放入map
     *
     * @param dirName      目录名
     * @param fileName     文件名
     * @param name         名称
     * @param vcodeType    编号
     * @param mapProperite 读取到的数据写入此map
     */
    public static void loadCachedEntries(Context context, String dirName, String fileName, String name, int vcodeType,
                                  Map<String, String> mapProperite) {

        @SuppressWarnings("unchecked")
        HashMap<String, String> pubkeyPropertiesCache = (HashMap<String, String>) readCachedObject(context,
                dirName, "PUBKEY", name, vcodeType);
        if (pubkeyPropertiesCache != null) {
            // A non-empty map without a PUBKEY entry still stores null under the key. With name
            // "u" and vcodeType 3 the key is PUBKEYu3.
            if (pubkeyPropertiesCache.size() > 0)
                mapProperite.put("PUBKEY" + name + vcodeType,
                        pubkeyPropertiesCache.get("PUBKEY"));
        }
        @SuppressWarnings("unchecked")
        HashMap<String, String> denrandomPropertiesCache = (HashMap<String, String>) readCachedObject(context,
                dirName, "Denrandom", name, vcodeType);
        if (denrandomPropertiesCache != null) {
            if (denrandomPropertiesCache.size() > 0) {
                mapProperite.put("Denrandom" + name + vcodeType,
                        denrandomPropertiesCache.get("Denrandom"));
                // Denrandom is also stored under the plain key, so each call overwrites whatever
                // value an earlier call left there.
                mapProperite.put("Denrandom",
                        denrandomPropertiesCache.get("Denrandom"));
            }
        }
    }
}
