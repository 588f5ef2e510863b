/*
 * Encrypts UTF-8 text under an RSA public key given as Base64 X.509 bytes and returns the
 * ciphertext as Base64; each call parses the key and builds a new cipher.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA with PKCS#1 padding under a Base64 X.509 public key; the output is Base64.
 */
public class RSAUtil {

    public static String encrypt(String plain, String base64PublicKey) throws Exception {
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // PKCS#1 padding limits the input to the key size minus 11 bytes, so longer text makes
        // doFinal throw; NO_WRAP keeps the output on one line.
        return Base64.encodeToString(cipher.doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
    }
}
