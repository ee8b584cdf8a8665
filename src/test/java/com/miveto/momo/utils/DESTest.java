/*
 * Encrypts a JSON log with DES.encrypt, then checks that the JDK DES/ECB/PKCS5Padding cipher,
 * keyed by the key's leading eight characters, turns the Base64-decoded result back into the same
 * UTF-8 text.
 */
package com.miveto.momo.utils;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Robolectric supplies a working android.util.Base64, which a plain JVM unit test lacks.
 */
@RunWith(RobolectricTestRunner.class)
public class DESTest {

    /** SystemAPI.log's key is "<unix seconds>*$m"; the server decrypts with its first 8 bytes. */
    @Test
    public void encryptedLogDecryptsWithTheFirstEightBytesOfTheKey() throws Exception {
        String log = "{\"logs\":[\"启动\"]}";
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("17000000".getBytes("UTF-8"), "DES"));
        byte[] plain = cipher.doFinal(Base64.decode(DES.encrypt(log, "1700000000*$m"), Base64.DEFAULT));
        assertEquals(log, new String(plain, "UTF-8"));
    }
}
