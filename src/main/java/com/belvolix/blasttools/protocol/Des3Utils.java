/*
 * Encrypts and decrypts whole byte arrays with triple DES, building the key from raw bytes on
 * every call.
 */
package com.belvolix.blasttools.protocol;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * 3DES（DESede/ECB/PKCS5Padding），密钥取前24个字节
 */
public class Des3Utils {
    private static final String Algorithm = "DESede";

    /**
     * Each call builds a new Cipher, so no cipher state is shared between calls. PKCS5 padding
     * always adds 1 to 8 bytes, so 10 input bytes encrypt to 16 and 16 input bytes encrypt to 24.
     */
    public static byte[] encryptMode(byte[] keyBytes, byte[] src) throws Exception {
        Cipher cipher = Cipher.getInstance(Algorithm + "/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, getKey(keyBytes));
        return cipher.doFinal(src);
    }

    /**
     * The input length must be a multiple of 8 bytes. A wrong key or damaged data usually surfaces
     * as a padding exception from doFinal.
     */
    public static byte[] decryptMode(byte[] keyBytes, byte[] src) throws Exception {
        Cipher cipher = Cipher.getInstance(Algorithm + "/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, getKey(keyBytes));
        return cipher.doFinal(src);
    }

    private static SecretKey getKey(byte[] keyBytes) throws Exception {
        // DESedeKeySpec uses the first 24 bytes of keyBytes and throws InvalidKeyException when
        // fewer than 24 are given.
        return SecretKeyFactory.getInstance(Algorithm).generateSecret(new DESedeKeySpec(keyBytes));
    }
}
