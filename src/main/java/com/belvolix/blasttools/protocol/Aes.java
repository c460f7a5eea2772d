/*
 * Encrypts and decrypts with AES in ECB mode without padding, and reads one static key at each
 * call. Input length must be a multiple of 16 bytes. Any cipher failure is printed and returned as
 * null. Decryption trims the plaintext to a length stored in its last two bytes.
 */
package com.belvolix.blasttools.protocol;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Aes {

    public static final String hxgc_aesKey = "YOUR_AES_KEY_16B";
    public static final String kc_aesKey = "YOUR_KC_KEY_16B_";
    private static String aesKey = "YOUR_AES_KEY_16B";

    /**
     * This affects every later call in the process. The key's default-charset bytes must number
     * 16, 24 or 32, or cipher init fails and the methods return null.
     */
    public static void setKey(String key) {
        aesKey = key;
    }

    //加密getBytes()则加密，getBytes(charset)指定类型
    public static byte[] encrypt(String data){
        try {
            //创建密码器
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            //初始化cipher
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey.getBytes(),"AES"));
            // The default-charset bytes of data are encrypted as they are, so their count must
            // already be a multiple of 16.
            return cipher.doFinal(data.getBytes());

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] encrypt(byte[] datas){
        try {
            //创建密码器
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");

            //初始化cipher
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey.getBytes(),"AES"));

            //加密字节数组，返回加密后的字节数组
            return cipher.doFinal(datas);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    //解密，注：加密用的getBytes()则解密用  new String(bt),加密用getBytes("")则解密用 new String(bt,"")
    public static String decrypt(String data){
        try {
            //创建密码器
            Cipher  cipher = Cipher .getInstance("AES/ECB/NoPadding");
            //初始化cipher
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey.getBytes(),"AES"));

            byte[] desbt = cipher.doFinal(data.getBytes("ISO-8859-1"));
            byte[] buff = new byte[4];
            // The last two bytes fill the low half of a four-byte buffer and are read as a
            // big-endian unsigned length: 0x01 0x2C keeps the first 300 bytes. A length past the
            // end makes arraycopy throw, so null is returned.
            buff[2] = desbt[desbt.length - 2];
            buff[3] = desbt[desbt.length -1];
            int len = bytes2Int(buff);
            byte[] truebt = new byte[len];
            System.arraycopy(desbt,0,truebt,0, truebt.length);
            return new String(truebt, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    //解密，明文长度取自末尾两个字节
    public static byte[] decrypt(byte[] datas){
        try {
            //创建密码器
            Cipher  cipher = Cipher .getInstance("AES/ECB/NoPadding");
            //初始化cipher
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey.getBytes(),"AES"));

            byte[] desbt = cipher.doFinal(datas);

            byte[] buff = new byte[4];
            buff[2] = desbt[desbt.length - 2];
            buff[3] = desbt[desbt.length -1];
            int len = bytes2Int(buff);

            if( len < 0 )
                len = len & 0xff;

            byte[] truebt = new byte[len];
            System.arraycopy(desbt,0,truebt,0, truebt.length);

            return truebt;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Each byte is masked to 0–255 before shifting, so {0,0,0x01,0x2C} yields 300.
     */
    private static int bytes2Int(byte[] bytes){
        int addr = 0;
        for(int i = 0; i < 4; i++){
            int shift = (4-1-i)*8;
            addr += (bytes[i] & 0xff) << shift;
        }
        return addr;
    }
}
