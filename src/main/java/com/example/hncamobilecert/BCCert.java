/*
 * Pulls one certificate out of a Base64-encoded PKCS#7 bundle. It decodes the text, lets the
 * platform X.509 CertificateFactory parse every certificate in it, and re-encodes the last one as
 * Base64. If a decode or parse error occurs, it logs the error and returns an empty string.
 */
package com.example.hncamobilecert;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class BCCert {

    public String getCertFromP7b(String p7bBase64str){
        // Stays empty when an exception is caught, so every catch branch returns an empty string.
        String cert="";

        try {
            CertificateFactory factory = CertificateFactory.getInstance("x.509");
            // Android's Base64.decode throws IllegalArgumentException on malformed input, and the
            // first catch handles it.
            byte[] decode = Base64.decode(p7bBase64str, Base64.CRLF);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(decode);
            BufferedInputStream bis=new BufferedInputStream(byteArrayInputStream);
            // If the decoded data is empty, parsing is skipped and the input string is returned as
            // it is.
            if (bis.available()>0){
                System.out.println(bis.available());
                Collection<? extends Certificate> certificates = factory.generateCertificates(bis);
                if(!CollectionUtils.isEmpty(certificates)){
                    List<Certificate> certificateList = new ArrayList<Certificate>(certificates);
                    // Keeps the certificate the factory returned last and re-encodes it with CRLF
                    // line endings. Which certificate this is depends on the order stored in the
                    // bundle.
                    p7bBase64str = Base64.encodeToString(certificateList.get(certificateList.size() - 1).getEncoded(), Base64.CRLF);
                }
            }
            //no certificate found: the input is returned unchanged
            cert = p7bBase64str;
        } catch (CertificateException | IllegalArgumentException e) {
            e.printStackTrace();
            Log.d("ContentValues","P7b（base64编码）异常，CertificateException异常信息："+e.getMessage());
            return cert;
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("ContentValues","P7b（base64编码）异常，IOException异常信息："+e.getMessage());
            return cert;
        }

        return cert;
    }
}
