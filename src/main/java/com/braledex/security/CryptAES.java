package com.braledex.security;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptAES {

    Cipher cp;
    SecretKey sk;
    byte[] iv = null; //initialization vector
    byte[] key = null;

    /**
     * create instance, with the key of system property crypt.key, else the default key
     */
    public CryptAES() throws Exception {
        cp = Cipher.getInstance("AES/CBC/NoPadding");
        setKey(System.getProperty("crypt.key", "CHANGE_ME_KEY_16").getBytes());
        iv = new byte[16];
    }

    /**
     * set encryption key
     * @param cryptKey
     */
    private void setKey(byte[] cryptKey) {
        int keyLen = cryptKey.length;
        key = new byte[cryptKey.length];
        System.arraycopy(cryptKey, 0, key, 0, keyLen);
        sk = new SecretKeySpec(key, "AES");
    }

    /**
     * encrypt raw data
     *
     * @param raw
     * @return encrypted data
     * @throws Exception
     */
    public byte[] encrypt(byte[] raw) throws Exception {
        byte[] dat = null;
        int datLen = raw.length;
        if ((raw.length & 0xf) != 0) {
            datLen = (raw.length | 0xf) + 1;
        }
        dat = new byte[datLen];
        System.arraycopy(raw, 0, dat, 0, raw.length);

        cp.init(Cipher.ENCRYPT_MODE, sk, new IvParameterSpec(iv));



        return cp.doFinal(dat);
    }

    /**
     * decrypt data
     *
     * @param raw
     * @return decrypted data
     * @throws Exception
     */
    public byte[] decrypt(byte[] raw) throws Exception {
        cp.init(Cipher.DECRYPT_MODE, sk, new IvParameterSpec(iv));
        return cp.doFinal(raw);
    }
}
