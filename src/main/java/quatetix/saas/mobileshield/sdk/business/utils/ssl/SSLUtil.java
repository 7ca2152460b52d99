/*
 * Wraps a native library that sends bytes over TLS, either to a host and port or to a URL, after
 * it loads a root certificate file. The constructor hands the root path to native code, so each
 * instance is set up before its first send. Both send and curl check the native reply the same way
 * and return it without its first four bytes. getAssetsFile copies a packaged asset into the cache
 * directory so that native code can open it by path.
 */
package quatetix.saas.mobileshield.sdk.business.utils.ssl;

import org.bouncycastle.util.encoders.Hex;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class SSLUtil {

    static {
        // Loaded once, when the class is first used; the native methods below resolve against it,
        // and class initialisation fails if the library cannot be found.
        System.loadLibrary("sslutil");
    }

    public String m_root_path = null;

    public SSLUtil(String root_path)
    {
        m_root_path = root_path;
        // Runs on every construction, so each getInstance call sets up the native root again; the
        // bytes it returns are not used.
        swssl_init_root(m_root_path);
    }

    public native byte[] swssl_init_root(String root_pem_path);

    public native byte[] swssl_send(String shost, String sport, byte[] data);
    
    public native byte[] swcurl_send(String url, byte[] data);

    public static SSLUtil getInstance(String root_pem_path){
        return new SSLUtil(root_pem_path);
    }

    /**
     * The reply is read as a four-byte header followed by payload. A null or empty reply, exactly
     * four zero bytes, or any reply of four bytes or fewer raises IOException. For a six-byte
     * reply h0 h1 h2 h3 a b, the result is the two bytes a b.
     */
    public byte[] send(String shost, String sport, byte[] btdata) throws IOException {
        byte[] data = swssl_send(shost, sport, btdata);
        if (data == null || data.length == 0) {
            throw new IOException("send[swssl_send]: data:" + data);
        }
        // Matches only a reply of exactly four bytes that are all zero. It is tested before the
        // length check so that this case is reported as an error code.
        if (Arrays.equals(new byte[4], data)) {
            throw new IOException("send[swssl_send]: error code:" + Hex.toHexString(data));
        }
        if (data.length <= 4) {
            throw new IOException("send[swssl_send]: data:" + Hex.toHexString(data));
        }
        return Arrays.copyOfRange(data, 4, data.length);
    }

    /**
     * Same reply checks and header stripping as send, but the native call is addressed by URL.
     */
    public byte[] curl(String url, byte[] btdata) throws IOException {
        byte[] data = swcurl_send(url, btdata);
        if (data == null || data.length == 0) {
            throw new IOException("curl[swcurl_send]: data:" + data);
        }
        if (Arrays.equals(new byte[4], data)) {
            throw new IOException("curl[swcurl_send]: error code:" + Hex.toHexString(data));
        }
        if (data.length <= 4) {
            throw new IOException("curl[swcurl_send]: data:" + Hex.toHexString(data));
        }
        return Arrays.copyOfRange(data, 4, data.length);
    }

    /**
     * Overwrites any cache file with the same name. If opening or copying fails, the stack trace
     * is printed and the path is still returned, which may point to a missing or partial file.
     */
    public static String getAssetsFile(Context ctx, String strFileName){
        File file = new File(ctx.getCacheDir(), strFileName);
        try (InputStream inputStream = ctx.getAssets().open(strFileName);
             FileOutputStream outputStream = new FileOutputStream(file)) {
            byte[] buffer = new byte[1024];
            int len = 0;
            // read returns -1 at end of stream, which ends the loop.
            while((len=inputStream.read(buffer))>0){
                outputStream.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file.getAbsolutePath();
    }

    /**
     * Standalone run: loads the root file from the working directory, sends one request line and
     * prints the reply payload in hex.
     */
    public static void main(String[] args) throws IOException {
        String root_pem_path = System.getProperty("user.dir")+ File.separator+"sm2_root.pem";
        SSLUtil sslUtil = SSLUtil.getInstance(root_pem_path);
        String shost = "10.0.64.84";
        String sport = "2443";
        String sdata="{'Data':{'dn':'C=CN,L=test,OU=test,CN=test','p1':'1w6YP7AuqJeBY9jZQqzn/S1v0PlvqKjHqeA3L7tqwMB/+xl71X+iXIaR+7aTPWunKspQRyMk/BRBJ6Yiox/7ew==','pin':'YOUR_PIN','appId':'com.example.myapplication','command':'Register','companyId':'YOUR_COMPANY_ID','keyLen':256,'keyType':'SM2','phoneBrand':'huawei tag-tl00_5.1.1','secretKey':'YOUR_SECRET_KEY','seqNumber':'test_6c8a3bb5407d47ac_1619682849924_0003','udid':'6c8a3bb5407d47ac','userId':'test','username':'test'}}\r\n";
        byte[] rsp = sslUtil.send(shost, sport, sdata.getBytes());
        System.out.println(Hex.toHexString(rsp));
    }
}
