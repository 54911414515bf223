/*
 * Encrypts text with AES in ECB mode with PKCS5 padding under a fixed 16-byte key, and returns the
 * result as Base64 text. encrypt turns the text and the key into UTF-8 bytes, encryptAes produces
 * the cipher bytes, and encrypt then encodes them.
 */
package com.galtenor.kxqp.util;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加密工具
 */
public class AesUtil {
    private static String AES_KEY = "AES_KEY_16_BYTES";


    /**
     * AES加密后编码为字符串
     */
    public static String encrypt(String content)
    {
        String encrypt = null;
        try
        {
            encrypt = new String(Base64Encoder.encode(encryptAes(content.getBytes("UTF-8"), AES_KEY.getBytes("UTF-8"))));
        }
        catch (UnsupportedEncodingException e)
        {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new RuntimeException("encrypt fail!", e);
        }
        return encrypt;
    }

    /**
     * 对称加密
     * @param content 加密内容
     * @param key 加密密钥
     */
    public static byte[] encryptAes(byte[] content, byte[] key) {
        ParamChecks.requireNotEmpty(content, "data");
        ParamChecks.requireNotEmpty(key, "key");
        // Only 128-bit keys are accepted; 24- or 32-byte keys are rejected here even though AES
        // allows them.
        if (key.length != 16) {
            throw new RuntimeException("Invalid AES key length (must be 16 bytes)");
        }
        try
        {
            SecretKeySpec seckeySpec = new SecretKeySpec(key, "AES");
            SecretKeySpec skeySpec = new SecretKeySpec(seckeySpec.getEncoded(), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");// 创建密码器
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);// 初始化
            // PKCS5 always adds padding: 5 input bytes give 16 output bytes, and exactly 16 input
            // bytes give 32.
            return cipher.doFinal(content);
        } catch (Exception e) {
            // Any cipher failure comes back as an unchecked RuntimeException.
            throw new RuntimeException("encrypt fail!", e);
        }
    }
}
